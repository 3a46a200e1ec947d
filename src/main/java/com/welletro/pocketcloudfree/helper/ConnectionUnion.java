/*
 * Flattens an RDP, VNC or View connection into one object that holds the union of their fields,
 * then serializes it to a JSONObject. Each static factory copies its source's fields, replaces
 * null strings with empty ones, parses the port string (a null port becomes 0) and tags the result
 * with a numeric type code. Fields a factory does not fill, such as ownerId or the
 * desktop-experience flags, stay null unless a caller sets them before calling toJsonObject.
 * toJsonObject needs a non-null resolution, because it writes the resolution's width and height.
 */
package com.welletro.pocketcloudfree.helper;

import android.graphics.Rect;

import com.welletro.pocketcloudfree.rdp.RdpConnection;
import com.welletro.pocketcloudfree.view.ViewConnection;
import com.welletro.pocketcloudfree.vnc.VncConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a non-normalized class union. It represents a VNC/VIEW/RDP connection
 * with a smallest common denominator of members (at the cost of class cleanness).
 * It's main goals is to be able to transform a connection into json.
 */
public class ConnectionUnion
{
    
    /**
     * Type codes stored in type and written as the JSON "type" value: 0 for View, 1 for RDP and 2
     * for VNC. Each factory picks exactly one of them.
     */
    private final static int VIEW_CONNECTION = 0;
    private final static int RDP_CONNECTION = 1;
    private final static int VNC_CONNECTION = 2;
    
    /**
     * The factories write "" instead of null for each string they copy. Strings a factory does not
     * copy stay null, for example the VMware fields on an RDP or VNC union, or domain on a View
     * union.
     */
    private String password;
    private String macaddress;
    private String host;
    private String name;
    private String domain;
    private String rdgwHost;
    private String vmwaredesktop;
    private String vmwaredomain;
    private String username;
    
    /**
     * Only its width and height reach the JSON. VNC unions get an empty Rect, so they report 0 by
     * 0.
     */
    private Rect resolution;
    
    /**
     * Integer flags and codes are copied as-is from the source connection, so any of them may be
     * null. None of the factories sets sslOn.
     */
    private Integer sslOn;
    private Integer nla;
    private Integer port;
    private Integer keyboardlayout;
    private Integer operatingsystem;
    private Integer console;
    private Integer type;
    
    /**
     * Desktop-experience options. None of the factories fills them, so they are null unless a
     * caller uses the setters.
     */
    private Integer sound;
    private Integer wallpaper;
    private Integer windowsdrag;
    private Integer menuanimation;
    private Integer themes;
    private Integer highqualityfonts;
    private Integer acceptcertificates;
    
    /**
     * Not taken from any connection. Only setOwnerId fills it, and it is written under the key
     * "ownerid".
     */
    private Long ownerId;
    
    
    public Long getOwnerId()
    {
        return ownerId;
    }

    public void setOwnerId(Long ownerId)
    {
        this.ownerId = ownerId;
    }

    
    public Integer getType()
    {
        return type;
    }





    public void setType(Integer type)
    {
        this.type = type;
    }
    
    public String getHost()
    {
        return host;
    }
    public void setHost(String host)
    {
        this.host = host;
    }
    public String getName()
    {
        return name;
    }
    public void setName(String name)
    {
        this.name = name;
    }
    public String getUsername()
    {
        return username;
    }
    public void setUsername(String username)
    {
        this.username = username;
    }
    public String getPassword()
    {
        return password;
    }
    public void setPassword(String password)
    {
        this.password = password;
    }
    
    
    public String getVmwaredomain()
    {
        return vmwaredomain;
    }
    public void setVmwaredomain(String vmwaredomain)
    {
        this.vmwaredomain = vmwaredomain;
    }
    public String getVmwaredesktop()
    {
        return vmwaredesktop;
    }
    public void setVmwaredesktop(String vmwaredesktop)
    {
        this.vmwaredesktop = vmwaredesktop;
    }
    public Integer getSslOn()
    {
        return sslOn;
    }
    public void setSslOn(Integer sslOn)
    {
        this.sslOn = sslOn;
    }
    public String getDomain()
    {
        return domain;
    }
    public void setDomain(String domain)
    {
        this.domain = domain;
    }
    public Integer getNla()
    {
        return nla;
    }
    public void setNla(Integer nla)
    {
        this.nla = nla;
    }
    public String getRDGatewayHost()
    {
        return rdgwHost;
    }

