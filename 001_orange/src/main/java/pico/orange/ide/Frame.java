/*
 * Builds the main window of an ORANGE-4 IDE. The window has a menu bar and a toolbar, plus a split
 * pane with an editor tab on the left and a console tab on the right. Menu items and toolbar
 * buttons call the same private methods. A single Editor instance serves every file. newFile,
 * openFile, saveFile and drop retitle its tab and set openFile, which saveFile reads to decide
 * whether to ask for a path. The frame is also the drop listener for the editor's text pane, so
 * dropping one file loads it much as the open dialog does.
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
import java.awt.event.KeyEvent;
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

/**
 * Acts both as the window and as the DropTargetListener that the constructor registers on the
 * editor's text pane.
 */
public class Frame extends JFrame implements DropTargetListener {

	/**
	 * F_COLOR and B_COLOR hold the same light gray. F_COLOR colours the tab backgrounds, and
	 * B_COLOR colours the toolbar, split pane and content pane.
	 */
	private static final Color F_COLOR = new Color(240, 240, 240);
	private static final Color B_COLOR = new Color(240, 240, 240);

	private JTabbedPane editorTab;
	/**
	 * Starting directory for both file choosers, initially the working directory. openFile and
	 * drop update it, but saveFile does not.
	 */
	private File lastSelectedFile = new File(".");
	/**
	 * Null means the editor text has no backing file yet, so the next save asks for a path.
	 * newFile resets it to null.
	 */
	private File openFile;
	private Editor editor;
	private Console console;

