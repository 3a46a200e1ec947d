/*
 * Holds the SQL text and column map for a single settings table in SQLite: create, check for
 * existence, seed a default row, drop, and two ALTER statements that add the newer columns to an
 * older table. The enum pairs each column name with its position, in the same order as the create
 * statement, with id first at 0.
 */
package com.welletro.pocketcloudfree.settings;

public class SettingsTable
{
  public static final String NAME = "settings";
  public static final String CREATE_TABLE_SETTINGS = "create table settings (id integer primary key autoincrement, wallpaper integer, win_drag integer, menu_anim integer, themes integer, hq_fonts integer, tap_sound integer, auto_keyboard integer, invert_scrolling integer, swap_mouse_buttons)";
  public static final String CHECK_TABLE_SETTINGS = "SELECT name FROM sqlite_master WHERE type='table' AND name='settings'";
  public static final String POPULATE_TABLE_SETTINGS = "insert into settings (wallpaper, win_drag, menu_anim, themes, hq_fonts, tap_sound, auto_keyboard, invert_scrolling, swap_mouse_buttons) values (0, 0, 0, 0, 0, 1, 1, 0, 0)";
  public static final String DROP_TABLE_SETTINGS = "drop table if exists settings";
  /**
   * Adding the column NOT NULL with default 0 fills existing rows with 0, so upgraded tables read
   * the same as freshly seeded ones; V3 does the same for swap_mouse_buttons.
   */
  public static final String UPGRADE_TABLE_TO_V2 = "ALTER TABLE settings ADD invert_scrolling integer NOT NULL default (0)";
  public static final String UPGRADE_TABLE_TO_V3 = "ALTER TABLE settings ADD swap_mouse_buttons integer NOT NULL default (0)";
  /**
   * Equals the index of the last enum constant, EnableSwapMouseButtons; adding a column means
   * changing both.
   */
  public static final int LAST_COLUMN_ID = 9;

  public static enum Columns
  {
    ID(0, "id"), 
    EnableWallpaper(1, "wallpaper"), 
    EnableWindowDragging(2, "win_drag"), 
    EnableMenuAnimation(3, "menu_anim"), 
    EnableThemes(4, "themes"), 
    EnableHQFonts(5, "hq_fonts"), 
    EnableTapSound(6, "tap_sound"), 
    EnableAutoKeyboard(7, "auto_keyboard"), 
    EnableInvertScrolling(8, "invert_scrolling"), 
    EnableSwapMouseButtons(9, "swap_mouse_buttons");

    public final String name;
    public final int index;

    private Columns(int index, String attrib)
    {
      this.index = index;
      this.name = attrib;
    }
  }
}
