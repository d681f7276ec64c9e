/*
 * Builds the main IDE window: a menu bar and toolbar whose items route into shared handlers, and a
 * split pane with a tabbed editor on the left and a tabbed console on the right. One Editor
 * instance is reused throughout; new, open, save and file drops all relabel its single tab and
 * replace or write its text. The openFile field is the shared state that decides whether saving
 * asks for a path and which name assembling prints, while lastSelectedFile seeds each file
 * chooser. The constructor expects to run on the event dispatch thread, as main arranges, and
 * shows the window itself.
 */
package pico.orange.ide;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.ImageProducer;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import pico.orange.compiler.Assembler;
import pico.orange.ide.console.Console;
import pico.orange.ide.editor.Editor;

public class Frame extends JFrame implements DropTargetListener {

    /**
     * F_COLOR and B_COLOR have the same value; F_COLOR colours tab backgrounds and B_COLOR the
     * toolbar, split pane and content pane.
     */
    private static final Color F_COLOR = new Color(240, 240, 240);
    private static final Color B_COLOR = new Color(240, 240, 240);

    private JTabbedPane editorTab;
    /**
     * Starts as the working directory; later holds a chosen file, which JFileChooser turns into
     * that file's parent directory when used as the starting location.
     */
    private File lastSelectedFile = new File(".");
    /**
     * Null means the editor text has no file yet, so saveFile asks for a path and assemble prints
     * 新規 as the name.
     */
    private File openFile;
    private Editor editor;
    private Console console;

