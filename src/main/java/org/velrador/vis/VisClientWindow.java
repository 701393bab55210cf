package org.velrador.vis;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import org.velrador.util.ImageLoader;

/**
 * The program's main window, holding the GL panel. Closing it ends the program.
 */
@SuppressWarnings("serial")
public class VisClientWindow extends Frame {

	public VisClientWindow(VisClientPanel panel) {
		super("vis/client");
		setIconImage(ImageLoader.getRessourceImage("icons/vis.png"));
		setLayout(new BorderLayout());
		add(panel, BorderLayout.CENTER);
		// the panel enables no wheel events itself; a listener makes AWT deliver them to its
		// processEvent, which queues them for the viewpoint
		panel.addMouseWheelListener(e -> {});
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// exit runs the shutdown hooks, which save the prefs
				System.exit(0);
			}
		});
		setSize(1280, 720);
		setLocationRelativeTo(null);
		setVisible(true);
		panel.requestFocus();
	}
}
