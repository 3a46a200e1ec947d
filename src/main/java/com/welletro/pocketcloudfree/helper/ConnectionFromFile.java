/*
 * Holds connection settings as flat fields and turns them into a SessionInfo for one of three
 * protocols, chosen by the public PROTOCOL field, which defaults to RDP. toSessionInfo picks a
 * private builder method per protocol. VNC gets only address, port, credentials and host details,
 * while View and RDP both receive the shared desktop options afterwards. Ports come from string
 * fields and fall back to protocol defaults when they cannot be parsed or are out of range. Flag
 * fields are ints compared against 1, and the four disable fields plus sound and font smoothing
 * use -1 for not specified.
 */
package com.welletro.pocketcloudfree.helper;

import com.welletro.pocketcloudfree.connection.SessionInfo;
import com.welletro.pocketcloudfree.connection.fields.SessionFields;
import com.welletro.pocketcloudfree.connection.types.RDPSessionInfo;
import com.welletro.pocketcloudfree.connection.types.VNCSessionInfo;
import com.welletro.pocketcloudfree.connection.types.ViewSessionInfo;
import com.welletro.pocketcloudfree.keyboard.KeyboardLocale;
import com.welletro.pocketcloudfree.secure.Crypto;
import com.welletro.pocketcloudfree.utils.StringUtils;

import org.json.JSONException;

public class ConnectionFromFile
{
  // 100 = VNC, 200 = RDP, 300 = View
  public int PROTOCOL = SessionInfo.PROTO_RDP;

  private String address = null;
  private String MACAddress = null;
  private String port = null;
  private String user = null;
  private String password = null;
  private String name = null;
  private int console = 0;
  private String domain = null;
  private int width;
  private int height;
  private long id;
  private int kblayout = KeyboardLocale.US.id;
  /**
   * Defaults to 1, so toSessionInfo reports NLA as enabled unless it is set to another value.
   */
  private int nla = 1;
  private int frd = 0;
  private int desktopColorDepth = 0;
  private int save = 0;
  private String rdgwHost = null;
  private String rdgwUser = null;
  private String rdgwPass = null;
  private String rdgwDomain = null;
  private String workingDir = null;
  private String alternateShell = null;
  private String loadBalanceInfo = null;
  /**
   * The -1 defaults on these six fields mean not specified. Sound and font smoothing are passed on
   * as the raw integer, while each disable flag makes toSessionInfo remove the matching key
   * instead of writing true or false.
   */
  private int sound = -1;
  private int disableWallpaper = -1;
  private int disableWinDragging = -1;
  private int disableMenuAnim = -1;
  private int disableThemes = -1;
  private int fontsmoothing = -1;
  private String viewusername = null;
  private String viewpassword = null;
  private String viewdesktop = null;
  private String viewdomain = null;
  private String viewport = null;
  private String viewaddress = null;
  /**
   * Left at 0 by default, which the View path treats as SSL on, giving a default port of 443 and
   * sslEnabled true; only the value 1 turns SSL off.
   */
  private int viewdisablessl;
  
  private boolean automatic = false;

  public ConnectionFromFile()
  {
    kblayout = KeyboardLocale.US.id;
  }

  public void setFileRedirection(int fileRd)
  {
    frd = fileRd;
  }

  public int getFileRedirection()
  {
    return frd;
  }

  public void setDesktopColorDepth(int colorDepth)
  {
    desktopColorDepth = colorDepth;
  }

  public int getDesktopColorDepth()
  {
    return desktopColorDepth;
  }

  public int getNla()
  {
    return nla;
  }

  public void setNla(int nla)
  {
    this.nla = nla;
  }

  public int getSound()
  {
    return sound;
  }

  public void setSound(int sound)
  {
    this.sound = sound;
  }

  public int wallpaperDisabled()
  {
    return disableWallpaper;
  }

  public int getWinDragging()
  {
    return disableWinDragging;
  }

  public int menuAnimationDisabled()
  {
    return disableMenuAnim;
  }

  public int themesDisabled()
  {
    return disableThemes;
  }

