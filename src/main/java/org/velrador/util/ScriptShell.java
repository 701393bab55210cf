package org.velrador.util;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/**
 * A Scripter with a window: each line typed is evaluated, its value or error is shown.
 * Up/down recall earlier lines. Script print() writes into the window as well.
 */
public class ScriptShell extends Scripter {

	public JFrame frame = new JFrame("Script shell");
	JTextArea output = new JTextArea(20, 60);
	JTextField input = new JTextField();

	List<String> history = new ArrayList<String>();
	int historyIndex;

	public ScriptShell() {
		// Defined before the client's inits run, so these keep print in the window.
		put("shell", this);
		evaluate("function print(msg){shell.println(''+msg);}");

		output.setEditable(false);
		output.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		output.setLineWrap(true);

		input.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String line = input.getText();
				input.setText("");
				if (line.trim().length() == 0)
					return;
				history.add(line);
				historyIndex = history.size();
				println("> " + line);
				try {
					Object value = evaluate(line);
					if (value != null)
						println(show(value));
				} catch (RuntimeException ex) {
					println("Error: " + ex);
				}
			}
		});
		input.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_UP && historyIndex > 0)
					input.setText(history.get(--historyIndex));
				else if (e.getKeyCode() == KeyEvent.VK_DOWN && historyIndex < history.size()) {
					historyIndex++;
					input.setText(historyIndex < history.size() ? history.get(historyIndex) : "");
				}
			}
		});

		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.getContentPane().add(new JScrollPane(output), BorderLayout.CENTER);
		frame.getContentPane().add(input, BorderLayout.SOUTH);
		frame.pack();
		frame.setVisible(true);
		input.requestFocusInWindow();
	}

	/** Shows a value as the script would print it (3, not 3.0; [1,2] as 1,2). */
	static String show(Object value) {
		if (!(value instanceof Number || value instanceof Scriptable))
			return String.valueOf(value);
		enter();
		try {
			return Context.toString(value);
		} finally {
			Context.exit();
		}
	}

	/** Appends a line to the output area. */
	public void println(final String s) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				output.append(s + "\n");
				output.setCaretPosition(output.getDocument().getLength());
			}
		});
	}

	protected void report(String error) {
		super.report(error);
		println(error);
	}
}
