/*
 * Shows everything the program writes to standard output and standard error in a read-only,
 * scrollable text area. The constructor points System.out and System.err at one auto-flushing
 * PrintStream over an in-memory buffer. Each flush replaces the whole text with the buffer's full
 * contents on the event dispatch thread. cls empties both the area and the buffer.
 */
package pico.orange.ide.console;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.FocusEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.Caret;
import javax.swing.text.DefaultCaret;

public class Console extends JPanel {

	private JTextArea text;
	private final Font defaultEditFont = new Font("ＭＳ ゴシック", Font.PLAIN, 16);
	private JScrollPane scroll;

	public Console() {
		super(new BorderLayout());

		this.text = new JTextArea();

		// 背景と文字色を設定
		text.setBackground(Color.WHITE);
		text.setForeground(Color.BLACK);
		text.setCaretColor(Color.BLACK);
		text.setFont(defaultEditFont);

		scroll = new JScrollPane(text, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);

		add(scroll);

		text.setEditable(false);
		final Caret c = text.getCaret();
		
		// Copies the old caret's blink rate so blinking looks the same after the swap.
		final Caret nc = new CustomCaret(c.getBlinkRate());
		
		text.setCaret(nc);
		 bytes = new ByteArrayOutputStream() {
	         
	         /** Show everything written so far in the text area, on the event dispatch thread, when the stream is flushed */
	         @Override
	         public synchronized void flush() throws IOException {
	        	 if (SwingUtilities.isEventDispatchThread()) {
	        		 // Already on the event dispatch thread, so the text is set at once; other
	        		 // threads must hand the update over.
	        		 text.setText(this.toString());
	        	 } else {
	        		 SwingUtilities.invokeLater(new Runnable() {
	        			 public void run() {
	        				 // The buffer is read when this runs, not at flush time, so it may
	        				 // include later writes.
	        				 text.setText(bytes.toString());
	        			 }
	        		 });
	        	 }
	         }
	         
	       };
	       
	       // Redirect standard output and error into this console
	       PrintStream out = new PrintStream(bytes, true);
	     
	       // Both streams share one buffer, so output and errors appear in the order they were
	       // written.
	       System.setErr(out);
	       System.setOut(out);
	       
	       
	}
	

	ByteArrayOutputStream bytes ;
	public void cls() {

		SwingUtilities.invokeLater(new Runnable() {  
	        public void run() {
	        	text.setText("");
	        	// The buffer is reset too, or the next flush would bring the cleared text back.
	        	bytes.reset();
	        }
	      });
	}

	/**
	 * Keeps the caret and selection visible on focus even though the text area is not editable.
	 */
	class CustomCaret extends DefaultCaret {

        @Override

        public void focusGained(FocusEvent e) {
            setVisible(true);
            setSelectionVisible(true);
        }

        public CustomCaret(int rate) {

            setBlinkRate(rate);

        }

    }

}