  public int getFontsmoothing()
  {
    return fontsmoothing;
  }

  public void setFontsmoothing(int fontsmoothing)
  {
    this.fontsmoothing = fontsmoothing;
  }

  public int getWidth()
  {
    return width;
  }

  public int getHeight()
  {
    return height;
  }

  public String getWorkingDir()
  {
    return workingDir;
  }

  public String getAlternateShell()
  {
    return alternateShell;
  }

  public String getDomain()
  {
    return domain;
  }

  public long getId()
  {
    return id;
  }

  public String getAddress()
  {
    return address;
  }

  public String getPort()
  {
    return port;
  }

  public String getUser()
  {
    return user;
  }

  public String getPassword()
  {
    return password;
  }

  public int getKblayout()
  {
    return kblayout;
  }

  public String getName()
  {
    return name;
  }

  public int getConsole()
  {
    return console;
  }

  public boolean isAutomatic()
  {
    return automatic;
  }

  public String getMACAddress()
  {
    return MACAddress;
  }

  @Override
  public String toString()
  {
    // Masks a non-null password as *** and prints null otherwise, so the plain password does not
    // appear in the string.
    return "address: " + address + "port: " + port + " user: " + user + " password: " + (password != null ? "***" : null) + " domain: " + domain
        + " width: " + width + " height: " + height + " name: " + name + " macaddress; " + MACAddress + " wallpaper " + disableWallpaper + " kblayout " + kblayout;
  }

  public boolean save()
  {
    return save == 1;
  }

  public String getRdgwHost()
  {
    return rdgwHost;
  }
  
  public String getRdgwUsername()
  {
    return rdgwUser;
  }
  
  public String getRdgwPassword()
  {
    return rdgwPass;
  }
  
  public String getRdgwDomain()
  {
    return rdgwDomain;
  }

  public int getFrd()
  {
    return frd;
  }

  public String getRdgwUser()
  {
    return rdgwUser;
  }

  public String getRdgwPass()
  {
    return rdgwPass;
  }
  
  public String getViewusername()
  {
    return viewusername;
  }

  public String getViewpassword()
  {
    return viewpassword;
  }

  public String getViewdesktop()
  {
    return viewdesktop;
  }

  public String getViewdomain()
  {
    return viewdomain;
  }
  
  public void setViewdomain(String viewdomain)
  {
    this.viewdomain = viewdomain;
  }

  public String getLoadBalanceInfo()
  {
    return loadBalanceInfo;
  }

  public String getViewport()
  {
    return viewport;
  }
  
  public void setViewport(String viewport)
  {
    this.viewport = viewport;
  }
  
  public String getViewaddress()
  {
    return viewaddress;
  }
  
  public int getViewssl()
  {
    return viewdisablessl;
  }

  public String listName()
  {
    String result = "";
    if (getName() == null || getName().trim().equals(""))
    {
      StringBuilder sb = new StringBuilder();
      if (getUser() != null)
      {
        sb.append(getUser());
        sb.append("@");
      }

      sb.append(getAddress());
      result = sb.toString();
    }
    else
    {
      LogWrapper.e("found name: " + getName());
      result = getName();
    }
    return result;
  }

  /**
   * Uses the same fallback as listName, but built from the View username and View address.
   */
  public String listViewName()
  {
    String result = "";
    if (getName() == null || getName().trim().equals(""))
    {
      StringBuilder sb = new StringBuilder();
      if (getViewusername() != null)
      {
        sb.append(getViewusername());
        sb.append("@");
      }
      sb.append(getViewaddress());
      result = sb.toString();
    }
    else
    {
      LogWrapper.e("found name: " + getName());
      result = getName();
    }
    return result;
  }
  