    public Frame() {

        // スタイル設定
        System.setProperty("swing.noxp", "true");
        // The property is set before the look and feel is installed so it is in effect when the
        // system look and feel loads; if installation fails the exception is ignored and Swing
        // keeps its default look and feel.
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch(Exception e) {
        }

        // アイコンとタイトルの設定
        ImageIcon icon = getImageIcon("images/ORANGE4.png");
        // getImageIcon falls back to a file path when the resource is not on the class path, so
        // the icon can come from either place.
        setIconImage(icon.getImage());
        setTitle("ORANGE-4 IDE");

        // メニューバーとツールバーの設定
        setJMenuBar(createMenuBar());
        JToolBar toolBar = createToolBar();
        toolBar.setBackground(B_COLOR);

        // ウィンドウの設定
        setSize(1024, 768);

        // スプリットパネルの設定
        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        splitPane.setBackground(B_COLOR);
        // A proportional divider location has no effect until the split pane has been laid out on
        // screen, so it is queued to run after this constructor, which itself runs on the event
        // dispatch thread, has made the window visible.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                splitPane.setDividerLocation(0.65);
            }
        });

        // エディターパネルを左に配置
        editorTab = new JTabbedPane(JTabbedPane.TOP);
        splitPane.setLeftComponent(editorTab);

        // コンソールパネルを右に配置
        JTabbedPane consoleTab = new JTabbedPane(JTabbedPane.TOP);
        splitPane.setRightComponent(consoleTab);

        // エディター領域の設定
        Dimension minimumSize = new Dimension(0, 0);
        // A zero minimum size lets the divider be dragged far enough right to hide the console
        // completely.
        consoleTab.setMinimumSize(minimumSize);
        editor = new Editor();
        editor.setFont(Config.EDITOR_FONT);
        // Index 0 is the only editor tab; later addTab calls for the same editor move and relabel
        // this tab instead of adding another.
        editorTab.addTab("新規", editor);
        editorTab.setForegroundAt(0, Color.BLACK);
        editorTab.setBackgroundAt(0, F_COLOR);

        // コンソール領域の設定
        console = new Console();
        consoleTab.setFont(Config.EDITOR_FONT);
        consoleTab.addTab("コンソール", console);
        consoleTab.setForegroundAt(0, Color.BLACK);
        consoleTab.setBackgroundAt(0, F_COLOR);

        // ステータスバー領域の設定
        JLabel label = new JLabel(" ");

        // 領域の配置
        Container contentPane =  getContentPane();
        contentPane.setLayout(new BorderLayout());
        contentPane.add(toolBar, BorderLayout.NORTH);
        contentPane.add(splitPane, BorderLayout.CENTER);
        contentPane.add(label, BorderLayout.SOUTH);
        contentPane.setBackground(B_COLOR);

        // 終了時の処理設定
        addWindowListener(new WindowAdapter() {
            // Closing the window ends the whole process rather than just hiding the frame.
            public void windowClosing(WindowEvent we) {
                System.exit(0);
            }
        });

        // ドラック&ドロップ領域の設定
        new DropTarget(editor.getTextPane(), this);

        // 初期位置の設定
        setLocationRelativeTo(null);

        // ウィンドウの表示
        setVisible(true);
    }

    // イベントディスパッチスレッドでウィンドウを生成する
    public static void main(String[] args) {
        // The frame is built inside invokeLater so all Swing construction happens on the event
        // dispatch thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                new Frame();
            }
        });
    }

    // メニューバーを生成して返す
    private JMenuBar createMenuBar() {
        JMenuBar menuBar = new JMenuBar();

        JMenu menuFile = new JMenu("ファイル(F)");
        menuFile.setMnemonic('F');

        JMenuItem itemNew = new JMenuItem("新規(N)", 'N');
        // Only New and the edit items get Ctrl accelerators; Open and Save are reachable by
        // mnemonic or toolbar only.
        itemNew.setAccelerator(KeyStroke.getKeyStroke('N', InputEvent.CTRL_MASK));
        itemNew.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                newFile();
            }
        });
        itemNew.setIcon(getImageIcon("images/new.png"));
        menuFile.add(itemNew);

        JMenuItem itemOpen = new JMenuItem("開く(O)");
        itemOpen.setMnemonic('O');
        itemOpen.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                openFile();
            }
        });
        itemOpen.setIcon(getImageIcon("images/open.png"));
        menuFile.add(itemOpen);

        JMenuItem itemSave = new JMenuItem("保存(S)");
        itemSave.setMnemonic('S');
        itemSave.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                saveFile();
            }
        });
        itemSave.setIcon(getImageIcon("images/save.png"));
        menuFile.add(itemSave);

        menuFile.addSeparator();

        JMenuItem itemExit = new JMenuItem("終了(X)", 'X');
        itemExit.setIcon(getImageIcon("images/close.png"));
        itemExit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                System.exit(0);
            }
        });
        menuFile.add(itemExit);

        menuBar.add(menuFile);

        JMenu menuEdit = new JMenu("編集(E)");
        menuEdit.setMnemonic('E');

        JMenuItem cut = new JMenuItem("切り取り(T)", 'T');
        cut.setAccelerator(KeyStroke.getKeyStroke('X', InputEvent.CTRL_MASK));
        cut.setIcon(getImageIcon("images/cut.png"));
        cut.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // Cut, copy and paste act on the text pane through its clipboard support, so they
                // use the system clipboard.
                editor.getTextPane().cut();
            }
        });
        menuEdit.add(cut);

        JMenuItem copy = new JMenuItem("コピー(C)", 'C');
        copy.setAccelerator(KeyStroke.getKeyStroke('C', InputEvent.CTRL_MASK));
        copy.setIcon(getImageIcon("images/copy.png"));
        copy.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                editor.getTextPane().copy();
            }
        });
        menuEdit.add(copy);

        JMenuItem paste = new JMenuItem("貼り付け(Y)", 'Y');
        paste.setAccelerator(KeyStroke.getKeyStroke('V', InputEvent.CTRL_MASK));
        paste.setIcon(getImageIcon("images/paste.png"));
        paste.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                editor.getTextPane().paste();
            }
        });
        menuEdit.add(paste);

        menuBar.add(menuEdit);

        JMenu menuBuild = new JMenu("ビルド(B)");
        menuBuild.setMnemonic('B');

        JMenuItem assemble = new JMenuItem("アセンブル(A)", 'A');
        assemble.setMnemonic('A');
        assemble.setIcon(getImageIcon("images/assemble.png"));
        assemble.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                assemble();
            }
        });
        menuBuild.add(assemble);

        menuBar.add(menuBuild);

        JMenuItem compile = new JMenuItem("コンパイル(B)", 'B');
        compile.setMnemonic('B');
        compile.setIcon(getImageIcon("images/compile.png"));
        compile.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                compile();
            }
        });
        menuBuild.add(compile);

        menuBar.add(menuBuild);

        JMenu menuHelp = new JMenu("ヘルプ(H)");
        menuHelp.setMnemonic('H');

        JMenuItem itemAbout = new JMenuItem("ORANGE-4 IDEについて(A)", 'A');
        itemAbout.setIcon(getImageIcon("images/about.png"));
        itemAbout.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ImageIcon icon = getImageIcon("images/ORANGE4.png");
                JOptionPane.showMessageDialog(Frame.this, "Ver 1.01 Copyright(C) 2017 Example Works Co., Ltd.", "ORANGE-4 IDE", JOptionPane.INFORMATION_MESSAGE, icon);
            }
        });
        menuHelp.add(itemAbout);

        menuBar.add(menuHelp);

        return menuBar;
    }

    // ツールバーを生成して返す
    private JToolBar createToolBar() {
        JToolBar toolBar = new JToolBar();
        // A non-floatable toolbar stays fixed at the top of the BorderLayout rather than being
        // dragged out.
        toolBar.setFloatable(false);

        JButton newButton = new JButton(getImageIcon("images/new.png"));
        newButton.setToolTipText("新規");
        newButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                newFile();
            }
        });
        toolBar.add(newButton);

        JButton open = new JButton(getImageIcon("images/open.png"));
        open.setToolTipText("開く");
        open.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                openFile();
            }
        });
        toolBar.add(open);

        JButton save = new JButton(getImageIcon("images/save.png"));
        save.setToolTipText("保存");
        save.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                saveFile();
            }
        });
        toolBar.add(save);

        toolBar.addSeparator();

        JButton cut = new JButton(getImageIcon("images/cut.png"));
        cut.setToolTipText("切り取り");
        cut.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                editor.getTextPane().cut();
            }
        });
        toolBar.add(cut);

        JButton copy = new JButton(getImageIcon("images/copy.png"));
        copy.setToolTipText("コピー");
        copy.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                editor.getTextPane().copy();
            }
        });
        toolBar.add(copy);

        JButton paste = new JButton(getImageIcon("images/paste.png"));
        paste.setToolTipText("貼り付け");
        paste.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                editor.getTextPane().paste();
            }
        });
        toolBar.add(paste);

        toolBar.addSeparator();

        JButton assemble = new JButton(getImageIcon("images/assemble.png"));
        assemble.setToolTipText("アセンブル");
        assemble.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                assemble();
            }
        });
        toolBar.add(assemble);

        JButton compile = new JButton(getImageIcon("images/compile.png"));
        compile.setToolTipText("コンパイル");
        compile.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                compile();
            }
        });
        toolBar.add(compile);

        toolBar.addSeparator();

        // The clear button exists only on the toolbar; no menu item calls console.cls().
        JButton cls = new JButton(getImageIcon("images/cls.png"));
        cls.setToolTipText("クリア");
        cls.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                console.cls();
            }
        });
        toolBar.add(cls);

        return toolBar;
    }

    // アイコンを読み込んで返す
    private ImageIcon getImageIcon(String path) {
        Image image = null;
        // Resources are looked up through the class loader first so icons packaged with the
        // classes are found; only when that returns null is the path tried relative to the working
        // directory.
        URL url = getClass().getClassLoader().getResource(path);
        if(url==null) {
            return new ImageIcon(path);
        }
        try {
            // The cast requires the resource's content handler to return an ImageProducer; on an
            // IOException the trace is printed and a null image is passed on.
            image = createImage((ImageProducer)url.getContent());
        } catch(IOException e) {
            e.printStackTrace();
        }
        return new ImageIcon(image);
    }

    // ファイルを新規作成する
    private void newFile() {
        // JTabbedPane removes a component's existing tab before adding it again, so this relabels
        // the single editor tab to 新規; clearing openFile makes the next save prompt for a path.
        editorTab.addTab("新規", editor);
        editor.setText("");
        openFile = null;
    }

    // ファイルを開く
    private void openFile() {
        JFileChooser filechooser = new JFileChooser(lastSelectedFile);
        int selected = filechooser.showOpenDialog(this);
        if(selected==JFileChooser.APPROVE_OPTION) {
            // Updated before the read, so a failed read still changes where the next chooser
            // starts.
            lastSelectedFile = filechooser.getSelectedFile();
            try {
                String path = lastSelectedFile.getPath();
                // The file is read before openFile and the tab title change. If reading fails, only
                // the trace is printed and the editor keeps its previous file and text.
                String text = loadFile(path);
                openFile = filechooser.getSelectedFile();
                // The full path becomes the tab title, and the same title is set again on every
                // save.
                editorTab.addTab(path, editor);
                editor.setText(text);
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
    }

    // ファイルを保存する
    private void saveFile() {
        // An already opened or saved file is written again without any dialog.
        File file = openFile;
        if(file==null) {
            JFileChooser filechooser = new JFileChooser(lastSelectedFile);
            int selected = filechooser.showSaveDialog(this);
            if(selected!=JFileChooser.APPROVE_OPTION) {
                return;
            }
            file = filechooser.getSelectedFile();
            // The file is created first because the write below passes only TRUNCATE_EXISTING
            // without CREATE, which fails on a file that does not exist yet; a chosen existing
            // file is simply overwritten.
            if(!file.exists()) {
                try {
                    file = Files.createFile(file.toPath()).toFile();
                } catch(IOException e) {
                    e.printStackTrace();
                    JOptionPane.showMessageDialog(this, file.getPath() + " を保存できませんでした", "保存", JOptionPane.ERROR_MESSAGE);
                    return;
                }
            }
            // openFile is set only after the target file exists, so a failed creation leaves the
            // editor still unsaved.
            openFile = file;
        }
        editorTab.addTab(file.getPath(), editor);
        try {
            // UTF-8 matches loadFile, so a saved file reopens with the same text.
            Files.write(file.toPath(), editor.getText().getBytes(StandardCharsets.UTF_8), StandardOpenOption.TRUNCATE_EXISTING);
        } catch(UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch(IOException e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, file.getPath() + " を保存できませんでした", "保存", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * アセンブル
     */
    private void assemble() {
        // A header with the file name goes to standard output before assembling; with no file the
        // name is 新規.
        String fileName = openFile==null ? "新規" : openFile.getPath();
        System.out.println("----------------------------------------");
        System.out.println(fileName);
        System.out.println("----------------------------------------");
        // The current editor text is assembled, including edits not yet saved, not the file on
        // disk.
        String src = editor.getText();
        new Assembler().assemble(src);
        System.out.println("");
    }

    /**
     * コンパイル
     */
    private void compile() {
    }

    // ファイルを読み込んで文字列で返す
    private String loadFile(String path) throws IOException {
        // The whole file is read at once and decoded as UTF-8; malformed byte sequences become
        // replacement characters rather than raising an error.
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    //---------------------------------------------------------
    // ドラック&ドロップ処理
    //---------------------------------------------------------

    //ドラッグ時の処理
    public void dragEnter(DropTargetDragEvent dtde) {
        // Every drag is accepted as a copy here; the data flavour is checked only in drop().
        dtde.acceptDrag(DnDConstants.ACTION_COPY);
    }

    public void dragExit(DropTargetEvent dte) {
    }

    public void dragOver(DropTargetDragEvent dtde) {
    }

    //データをドロップした時の処理
    @SuppressWarnings("unchecked")
    public void drop(DropTargetDropEvent dtde) {
        try {
            Transferable tr = dtde.getTransferable();
            // Only a file list is accepted; dragged text or other data is rejected and never
            // reaches the editor.
            if(tr.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
                List<File> fileList = (List<File>)tr.getTransferData(DataFlavor.javaFileListFlavor);
                // Exactly one file is loaded; dropping two or more completes the drop as failed
                // and changes nothing.
                if(fileList.size()==1) {
                    File file = fileList.get(0);
                    // A single dropped directory is skipped, yet the drop below is still reported
                    // as successful.
                    if(!file.isDirectory()) {
                        // The file is read before any state changes, so a read failure leaves
                        // lastSelectedFile, openFile, the tab title and the text as they were.
                        String text = loadFile(file.getPath());
                        // Unlike a file chosen in a dialog, a dropped file also becomes the
                        // chooser's starting point only after it has been read.
                        lastSelectedFile = file;
                        openFile = file;
                        editorTab.addTab(file.getPath(), editor);
                        editor.setText(text);
                    }
                    dtde.getDropTargetContext().dropComplete(true);
                } else {
                    dtde.getDropTargetContext().dropComplete(false);
                }
            } else {
                dtde.rejectDrop();
            }
        } catch(IOException ioe) {
            // A read failure after acceptance ends here, before the tab title and openFile change.
            // An accepted drop is completed as failed rather than rejected.
            dtde.getDropTargetContext().dropComplete(false);
        } catch(UnsupportedFlavorException ufe) {
            dtde.rejectDrop();
        }
    }

    public void dropActionChanged(DropTargetDragEvent dtde) {
    }
}