	public Frame() {
		System.setProperty("swing.noxp", "true");
		// If the system look and feel cannot be set, the exception is swallowed and the default
		// look and feel stays.
		try {
		    UIManager.setLookAndFeel(
		        UIManager.getSystemLookAndFeelClassName());
		}
		catch(Exception e) {}

		// If the class loader finds no such resource, getImageIcon loads this path from the file
		// system instead.
		ImageIcon icon = getImageIcon("images/ORANGE4.png");
		this.setIconImage(icon.getImage());
		setTitle("ORANGE-4 IDE");

		JMenuBar menuBar = createMenuBar();
		setJMenuBar(menuBar);

		JToolBar toolBar = createToolBar();
		toolBar.setBackground(B_COLOR);

		setSize(1024, 768);

		final JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		splitPane.setBackground(B_COLOR);

		// A proportional divider location has no effect while the pane has no size. It is queued
		// so that it runs after the current event, by which time the frame is normally laid out.
		// The left editor side then takes 65% of the width.
		SwingUtilities.invokeLater(new Runnable() {
		    public void run() {
		        splitPane.setDividerLocation(0.65);
		    }
		});

		// エディタ・タブ
		editorTab = new JTabbedPane(JTabbedPane.TOP);
		splitPane.setLeftComponent(editorTab);

		// コンソール・タブ
		JTabbedPane consoleTab = new JTabbedPane(JTabbedPane.TOP);
		splitPane.setRightComponent(consoleTab);

		// A zero minimum size lets the divider be dragged so far right that the console disappears
		// completely.
		Dimension minimumSize = new Dimension(0, 0);
		consoleTab.setMinimumSize(minimumSize);

		editor = new Editor();
		editor.setFont(Config.EDITOR_FONT);
		// The editor tab is index 0 because it is the first tab added.
		editorTab.addTab("新規", editor);
		editorTab.setForegroundAt(0, Color.BLACK);
		editorTab.setBackgroundAt(0, F_COLOR);

		console = new Console();
		consoleTab.setFont(Config.EDITOR_FONT);
		consoleTab.addTab("コンソール", console);
		consoleTab.setForegroundAt(0, Color.BLACK);
		consoleTab.setBackgroundAt(0, F_COLOR);

		JLabel label = new JLabel(" ");

		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());
		contentPane.add(toolBar, BorderLayout.NORTH);
		contentPane.add(splitPane, BorderLayout.CENTER);
		contentPane.add(label, BorderLayout.SOUTH);
		contentPane.setBackground(B_COLOR);

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// Closing the window ends the whole JVM at once, without any save prompt.
				System.exit(0);
			}
		});

		// Only the text pane is a drop target, so files dropped on the console or toolbar are not
		// handled by drop.
		new DropTarget(editor.getTextPane(), this);

		// Centres the frame on the screen; this call comes after setSize so the final size is
		// used.
		setLocationRelativeTo(null);
		setVisible(true);

	}

	/**
	 * メニューを作成する
	 */
	private JMenuBar createMenuBar() {
		// メニューバーを作成
		JMenuBar menuBar = new JMenuBar();

		// 「ファイル」メニューを作成
		JMenu menuFile = new JMenu("ファイル(F)");
		// Of the File menu items, only New has a keyboard accelerator (Ctrl+N). Open and Save have
		// mnemonics only.
		menuFile.setMnemonic(KeyEvent.VK_F);

		// 「ファイル」メニューに「新規」メニューを追加
		JMenuItem itemNew = new JMenuItem("新規(N)", KeyEvent.VK_N);
		itemNew.setAccelerator(
				KeyStroke.getKeyStroke(KeyEvent.VK_N, KeyEvent.CTRL_MASK));
		itemNew.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				newFile();
			}
		});
		// 「新規」メニューにアイコン画像を追加
		itemNew.setIcon(getImageIcon("images/new.png"));
		menuFile.add(itemNew);

		// 「ファイル」メニューに「開く」メニューを追加
		JMenuItem itemOpen = new JMenuItem("開く(O)");
		itemOpen.setMnemonic(KeyEvent.VK_O);
		itemOpen.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				openFile();
			}
		});
		itemOpen.setIcon(getImageIcon("images/open.png"));
		menuFile.add(itemOpen);

		// 「ファイル」メニューに「保存」メニューを追加
		JMenuItem itemSave = new JMenuItem("保存(S)");
		itemSave.setMnemonic(KeyEvent.VK_S);
		itemSave.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				saveFile();
			}
		});
		itemSave.setIcon(getImageIcon("images/save.png"));
		menuFile.add(itemSave);

		// 区切り線
		menuFile.addSeparator();

		// 「ファイル」メニューに「終了」メニューを追加
		JMenuItem itemExit = new JMenuItem("終了(X)", KeyEvent.VK_X);
		itemExit.setIcon(getImageIcon("images/close.png"));
		itemExit.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// プログラムの終了
				System.exit(0);
			}
		});
		menuFile.add(itemExit);

		// メニューバーに「ファイル」メニューを追加
		menuBar.add(menuFile);

		// 「編集」メニューを作成
		JMenu menuEdit = new JMenu("編集(E)");
		menuEdit.setMnemonic(KeyEvent.VK_E);

		// 「編集」メニューに「切り取り」メニューを追加
		JMenuItem cut = new JMenuItem("切り取り(T)", KeyEvent.VK_T);
		cut.setAccelerator(
				KeyStroke.getKeyStroke(KeyEvent.VK_X, KeyEvent.CTRL_MASK));
		cut.setIcon(getImageIcon("images/cut.png"));
		cut.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// Cut, copy and paste act directly on the editor's text pane and its current
				// selection.
				editor.getTextPane().cut();
			}
		});
		menuEdit.add(cut);

		// 「編集」メニューに「コピー」メニューを追加
		JMenuItem copy = new JMenuItem("コピー(C)", KeyEvent.VK_C);
		copy.setAccelerator(
				KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_MASK));
		copy.setIcon(getImageIcon("images/copy.png"));
		copy.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				editor.getTextPane().copy();
			}
		});
		menuEdit.add(copy);

		// 「編集」メニューに「貼り付け」メニューを追加
		JMenuItem paste = new JMenuItem("貼り付け(Y)", KeyEvent.VK_Y);
		// The mnemonic is Y, but the accelerator is the usual Ctrl+V.
		paste.setAccelerator(
				KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyEvent.CTRL_MASK));
		paste.setIcon(getImageIcon("images/paste.png"));
		paste.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				editor.getTextPane().paste();
			}
		});
		menuEdit.add(paste);
		menuBar.add(menuEdit);

		// 「ビルド」メニューを作成
		JMenu menuBuild = new JMenu("ビルド(B)");
		menuBuild.setMnemonic(KeyEvent.VK_B);
		JMenuItem assemble = new JMenuItem("アセンブル(A)", KeyEvent.VK_A);
		assemble.setMnemonic(KeyEvent.VK_A);
		assemble.setIcon(getImageIcon("images/assemble.png"));
		assemble.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// Menu and toolbar both call the same assemble method, so they behave the same.
				assemble();
			}
		});
		menuBuild.add(assemble);
		// メニューバーに「ビルド」メニューを追加
		menuBar.add(menuBuild);

		// 「コンパイル」メニューを追加
		JMenuItem compile = new JMenuItem("コンパイル(B)", KeyEvent.VK_B);
		compile.setMnemonic(KeyEvent.VK_B);
		compile.setIcon(getImageIcon("images/compile.png"));
		compile.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				compile();
			}
		});
		menuBuild.add(compile);
		// メニューバーに「ビルド」メニューを追加
		menuBar.add(menuBuild);

		// 「ヘルプ」メニューを作成
		JMenu menuHelp = new JMenu("ヘルプ(H)");
		menuHelp.setMnemonic(KeyEvent.VK_H);

		// 「ヘルプ」に「バージョン情報」メニューを追加
		JMenuItem itemAbout = new JMenuItem("ORANGE-4 IDEについて(A)", KeyEvent.VK_A);
		itemAbout.setIcon(getImageIcon("images/about.png"));
		itemAbout.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// The icon is loaded again each time the dialog opens, rather than being kept from
				// the constructor.
				ImageIcon icon = getImageIcon("images/ORANGE4.png");
				JOptionPane.showMessageDialog(
						Frame.this,
						"Ver 1.00 Copyright(C) 2017 Sample Works Inc.",
						"ORANGE-4 IDE",
						JOptionPane.INFORMATION_MESSAGE, icon);
			}
		});
		menuHelp.add(itemAbout);
		menuBar.add(menuHelp);
		return menuBar;
	}

	/**
	 * ツールバーを作成する
	 */
	private JToolBar createToolBar() {
		// ツールバーを作成
		JToolBar toolBar = new JToolBar();
		// フロート化を無効にする
		toolBar.setFloatable(false);

		// 「新規」ボタンを作成し、ツールバーに追加
		final JButton newButton = new JButton(getImageIcon("images/new.png"));
		// Each toolbar button repeats a menu action, apart from the clear button further down.
		newButton.setToolTipText("新規");
		newButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				newFile();
			}
		});
		toolBar.add(newButton);

		final JButton open = new JButton(getImageIcon("images/open.png"));
		open.setToolTipText("開く");
		open.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				openFile();
			}
		});
		toolBar.add(open);

		final JButton save = new JButton(getImageIcon("images/save.png"));
		save.setToolTipText("保存");
		save.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				saveFile();
			}
		});
		toolBar.add(save);

		toolBar.addSeparator();

		final JButton cut = new JButton(getImageIcon("images/cut.png"));
		cut.setToolTipText("切り取り");
		cut.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				editor.getTextPane().cut();
			}
		});
		toolBar.add(cut);

		final JButton copy = new JButton(getImageIcon("images/copy.png"));
		copy.setToolTipText("コピー");
		copy.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				editor.getTextPane().copy();
			}
		});
		toolBar.add(copy);

		final JButton paste = new JButton(getImageIcon("images/paste.png"));
		paste.setToolTipText("貼り付け");
		paste.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				editor.getTextPane().paste();
			}
		});
		toolBar.add(paste);

		toolBar.addSeparator();

		final JButton assemble = new JButton(getImageIcon("images/assemble.png"));
		assemble.setToolTipText("アセンブル");
		assemble.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				assemble();
			}
		});
		toolBar.add(assemble);

		final JButton compile = new JButton(getImageIcon("images/compile.png"));
		compile.setToolTipText("コンパイル");
		compile.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				compile();
			}
		});
		toolBar.add(compile);

		toolBar.addSeparator();

		final JButton cls = new JButton(getImageIcon("images/cls.png"));
		cls.setToolTipText("クリア");
		cls.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Clear exists only on the toolbar and acts on the console, not on the editor.
				console.cls();
			}
		});
		toolBar.add(cls);

		return toolBar;
	}


	/**
	 * JARファイル内部のリソースから画像ファイルを読み込む
	 */
	private ImageIcon getImageIcon(String path) {
		Image image = null;

    	// getResource resolves the path from the classpath root, so it finds images packed in the
    	// JAR or on the classpath.
    	URL url = this.getClass().getClassLoader().getResource(path);
    	if(url == null) return new ImageIcon(path);
		try {
			// This relies on getContent returning an ImageProducer for the image resource;
			// createImage then turns it into an Image.
			image = createImage((ImageProducer)url.getContent());
		} catch (IOException e) {
			e.printStackTrace();
		}

		return new ImageIcon(image);
	}

	/** 新規ファイル */
	private void newFile() {
		// Because the same editor component is added again, its existing tab is replaced with one
		// titled 新規 instead of a second tab being created. Clearing openFile makes the next save
		// ask for a path.
		editorTab.addTab("新規", editor);
		editor.setText("");
		openFile = null;
	}

	/** ファイルを開く */
	private void openFile() {
		JFileChooser filechooser = new JFileChooser(lastSelectedFile);
		int selected = filechooser.showOpenDialog(this);
		if (selected == JFileChooser.APPROVE_OPTION) {
			// とりあえず選択されたファイルを保持しておく
			lastSelectedFile = filechooser.getSelectedFile();
			// The file is read before the tab title and openFile are set. If the read fails, the
			// editor keeps its previous file, title and text.
			try {
				String path = lastSelectedFile.getPath();
				String text = loadFile(path);
				openFile = filechooser.getSelectedFile();
				// The full path becomes the tab title; the same editor is re-added rather than a
				// new tab being opened.
				editorTab.addTab(path, editor);
				editor.setText(text);

			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * With openFile set, writes straight to it. Otherwise it asks for a path, creates the file if
	 * missing and remembers it as openFile. Cancelling the dialog returns without writing.
	 */
	private void saveFile() {
		File file = openFile;
		if (file == null) {
			JFileChooser filechooser = new JFileChooser(lastSelectedFile);
			int selected = filechooser.showSaveDialog(this);
			if (selected != JFileChooser.APPROVE_OPTION) {
				return;
			}
			file = filechooser.getSelectedFile();
			// The file is created first because the write below opens with TRUNCATE_EXISTING only,
			// without CREATE, and so would fail on a file that does not exist.
			if (!file.exists()) {
			    try {
					file = Files.createFile(file.toPath()).toFile();
				} catch (IOException e) {
					e.printStackTrace();
					JOptionPane.showMessageDialog(this, file.getPath() + " を保存できませんでした", "保存", JOptionPane.ERROR_MESSAGE);
					return;
				}
			}
			// openFile is set before the write, so if the write fails, later saves still go to
			// this file without asking again.
			openFile = file;
		}

		// The tab is retitled before writing, so it shows the path even when the write fails.
		editorTab.addTab(file.getPath(), editor);
		try {
			// Writes UTF-8, the same encoding loadFile decodes, so a saved file reopens with
			// identical text.
			Files.write(file.toPath(), editor.getText().getBytes(StandardCharsets.UTF_8), StandardOpenOption.TRUNCATE_EXISTING);

		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			// Apart from the creation failure above, this is the only failure shown to the user;
			// the stack trace also goes to standard error.
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, file.getPath() + " を保存できませんでした", "保存", JOptionPane.ERROR_MESSAGE);
		}
	}

	private void assemble() {
		// An unsaved buffer is labelled 新規 in the banner, the same as its tab title.
		String fileName = (openFile == null) ? "新規" : openFile.getPath();
		System.out.println("----------------------------------------");
		System.out.println(fileName);
		System.out.println("----------------------------------------");
		// The current editor text, including unsaved edits, is what gets assembled, not the file
		// on disk.
		String src = editor.getText();
		Assembler assembler = new Assembler();
		assembler.assemble(src);
		System.out.println("");
	}

	private void compile() {

	}

	/** ファイルを読み込む */
	private String loadFile(String path) throws IOException {
		// Reads the whole file into memory and decodes it as UTF-8. Invalid byte sequences become
		// replacement characters rather than causing an error.
		return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
	}

	@Override
	public void dragEnter(DropTargetDragEvent dtde) {
		// Every drag is accepted as a copy on entry; whether the data is usable is only checked in
		// drop.
		dtde.acceptDrag(DnDConstants.ACTION_COPY);
	}

	/**
	 * dragExit, dragOver and dropActionChanged must exist for the interface, but nothing needs to
	 * happen in them.
	 */
	@Override
	public void dragExit(DropTargetEvent dte) {}

	@Override
	public void dragOver(DropTargetDragEvent dtde) {}

	@Override
	@SuppressWarnings("unchecked")
	public void drop(DropTargetDropEvent dtde) {
		try {
			Transferable tr = dtde.getTransferable();
			// Only file lists are taken; any other data, such as plain text dragged in, is
			// rejected.
			if (tr.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
				List<File> fileList =
						(List<File>) tr.getTransferData(DataFlavor.javaFileListFlavor);
				// Exactly one file is loaded. If several files are dropped together, the drop is
				// completed as failed and none is loaded.
				if (fileList.size() == 1) {
					File file = fileList.get(0);
					// A dropped directory is not loaded, but the drop is still reported as
					// complete.
					if (!file.isDirectory()) {
						// The file is read before any state changes, so if the read fails, the
						// editor's text, title and openFile stay unchanged.
						String text = loadFile(file.getPath());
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
		} catch (IOException ioe) {
			// A failed read comes after acceptDrop, so the drop is completed as failed.
			dtde.getDropTargetContext().dropComplete(false);
		} catch (UnsupportedFlavorException ufe) {
			// Thrown if the file list flavor cannot be delivered after all; the drop is rejected.
			dtde.rejectDrop();
		}

	}

	@Override
	public void dropActionChanged(DropTargetDragEvent dtde) {}

}