  private SessionInfo getViewSessionInfo()
  {
    ViewSessionInfo.Builder builder = new ViewSessionInfo.Builder();
    builder.viewPassword(getViewpassword());

    int viewPort = 80;

    // The default port follows the SSL flag: 80 when viewdisablessl is 1, otherwise 443.
    if (viewdisablessl == 1)
      viewPort = 80;
    else
      viewPort = 443;

    try
    {
      // A null or non-numeric viewport throws here, and the catch keeps the SSL-based default. A
      // parsed value outside 0..65535 is replaced by that same default, e.g. 70000 with SSL on
      // becomes 443.
      viewPort = Integer.valueOf(getViewport());
      if(viewPort < 0 || viewPort > 65535){
        if (viewdisablessl == 1)
          viewPort = 80;
        else
          viewPort = 443;
      }
    }
    catch (Exception e)
    {
    }

    builder.viewPort(viewPort);
    builder.viewServer(getViewaddress());
    builder.desktop(getViewdesktop());
    builder.domain(getViewdomain());
    builder.loadBalanceInfo(getLoadBalanceInfo());
    builder.viewUsername(getViewusername());
    builder.resolution(getWidth(), getHeight());
    builder.hostId(getMACAddress());
    builder.keyboardLocale(getKblayout());
    builder.name(getName());
    builder.desktopColorDepth(getDesktopColorDepth());

    return builder.build();
  }

  private SessionInfo getRDPSessionInfo()
  {
    RDPSessionInfo.Builder builder = new RDPSessionInfo.Builder();

    builder.address(getAddress());
    
    int rdpPort = 3389;
    
    try
    {
      // Null or text such as abc throws NumberFormatException, which is swallowed so 3389 stays.
      // Values outside 0..65535, e.g. 70000, are reset to 3389, and zero passes the check.
      rdpPort = Integer.valueOf(port);
      if(rdpPort < 0 || rdpPort > 65535){
        rdpPort = 3389;
      }
    }
    catch (Exception e)
    {
    }

    builder.port(rdpPort);
    builder.automatic(false);
    builder.companionVer(null);
    builder.domain(getDomain());
    builder.loadBalanceInfo(getLoadBalanceInfo());
    builder.hostId(getMACAddress());
    builder.keyboardLocale(getKblayout());
    builder.name(getName());
    builder.password(getPassword());
    builder.username(getUser());
    builder.resolution(getWidth(), getHeight());
    builder.desktopColorDepth(getDesktopColorDepth());
    
    return builder.build();
  }

  private SessionInfo getVNCSessionInfo()
  {
    // VNC info carries only address, port, host id, keyboard locale, name and credentials; no
    // resolution, color depth or desktop options are set.
    VNCSessionInfo.Builder builder = new VNCSessionInfo.Builder();

    builder.address(getAddress());
    
    int vncPort = 5900;
    
    try
    {
      // Parses the port the same way as the RDP path, with 5900 as the fallback for a missing,
      // non-numeric or out-of-range port.
      vncPort = Integer.valueOf(port);
      if(vncPort < 0 || vncPort > 65535){
        vncPort = 5900;
      }
    }
    catch (Exception e)
    {
    }

    builder.port(vncPort);
    builder.automatic(false);
    builder.hostId(getMACAddress());
    builder.keyboardLocale(getKblayout());
    builder.name(getName());
    builder.password(getPassword());
    builder.username(getUser());

    return builder.build();
  }

