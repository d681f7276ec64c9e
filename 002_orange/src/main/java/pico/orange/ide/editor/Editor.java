package pico.orange.ide.editor;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

/**
 * The editing area: a text pane in a scroll pane.
 */
public class Editor extends JPanel {

	private JTextPane textPane;

	public Editor() {
		super(new BorderLayout());
		textPane = new JTextPane();
		add(new JScrollPane(textPane));
	}

	/**
	 * Forwards the font to the text pane. Swing calls this while the panel is being constructed,
	 * before the text pane exists.
	 */
	@Override
	public void setFont(Font font) {
		super.setFont(font);
		if (textPane != null) textPane.setFont(font);
	}

	public JTextPane getTextPane() {
		return textPane;
	}

	public String getText() {
		return textPane.getText();
	}

	public void setText(String text) {
		textPane.setText(text);
	}
}
