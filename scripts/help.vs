// F1: shows the keys and the mouse of the client on the HUD, F1 again hides them.
// A script like any other (bindings: client, root, vp, prefs, glutil, stats): edit it to taste.

var flying =
	'FLYING  (click into the window first)\n' +
	'W / S or Up / Down:  forward, back\n' +
	'A / D:  step sideways\n' +
	'Q / E or Left / Right:  turn\n' +
	'PageUp / PageDown:  rise, sink\n' +
	'Home / End:  look up, down\n' +
	'Mouse drag where no node is:\n' +
	'  left: turn, look up and down\n' +
	'  right: forward / back, sideways\n' +
	'  middle: sideways, up / down\n' +
	'Wheel:  forward, back\n' +
	'Backspace:  back through saved views\n' +
	'Shift:  fly to the newest node';

var keys =
	'KEYS\n' +
	'F1:  this help, again: hide it\n' +
	'Ctrl+H:  HUD on / off\n' +
	'Ctrl+M:  map on / off\n' +
	'Ctrl+P:  preferences\n' +
	'Ctrl+T:  script shell\n' +
	'Ctrl+V:  paste text, a URL or files\n' +
	'Ctrl+S:  save the scene, scripts/scene*.vs\n' +
	'Ctrl+W:  new empty scene\n' +
	'Ctrl+F10:  screenshot\n' +
	'Ctrl+<key>:  runs scripts/<key>.vs if there\n' +
	'Delete:  removes the hovered node\n' +
	'Click a keyword:  pick a source to search\n' +
	'Drag a node:  move it';

var hud = client.hud, shown = false;
for (var i = hud.children.size() - 1; i >= 0; i--) {
	var n = hud.children.get(i);
	if (n.node != null && String(n.node.type) == 'help') {
		n.kill();
		shown = true;
	}
}
if (!shown) {
	prefs.hud = true;
	hud.add(new VisText(new Node(0, flying, 'help'), new Vector3f(-16, 0, -50)));
	hud.add(new VisText(new Node(1, keys, 'help'), new Vector3f(16, 0, -50)));
}
