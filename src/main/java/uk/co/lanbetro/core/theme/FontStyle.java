package uk.co.lanbetro.core.theme;

/**
 * The plain font styles a view can be given when the theme names no font for it. The theme may
 * name the fonts behind them as "general.font_bold" and "general.font_regular".
 */
public enum FontStyle {
    BOLD,
    REGULAR
}