    public void setRDGatewayHost(String rdgw)
    {
        this.rdgwHost = rdgw;
    }
    
    public Integer getConsole()
    {
        return console;
    }
    public void setConsole(Integer console)
    {
        this.console = console;
    }

    public Integer getKeyboardlayout()
    {
        return keyboardlayout;
    }
    public void setKeyboardlayout(Integer keyboardlayout)
    {
        this.keyboardlayout = keyboardlayout;
    }
    public Rect getResolution()
    {
        return resolution;
    }

    public void setResolution(Rect resolution)
    {
        this.resolution = resolution;
    }
    public Integer getOperatingsystem()
    {
        return operatingsystem;
    }
    public void setOperatingsystem(Integer operatingsystem)
    {
        this.operatingsystem = operatingsystem;
    }
    public String getMacaddress()
    {
        return macaddress;
    }
    public void setMacaddress(String macaddress)
    {
        this.macaddress = macaddress;
    }
    public Integer getSound()
    {
        return sound;
    }
    public void setSound(Integer sound)
    {
        this.sound = sound;
    }
    public Integer getWallpaper()
    {
        return wallpaper;
    }
    public void setWallpaper(Integer wallpaper)
    {
        this.wallpaper = wallpaper;
    }
    public Integer getWindowsdrag()
    {
        return windowsdrag;
    }
    public void setWindowsdrag(Integer windowsdrag)
    {
        this.windowsdrag = windowsdrag;
    }
    public Integer getMenuanimation()
    {
        return menuanimation;
    }
    public void setMenuanimation(Integer menuanimation)
    {
        this.menuanimation = menuanimation;
    }
    public Integer getThemes()
    {
        return themes;
    }
    public void setThemes(Integer themes)
    {
        this.themes = themes;
    }
    public Integer getHighqualityfonts()
    {
        return highqualityfonts;
    }
    public void setHighqualityfonts(Integer highqualityfonts)
    {
        this.highqualityfonts = highqualityfonts;
    }
    public Integer getAcceptcertificates()
    {
        return acceptcertificates;
    }
    public void setAcceptcertificates(Integer acceptcertificates)
    {
        this.acceptcertificates = acceptcertificates;
    }
    
    public Integer getPort()
    {
        return port;
    }
    
    public void setPort(Integer port)
    {
        this.port = port;
    }


    /**
     * Builds an RDP-typed union. The connection's address becomes host and its user becomes
     * username. Strings are null-guarded to "", while console, keyboard layout, NLA and resolution
     * pass through unchanged and may be null.
     */
    public static ConnectionUnion ConnectionUnionFromRdpConnection(RdpConnection connection)
    {
        ConnectionUnion con = new ConnectionUnion();
        con.setType(RDP_CONNECTION);
        con.setName(connection.getName() != null ? connection.getName() : "");
        con.setHost(connection.getAddress() != null ? connection.getAddress() : "");
        con.setConsole(connection.getConsole());
        con.setDomain(connection.getDomain() != null ? connection.getDomain() : "");
        con.setKeyboardlayout(connection.getKbLayout());
        con.setMacaddress(connection.getMACAddress() != null ? connection.getMACAddress() : "");
        con.setNla(connection.getNla());
        con.setPassword(connection.getPassword() != null ? connection.getPassword() : "");
        // The port arrives as a String. Null is mapped to "0" before parsing, so a missing port
        // yields 0, while a non-numeric value such as "abc" makes new Integer throw
        // NumberFormatException out of the factory.
        con.setPort(new Integer(connection.getPort() != null ? connection.getPort() : "0"));
        con.setResolution(connection.getResolution());
        con.setRDGatewayHost(connection.getRdgwHost() != null ? connection.getRdgwHost() : "");
        con.setUsername(connection.getUser() != null ? connection.getUser() : "");
        return con;
    }