  public SessionInfo toSessionInfo()
  {
    SessionInfo info;

    // The VNC case only adds the save flag after building. The default branch covers both View and
    // RDP and then adds the shared desktop options to either.
    switch (PROTOCOL)
    {
      case SessionInfo.PROTO_VNC:
        LogWrapper.i("Building session info from VNC file.");
        info = getVNCSessionInfo();
        break;
      default:

        if (PROTOCOL == SessionInfo.PROTO_VIEW)
        {
          LogWrapper.i("Building session info from View file.");
          info = getViewSessionInfo();
          // sslEnabled is the inverse of viewdisablessl, so it is true for every value except 1.
          info.put(SessionFields.sslEnabled, Boolean.valueOf(viewdisablessl != 1));
        }
        else
        {
          LogWrapper.i("Building session info from RDP file.");
          info = getRDPSessionInfo();
          
          // The gateway host is stored even when it is null. Credentials are then either copied
          // from the rdgw fields or replaced by the flag to reuse the RDP login.
          info.put(SessionFields.gatewayServer, rdgwHost);
          // When StringUtils.isEmpty reports the gateway domain, user and password as empty, the
          // session is told to reuse the RDP credentials and no gateway credential keys are
          // written.
          if (StringUtils.isEmpty(rdgwDomain, rdgwUser, rdgwPass))
          {
            LogWrapper.d("User has no gateway credentials, defaulting to RDP creds.");
            info.put(SessionFields.gatewayUseRDPCredentials, Boolean.valueOf(true));
          } else {
            info.put(SessionFields.gatewayDomain, rdgwDomain);
            info.put(SessionFields.gatewayUsername, rdgwUser);
            // The gateway password is passed through Crypto.encrypt before it is stored in the
            // session info.
            info.put(SessionFields.gatewayPassword, Crypto.encrypt(rdgwPass));
            info.put(SessionFields.gatewayUseRDPCredentials, Boolean.valueOf(false));
          }
        }

        // From here on the options apply to both View and RDP info; each int flag becomes true
        // only when it equals 1.
        info.put(SessionFields.consoleEnabled, Boolean.valueOf(getConsole() == 1));
        info.put(SessionFields.alternateShell, getAlternateShell());
        info.put(SessionFields.workingDirectory, workingDir);

        info.put(SessionFields.nlaEnabled, Boolean.valueOf(nla == 1));
        info.put(SessionFields.flashMemoryRedirectionEnabled, Boolean.valueOf(frd == 1));
        info.put(SessionFields.desktopColorDepth, Integer.valueOf(desktopColorDepth));

        // The disable flag is inverted: 0 stores wallpaperEnabled true and 1 stores false. Any
        // other value, such as the -1 default, removes the key by its name, so the session carries
        // no wallpaper setting.
        switch (disableWallpaper)
        {
          case 0:
            info.put(SessionFields.wallpaperEnabled, Boolean.valueOf(true));
            break;

          case 1:
            info.put(SessionFields.wallpaperEnabled, Boolean.valueOf(false));
            break;

          default:
            info.remove(SessionFields.wallpaperEnabled.name());
            break;
        }

        // Stored as the raw integer, including -1 when no sound setting was given.
        info.put(SessionFields.soundQuality, Integer.valueOf(sound));

        // Uses the same inversion as wallpaper: 0 means themes enabled, 1 means disabled, and
        // anything else removes the key.
        switch (disableThemes)
        {
          case 0:
            info.put(SessionFields.themesEnabled, Boolean.valueOf(true));
            break;

          case 1:
            info.put(SessionFields.themesEnabled, Boolean.valueOf(false));
            break;

          default:
            info.remove(SessionFields.themesEnabled.name());
            break;
        }

        info.put(SessionFields.fontSmoothingEnabled, Integer.valueOf(fontsmoothing));

        // Uses the same 0, 1 or other mapping for menu animations.
        switch (disableMenuAnim)
        {
          case 0:
            info.put(SessionFields.menuAnimationsEnabled, Boolean.valueOf(true));
            break;

          case 1:
            info.put(SessionFields.menuAnimationsEnabled, Boolean.valueOf(false));
            break;

          default:
            info.remove(SessionFields.menuAnimationsEnabled.name());
            break;
        }
        
        // getWinDragging returns this same disable flag, so a 1 from it means window dragging is
        // off.
        switch (disableWinDragging)
        {
          case 0:
            info.put(SessionFields.windowDraggingEnabled, Boolean.valueOf(true));
            break;

          case 1:
            info.put(SessionFields.windowDraggingEnabled, Boolean.valueOf(false));
            break;

          default:
            info.remove(SessionFields.windowDraggingEnabled.name());
            break;
        }

        break;
    }
    
    try{
      // Added for every protocol, VNC included. A put with a String key can throw JSONException,
      // which is only logged, so info is still returned without the save entry.
      info.put("save", save == 1);
    } catch (JSONException e)
    {
      LogWrapper.e("Failed to add save option.");
    }
    

    return info;
  }
}
