/*
 * Holds one row of the application's settings as int flags plus a row id, with getters and setters
 * that turn a null Integer into a fixed value. Flags are ints, not booleans, so callers compare
 * against 0 and 1. The constructor's defaults match the row that SettingsTable's populate
 * statement inserts: tap sound and auto keyboard on, everything else off.
 */
package com.welletro.pocketcloudfree.settings;

public class ApplicationSettings
{
  /**
   * The constructor and setId(null) both set -1, so -1 means no id was ever given.
   */
  private int id;
  private int wallpaper;
  private int winDragging;
  private int menuAnimations;
  private int theming;
  private int hqFonts;
  private int tapSound;
  private int autoKeyboard;

  public ApplicationSettings()
  {
    this.id = -1;
    this.wallpaper = 0;
    this.winDragging = 0;
    this.menuAnimations = 0;
    this.theming = 0;
    this.hqFonts = 0;
    this.tapSound = 1;
    this.autoKeyboard = 1;
    this.invertScrolling = 0;
    this.swapMouseButtons = 0;
  }

  /**
   * Builds one comma-separated line of every field as "label: value", e.g. "id: -1, wallpaper: 0,
   * window dragging: 0, ..." for a new object.
   */
  public String toString()
  {
    String result = "id: " + this.id;
    result += ", wallpaper: " + this.wallpaper;
    result += ", window dragging: " + this.winDragging;
    result += ", menu animations: " + this.menuAnimations;
    result += ", themes: " + this.theming;
    result += ", hq fonts: " + this.hqFonts;
    result += ", tap sound: " + this.tapSound;
    result += ", autoKeyboard: " + this.autoKeyboard;
    result += ", invertScrolling: " + this.invertScrolling;
    result += ", swapMouseButtons: " + this.swapMouseButtons;
    return result;
  }

  public void setId(Integer id)
  {
    this.id = ((id == null) ? -1 : id.intValue());
  }

  public int getId()
  {
    return this.id;
  }

  /**
   * A null argument turns the flag off (0) rather than keeping the old value; every flag setter
   * does this, so setTapSoundEnabled(null) gives 0 even though the default is 1.
   */
  public void setWallpaperEnabled(Integer enable)
  {
    this.wallpaper = ((enable == null) ? 0 : enable.intValue());
  }

  /**
   * Returns the raw int, not a boolean; any value a setter stored comes back unchanged, not only 0
   * or 1.
   */
  public int isWallpaperEnabled()
  {
    return this.wallpaper;
  }

  public void setWindowDraggingEnabled(Integer enable)
  {
    this.winDragging = ((enable == null) ? 0 : enable.intValue());
  }

  public int isWindowDraggingEnabled()
  {
    return this.winDragging;
  }

  public void setMenuAnimationsEnabled(Integer enable)
  {
    this.menuAnimations = ((enable == null) ? 0 : enable.intValue());
  }

  public int isMenuAnimationsEnabled()
  {
    return this.menuAnimations;
  }

  public void setThemesEnabled(Integer enable)
  {
    this.theming = ((enable == null) ? 0 : enable.intValue());
  }

  public int isThemesEnabled()
  {
    return this.theming;
  }

  public void setHQFontsEnabled(Integer enable)
  {
    this.hqFonts = ((enable == null) ? 0 : enable.intValue());
  }

  public int isHQFontsEnabled()
  {
    return this.hqFonts;
  }

  public void setTapSoundEnabled(Integer enable)
  {
    this.tapSound = ((enable == null) ? 0 : enable.intValue());
  }

  public int isTapSoundEnabled()
  {
    return this.tapSound;
  }

  public void setAutoKeyboardEnabled(Integer enable)
  {
    this.autoKeyboard = ((enable == null) ? 0 : enable.intValue());
  }

  public int isAutoKeyboardEnabled()
  {
    return this.autoKeyboard;
  }

  public void setInvertScrollingEnabled(Integer enable)
  {
    this.invertScrolling = ((enable == null) ? 0 : enable.intValue());
  }

  public int isInvertScrollingEnabled()
  {
    return this.invertScrolling;
  }

  public void setSwapMouseButtonsEnabled(Integer enable)
  {
    this.swapMouseButtons = ((enable == null) ? 0 : enable.intValue());
  }

  public int isSwapMouseButtonsEnabled()
  {
    return this.swapMouseButtons;
  }

  /**
   * Java runs these initializers before the constructor body, so their place at the end of the
   * class changes nothing.
   */
  private int invertScrolling = 0;
  private int swapMouseButtons = 0;
}
