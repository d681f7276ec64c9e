/*
 * Drives the IDE window that Frame.main opens, end to end, from the JUnit thread. Each test finds
 * components by walking the frame's tree, menus included, and acts through invokeAndWait or
 * invokeLater so that Swing work runs on the event dispatch thread. Results are read back from the
 * editor pane, the console text area, tab titles and files in a temporary folder. Buttons that
 * open a modal dialog are clicked with invokeLater, because invokeAndWait would block until the
 * dialog closed; the test then polls for the dialog and drives it. The before-method keeps the
 * displayable Frame, and the after-method disposes every window so that the next search finds no
 * stale one.
 */
package pico.orange.ide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.StyledDocument;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * One test per job of the IDE, through the window that main starts.
 */
public class FrameTest {

    /**
     * The forty-dash separator that the tests expect above and below the buffer's name ahead of
     * each assembly's output.
     */
    private static final String RULE = "----------------------------------------\n";

    /**
     * Gives each test fresh files, deleted after it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Frame frame;

    @Before
    public void start() throws Exception {
        Frame.main(new String[0]);
        // The first wait lets the frame be built, the second the divider that it defers.
        sync();
        sync();
        // Windows disposed by earlier tests can still be listed, so only a displayable Frame is
        // kept; if several qualify, the last one listed wins.
        for (Window window : Window.getWindows()) {
            if (window instanceof Frame && window.isDisplayable()) {
                frame = (Frame) window;
            }
        }
        assertNotNull(frame);
    }

    @After
    public void stop() throws Exception {
        // Disposes dialogs too, such as an error box or the about box a test left open.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                for (Window window : Window.getWindows()) {
                    window.dispose();
                }
            }
        });
    }

    @Test
    public void startShowsTheEditorLeftOfTheConsole() throws Exception {
        assertTrue(frame.isShowing());
        assertEquals("新規", editorTab().getTitleAt(0));
        JTabbedPane consoleTab = (JTabbedPane) all(JTabbedPane.class).get(1);
        assertEquals("コンソール", consoleTab.getTitleAt(0));
        JSplitPane split = (JSplitPane) all(JSplitPane.class).get(0);
        // For example, a divider at 650 in a split 1000 wide gives 0.65, inside the accepted 0.6
        // to 0.7 band.
        double share = (double) split.getDividerLocation() / split.getWidth();
        assertTrue("divider at " + share, share > 0.6 && share < 0.7);
        setText("ldi 1");
        StyledDocument doc = textPane().getStyledDocument();
        // Reads the font from the attributes of the first character, so text must be present
        // first.
        assertEquals(Config.EDITOR_FONT, doc.getFont(doc.getCharacterElement(0).getAttributes()));
    }

    @Test
    public void assembleShowsTheLinesOrTheError() throws Exception {
        setText("org 0x10\njmpf main\nfn: ret\nmain: call fn\norg 0x20\nldi 0xa\n");
        click(button("アセンブル"));
        // Rule, buffer name, rule, one line per segment, then an empty line after the run.
        assertEquals(RULE + "新規\n" + RULE + "E10:F16F61F6013\nE20:8A\n\n", console());
        setText("org 0\nldi 1\norg 0x10\nldi x\n");
        click(button("アセンブル"));
        assertTrue(console(), console().endsWith(RULE + "E00:81\nLINE = 004: LDI: オペランド不正\n\n"));
    }

    @Test
    public void clearEmptiesTheConsoleForGood() throws Exception {
        setText("ldi 1");
        click(button("アセンブル"));
        click(button("クリア"));
        // Flushes anything the clear queued behind the click, so the check sees the final text.
        sync();
        assertEquals("", console());
        // Only this run's output appears, with nothing from before the clear.
        click(button("アセンブル"));
        assertEquals(RULE + "新規\n" + RULE + "E00:81\n\n", console());
        // Output from another thread reaches the text area on the event dispatch thread alone.
        final boolean[] offEventThread = {false};
        ((JTextArea) all(JTextArea.class).get(0)).getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                // The or-assignment keeps the flag set once any single change happens off the
                // event thread.
                offEventThread[0] |= !SwingUtilities.isEventDispatchThread();
            }

            public void removeUpdate(DocumentEvent e) {
                offEventThread[0] |= !SwingUtilities.isEventDispatchThread();
            }

            public void changedUpdate(DocumentEvent e) {
            }
        });
        Thread worker = new Thread(new Runnable() {
            public void run() {
                System.out.println("worker");
            }
        });
        worker.start();
        // Joining, then syncing, lets any append the print posted to the event thread land before
        // the console is read.
        worker.join();
        sync();
        assertTrue(console(), console().endsWith("\nworker\n"));
        assertFalse(offEventThread[0]);
    }

    @Test
    public void newEmptiesTheEditorAndForgetsTheFile() throws Exception {
        File file = write("ldi 1\n");
        drop(file);
        click(button("新規"));
        assertEquals("", textPane().getText());
        assertEquals("新規", editorTab().getTitleAt(0));
        click(button("アセンブル"));
        assertTrue(console(), console().startsWith(RULE + "新規\n"));
    }

    @Test
    public void openLoadsAUtf8File() throws Exception {
        File file = write("; 日本語\nldi 1\n");
        // The file chooser is modal, so the click must not block this thread.
        later(button("開く"));
        choose(file);
        // Loading finishes after the chooser closes, so the text is polled for instead of read
        // once.
        waitForText("; 日本語\nldi 1\n");
        assertEquals(file.getPath(), editorTab().getTitleAt(0));
        click(button("アセンブル"));
        assertEquals(RULE + file.getPath() + "\n" + RULE + "E00:81\n\n", console());
        // A file that cannot be read leaves the editor on the file it holds.
        later(button("開く"));
        // The chooser accepts a name that does not exist; reading it fails.
        choose(new File(folder.getRoot(), "missing.asm"));
        sync();
        assertEquals(file.getPath(), editorTab().getTitleAt(0));
        click(button("アセンブル"));
        assertTrue(console(), console().endsWith(RULE + file.getPath() + "\n" + RULE + "E00:81\n\n"));
    }

    @Test
    public void saveOverwritesTheOpenFileInUtf8() throws Exception {
        File file = write("; 長いコメントの行\nldi 1\nldi 2\n");
        drop(file);
        setText("; 保存\nldi 3");
        click(button("保存"));
        assertEquals("; 保存\nldi 3", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // A write that fails is reported in a dialog.
        assertTrue(file.delete() && file.mkdir());
        // The file was just replaced by a directory of the same name, so this write fails.
        later(button("保存"));
        JOptionPane pane = (JOptionPane) all(waitForDialog(), JOptionPane.class).get(0);
        assertEquals(JOptionPane.ERROR_MESSAGE, pane.getMessageType());
    }

    @Test
    public void savingANewBufferKeepsTheChosenFile() throws Exception {
        // Not created yet; the save chooser gives it its name.
        File file = new File(folder.getRoot(), "x.asm");
        setText("ldi 1");
        later(button("保存"));
        choose(file);
        waitForFile(file, "ldi 1");
        setText("ldi 2");
        later(button("保存"));
        waitForFile(file, "ldi 2");
        // The second save wrote straight to the remembered file, so after syncing no chooser or
        // error dialog may be showing.
        sync();
        assertNull(showingDialog());
        assertEquals(file.getPath(), editorTab().getTitleAt(0));
        click(button("アセンブル"));
        assertTrue(console(), console().startsWith(RULE + file.getPath() + "\n"));
    }

    @Test
    public void editMenuCutsCopiesAndPastes() throws Exception {
        setText("abcdef");
        select(0, 3);
        // Menu items are found by their text, mnemonic letter included.
        click(button("切り取り(T)"));
        assertEquals("def", textPane().getText());
        select(3, 3);
        click(button("貼り付け(Y)"));
        assertEquals("defabc", textPane().getText());
        select(0, 3);
        click(button("コピー(C)"));
        select(6, 6);
        click(button("貼り付け(Y)"));
        assertEquals("defabcdef", textPane().getText());
    }

    @Test
    public void droppingOneFileOpensItAndTwoChangeNothing() throws Exception {
        File file = write("ldi 1\n");
        drop(file);
        assertEquals("ldi 1\n", textPane().getText());
        assertEquals(file.getPath(), editorTab().getTitleAt(0));
        // Two files dropped together are ignored, leaving the first file in place.
        drop(write("ldi 2\n"), write("ldi 3\n"));
        assertEquals("ldi 1\n", textPane().getText());
        assertEquals(file.getPath(), editorTab().getTitleAt(0));
        // Nor does a file that cannot be read.
        drop(new File(folder.getRoot(), "missing.asm"));
        assertEquals(file.getPath(), editorTab().getTitleAt(0));
        click(button("アセンブル"));
        assertTrue(console(), console().startsWith(RULE + file.getPath() + "\n"));
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        // The about item is the one item of the help menu.
        later(((JMenu) button("ヘルプ(H)")).getItem(0));
        // Waits for the about box and checks the start of its message.
        JOptionPane pane = (JOptionPane) all(waitForDialog(), JOptionPane.class).get(0);
        assertTrue(String.valueOf(pane.getMessage()).startsWith("Ver 1.01 "));
    }

    // ---- finding components ----

    private List<Component> all(Class<?> type) {
        // Searches from the frame, which holds the tabs, panes and menus the tests use.
        return all(frame, type);
    }

    private static List<Component> all(Container root, Class<?> type) {
        List<Component> found = new ArrayList<Component>();
        collect(root, type, found);
        return found;
    }

    /**
     * Walks depth-first in child order, so callers can rely on position, such as index 0 for the
     * editor's tabs and 1 for the console's. A JMenu's items sit in its popup, not among its
     * components, hence the separate getMenuComponents pass.
     */
    private static void collect(Component c, Class<?> type, List<Component> found) {
        if (type.isInstance(c)) {
            found.add(c);
        }
        if (c instanceof JMenu) {
            for (Component child : ((JMenu) c).getMenuComponents()) {
                collect(child, type, found);
            }
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                collect(child, type, found);
            }
        }
    }

    private JTabbedPane editorTab() {
        // The editor's tab pane comes first in tree order.
        return (JTabbedPane) all(JTabbedPane.class).get(0);
    }

    private JTextPane textPane() {
        return (JTextPane) all(JTextPane.class).get(0);
    }

    private String console() {
        return ((JTextArea) all(JTextArea.class).get(0)).getText();
    }

    // A toolbar button by its tooltip, or a menu item by its text.
    private AbstractButton button(String name) {
        // The first match in tree order wins; if none matches, the test fails.
        for (Component c : all(AbstractButton.class)) {
            AbstractButton button = (AbstractButton) c;
            if (name.equals(button.getToolTipText()) || name.equals(button.getText())) {
                return button;
            }
        }
        throw new AssertionError("no button " + name);
    }

    // ---- acting on the event dispatch thread ----

    private static void sync() throws Exception {
        // An empty task queued behind every pending event returns only once they have all run.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
    }

    private static void click(final AbstractButton button) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // doClick runs the action listeners before returning, so the action is done when
                // invokeAndWait returns, unless it queues more work.
                button.doClick();
            }
        });
    }

    // Clicks without waiting, for a button that opens a modal dialog.
    private static void later(final AbstractButton button) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                button.doClick();
            }
        });
    }

    /**
     * Text changes go through the event thread like every other Swing call here.
     */
    private void setText(final String text) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                textPane().setText(text);
            }
        });
    }

    private void select(final int start, final int end) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                textPane().select(start, end);
            }
        });
    }

    /**
     * Builds a drop event by hand and hands it straight to the pane's DropTarget, skipping a real
     * drag. The event's transferable offers the given files as a java file list, the flavor a file
     * drop carries.
     */
    private void drop(File... files) throws Exception {
        final List<File> list = Arrays.asList(files);
        final DropTarget target = textPane().getDropTarget();
        final DropTargetDropEvent event = new DropTargetDropEvent(target.getDropTargetContext(),
                new Point(1, 1), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
            @Override
            public Transferable getTransferable() {
                return new Transferable() {
                    public DataFlavor[] getTransferDataFlavors() {
                        return new DataFlavor[] {DataFlavor.javaFileListFlavor};
                    }

                    public boolean isDataFlavorSupported(DataFlavor flavor) {
                        return DataFlavor.javaFileListFlavor.equals(flavor);
                    }

                    public Object getTransferData(DataFlavor flavor) {
                        return list;
                    }
                };
            }
        };
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                target.drop(event);
            }
        });
    }

    // Picks the file in the file chooser that the last click opened.
    private static void choose(final File file) throws Exception {
        // Waits for the dialog the last click opened, then takes the first file chooser inside it.
        // approveSelection acts as the user confirming, which closes the dialog.
        final JFileChooser chooser = (JFileChooser) all(waitForDialog(), JFileChooser.class).get(0);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                chooser.setSelectedFile(file);
                chooser.approveSelection();
            }
        });
    }

    // ---- waiting ----

    private static JDialog showingDialog() {
        // Returns the first showing dialog, or null when none is up.
        for (Window window : Window.getWindows()) {
            if (window instanceof JDialog && window.isShowing()) {
                return (JDialog) window;
            }
        }
        return null;
    }

    private static JDialog waitForDialog() throws Exception {
        // Polls up to 200 times at 50 ms, about ten seconds, before giving up.
        for (int i = 0; i < 200 && showingDialog() == null; i++) {
            Thread.sleep(50);
        }
        // Fails with a clear message rather than returning null to a caller that would cast it.
        assertNotNull("no dialog", showingDialog());
        return showingDialog();
    }

    private void waitForText(String text) throws Exception {
        // Same ten-second polling as waitForDialog, ending in an assertion that shows the text
        // actually held.
        for (int i = 0; i < 200 && !text.equals(textPane().getText()); i++) {
            Thread.sleep(50);
        }
        assertEquals(text, textPane().getText());
    }

    private static void waitForFile(File file, String text) throws Exception {
        for (int i = 0; i < 200; i++) {
            // Checks existence first, because the file appears only once the save runs after the
            // chooser closes. Reading as UTF-8 confirms the encoding the IDE writes.
            if (file.exists() && text.equals(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))) {
                return;
            }
            Thread.sleep(50);
        }
        // Reached only when ten seconds pass without the expected contents.
        fail(file + " never held " + text);
    }

    private File write(String text) throws Exception {
        // newFile picks a unique name inside the folder. The text is written as UTF-8 so that
        // Japanese comments survive the round trip.
        File file = folder.newFile();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