    /**
     * Builds a VNC-typed union. It sets no console, domain, NLA or keyboard layout, but it is the
     * only factory that copies an operating system code.
     */
    public static ConnectionUnion ConnectionUnionFromVncConnection(VncConnection connection)
    {
        ConnectionUnion con = new ConnectionUnion();
        con.setType(VNC_CONNECTION);
        con.setName(connection.getName() != null ? connection.getName() : "");
        con.setHost(connection.getHost() != null ? connection.getHost() : "");
        con.setMacaddress(connection.getMACAddress() != null ? connection.getMACAddress() : "");
        con.setPassword(connection.getPassword() != null ? connection.getPassword() : "");
        con.setPort(new Integer(connection.getPort() != null ? connection.getPort() : "0"));
        // A new Rect spans 0,0 to 0,0, so toJsonObject later writes width 0 and height 0 instead
        // of failing on a null resolution.
        con.setResolution(new Rect());
        con.setUsername(connection.getUsername() != null ? connection.getUsername() : "");
        con.setOperatingsystem( connection.getOs());
        return con;
    }

    /**
     * Builds a View-typed union from the View-specific getters. The view user, password and port
     * fill the generic username, password and port, and the view domain and desktop go to the
     * VMware fields rather than to domain.
     */
    public static ConnectionUnion ConnectionUnionFromViewConnection(ViewConnection connection)
    {
        ConnectionUnion con = new ConnectionUnion();
        con.setType(VIEW_CONNECTION);
        con.setName(connection.getName() != null ? connection.getName() : "");
        con.setHost(connection.getAddress() != null ? connection.getAddress() : "");
        con.setConsole(connection.getConsole());
        con.setVmwaredomain(connection.getViewdomain() != null ? connection.getViewdomain() : "");
        con.setVmwaredesktop(connection.getViewdesktop() != null ? connection.getViewdesktop() : "");
        con.setKeyboardlayout(connection.getKbLayout());
        con.setPassword(connection.getViewpassword() != null ? connection.getViewpassword() : "");
        // Same parsing as the RDP factory, applied to the view port: null gives 0 and a
        // non-numeric string throws NumberFormatException.
        con.setPort(new Integer(connection.getViewport() != null ? connection.getViewport() : "0"));
        con.setResolution(connection.getResolution());
        con.setUsername(connection.getViewuser() != null ? connection.getViewuser() : "");
        return con;
    }
    

    /**
     * Writes each field under a fixed key, mostly the field name in lower case. In org.json,
     * putting a null value removes the key, so fields left null are absent from the result rather
     * than written as null. Resolution must be non-null, or the width call throws
     * NullPointerException.
     */
    public JSONObject toJsonObject() throws JSONException
    {
        JSONObject o = new JSONObject();
        o.put("host", host);
        o.put("name", name);
        o.put("ownerid", ownerId);
        o.put("type",type);
        
        o.put("username",username);
        o.put("password", password);
        o.put("vmwaredomain", vmwaredomain);
        o.put("vmwaredesktop", vmwaredesktop);
        
        // RDP
        o.put("sslOn", sslOn);
        o.put("domain", domain);
        o.put("nla", nla);
        // The RD gateway host is published under the key "tsgw", not under its field name.
        o.put("tsgw", rdgwHost);
        
        o.put("console", console);
        // The "resolution" key is always the constant 0. The actual size travels in "width" and
        // "height" further down.
        o.put("resolution",0);
        o.put("keyboardlayout", keyboardlayout);
        o.put("operatingsystem", operatingsystem);
        o.put("macaddress",macaddress);
        
        /// RDP related
        o.put("sound", sound);
        o.put("wallpaper", wallpaper);
        o.put("windowsdrag", windowsdrag);
        o.put("menuanimation", menuanimation);
        o.put("themes", themes);
        o.put("highqualityfonts", highqualityfonts);
        o.put("acceptcertificates", acceptcertificates);
        
        // resolution is sent as separate width and height values
        o.put("width", resolution.width());
        // Rect height is bottom minus top and width is right minus left, so a Rect(0, 0, 1024,
        // 768) yields width 1024 and height 768.
        o.put("height", resolution.height());
        
        return o;
    }
    
    
}
