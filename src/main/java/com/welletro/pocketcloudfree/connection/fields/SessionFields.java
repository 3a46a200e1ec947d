/*
 * Defines every field a stored session can carry as an enum constant, each pairing a validation
 * flag with the value Type it holds and carrying a mutable enabled flag that starts true. The
 * session info classes pass these constants as keys to put and to the opt/get readers, and in a
 * few places use a constant's name() as the raw string key.
 */
package com.welletro.pocketcloudfree.connection.fields;

public enum SessionFields implements ConnectionField {

  // core fields
  hostId(true, Type.String),
  sortId(false, Type.Integer),
  operatingSystem(false, Type.Integer),
  name(false, Type.String),
  /**
   * Each typed session constructor (RDP, VNC, View) overwrites this field with its own protocol
   * constant right after loading the data.
   */
  protocol(true, Type.Integer),
  discovered(true, Type.Boolean),
  // base fields
  username(true, Type.String),
  password(false, Type.String),
  hostPort(true, Type.Integer),
  hostAddress(true, Type.String),
  desktopColorDepth(false, Type.Integer),
  ccmanaged(false, Type.Boolean),
  companionVersion(false, Type.String),
  status(false, Type.String),
  fullJID(false, Type.String),
  wyseVNCEnabled(true, Type.Boolean),

  // RDP

  domain(true, Type.String),
  resolutionWidth(false, Type.Integer),
  resolutionHeight(false, Type.Integer),

  //VIEW
  viewDesktop(true, Type.String),

  sslEnabled(false, Type.Boolean),

  //RDP-GW
  gatewayServer(false, Type.String),
  gatewayUsername(false, Type.String),
  gatewayDomain(false, Type.String),
  gatewayPassword(false, Type.String),
  gatewayUseRDPCredentials(false, Type.Boolean),

  //LB Support
  loadBalanceInfo(false, Type.String),

  //RDP
  nlaEnabled(false, Type.Boolean),
  consoleEnabled(false, Type.Boolean),
  alternateShell(false, Type.String),
  workingDirectory(false, Type.String),
  flashMemoryRedirectionEnabled(false, Type.Boolean),
  keyboardLocale(false, Type.Integer),

  // Visual
  wallpaperEnabled(false, Type.Boolean),
  soundQuality(false, Type.Integer),
  fontSmoothingEnabled(false, Type.Boolean),
  themesEnabled(false, Type.Boolean),
  windowDraggingEnabled(false, Type.Boolean),
  menuAnimationsEnabled(false, Type.Boolean),
  multiTouchSuppotEnabled(false, Type.Boolean),
  ;


  private final boolean validate;
  private final Type type;
  /**
   * Because each enum constant exists once, setEnabled changes this flag for every user of that
   * constant, not for a single session.
   */
  private boolean enabled;

  private SessionFields(boolean validate, Type type) {
    this.validate = validate;
    this.type = type;
    this.enabled = true;
  }

  /* (non-Javadoc)
   * @see com.welletro.pocketcloudfree.connection.fields.ConnectionField#type()
   */
  @Override
  public Type type() {
    return type;
  }

  /* (non-Javadoc)
   * @see com.welletro.pocketcloudfree.connection.fields.ConnectionField#validate()
   */
  @Override
  public boolean validate() {
    return validate;
  }

  /* (non-Javadoc)
   * @see com.welletro.pocketcloudfree.connection.fields.ConnectionField#enabled()
   */
  @Override
  public boolean enabled() {
    return enabled;
  }

  /* (non-Javadoc)
   * @see com.welletro.pocketcloudfree.connection.fields.ConnectionField#setEnabled(boolean)
   */
  @Override
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

}
