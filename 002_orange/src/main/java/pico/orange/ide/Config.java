/*
 * Holds the editor's appearance settings as public static constants (font, colours, tab width 8).
 * The single INSTANCE value carries no state; callers read the constants directly, as Frame does
 * with EDITOR_FONT.
 */
package pico.orange.ide;

import java.awt.Color;
import java.awt.Font;

/**
 * エディタの設定情報。
 */
public enum Config {
    INSTANCE;

    public static final Font EDITOR_FONT = new Font(Font.DIALOG_INPUT, Font.PLAIN, 16);
    public static final Color EDITOR_BG_COLOR = new Color(220, 220, 220);
    public static final Color TAB_COLOR = Color.GRAY;
    public static final int TAB_SIZE = 8;
    public static final Color EOF_COLOR = Color.GRAY;
    public static final Color UNDER_LINE_COLOR = Color.RED;
    public static final Color LINE_NUMBER_FG_COLOR = Color.BLUE;
    public static final Color LINE_NUMBER_BG_COLOR = new Color(240, 240, 240);
    public static final Color LF_COLOR = Color.RED;
}
