package com.welletro.pocketcloudfree.helper;

import android.graphics.Rect;

import com.welletro.pocketcloudfree.keyboard.KeyboardLocale;
import com.welletro.pocketcloudfree.rdp.RdpConnection;
import com.welletro.pocketcloudfree.rdp.data.sqlite.RdpConnectionSQLiteImpl;
import com.welletro.pocketcloudfree.view.ViewConnection;

/**
 * RdpConnection equivalent with visibility
 */
public class RdpTypeConnection {
	
	/**
	 * ID for the connection
	 */
	private long id;
	/**
	 * Address of host to connect to - url or ip address
	 */
	private String address;
	/**
	 * Port to connect to
	 */
	private String port;
	
	/**
	 * Login user name
	 */
	private String user;
	
	/**
	 * Login password
	 */
	private String password;
	
	/**
	 * Domain name
	 */
	private String domain;
	
	/**
	 * KB Layout
	 */
	private int kblayout;
	
	/**
	 * Enable NLA (0 = disable, 1 = enable)
	 */
	private int nla;
	
	/**
	 * Resolution width
	 */
	private int width;
	
	/**
	 * Resolution height
	 */
	private int height;
	
	/**
	 * Resolution
	 */
	private Rect resolution;
	
	/**
	 * Name of connection in list
	 */
	private String name;
	
	/**
	 * Connect to console session
	 */
	private int console;
	
	/**
	 * Date connection was created
	 */
	private long creationDate;
	
	/**
	 * If connection was created automatically
	 */
	private boolean automatic;
	
	/**
	 * MAC Address of the host
	 */
	private String MACAddress;

    /**
     * Working directory for alternate shell.
     */
    private String workingDir;

    /**
     * Alternate shell.
     */
    private String alternateShell;
	
	/**
	 * Wallpaper
	 */
	private int wallpaper;
	
	/**
	 * Window dragging
	 */
	private int winDragging;
	
	/**
	 * Menu Animations
	 */
	private int menuAnimations;
	
	/**
	 * Theme
	 */
	private int theming;
	
	/**
	 * Font smooth
	 */
	private int fontsmoothing;
	
	/**
	 * File Redirection
	 */
	private int frd;
	
	/**
	 * Tap Sound
	 */
	private int tapsound;
	
	/**
	 * Sound
	 */
	private int sound;
	
	/**
	 * Auto Keyboard Show
	 */
	private int autokeyboard;

	/**
	 * RDP GW Host
	 */
	private String rdgwHost;
	
	/**
	 * Save the Credentials (0= no, 1 - yes)
	 */
	private int save;
	
	/**
	 * RDP GW Username
	 */
	private String rdgwUser;
	
	/**
	 * RDP GW Password
	 */
	private String rdgwPass;
	
	/**
	 * RDP GW Domain
	 */
	private String rdgwDomain;
	
	/**
	 * Using RDP Credential
	 */
	private boolean isUsingRdpCredentials;


	
	/**
	 * Set file redirection
	 * @param fileReDirection (0 = disable, 1 = enable)
	 */
	public void setFileRedirection(int fileReDirection)
	{
		frd = fileReDirection;
	}
	
	/**
	 * Get file redirection
	 * @return 
	 */
	public int getFileRedirection()
	{
		return this.frd;
	}
	
	/**
	 * Get NLA setting
	 * @return (0 = disable, 1 = enable)
	 */
	public int getNla() {
		return nla;
	}

	public void setNla(int nla) {
		this.nla = nla;
	}
	
	/**
	 * Get sounds
	 * @return 
	 */
	public int getSound()
	{
		return this.sound;
	}
	
	/**
	 * Is sound redirection enabled
	 * @param sound (0 = disable, 1 = enable)
	 */
	public void setSound(int sound)
	{
		this.sound = sound;
	}
	
	/**
	 * Get wallpaper
	 * @return 
	 */
	public int getWallpaper()
	{
		return wallpaper;
	}
	
	/**
	 * Is wallpaper enabled 
	 * @param wallpaper (0 = disable, 1 = enable)
	 */
	public void setWallpaper(int wallpaper)
	{
		this.wallpaper = wallpaper;
	}
	
	/**
	 * Get window dragging
	 * @return 
	 */
	public int getWinDragging()
	{
		return winDragging;
	}
	
	/**
	 * Is window dragging enabled
	 * @param winDragging (0 = disable, 1 = enable)
	 */
	public void setWinDragging(int winDragging)
	{
		this.winDragging = winDragging;
	}
	
	/**
	 * Get menu animations
	 * @return 
	 */
	public int getMenuAnimations()
	{
		return this.menuAnimations;
	}
	
	/**
	 * Is menu animations enabled
	 * @param menuAnimations (0 = disable, 1 = enable)
	 */
	public void setMenuAnimations(int menuAnimations)
	{
		this.menuAnimations = menuAnimations;
	}
	
	/**
	 * Get Theming
	 * @return 
	 */
	public int getTheming()
	{
		return this.theming;
	}
	
	/**
	 * Is theming enabled
	 * @param theming (0 = disable, 1 = enable)
	 */
	public void setTheming(int theming)
	{
		this.theming = theming;
	}
	
	/**
	 * Get font smoothing
	 * @return 
	 */
	public int getFontsmoothing()
	{
		return this.fontsmoothing;
	}
	
	/**
	 * Is font smoothing enabled
	 * @param fontsmoothing (0 = disable, 1 = enable)
	 */
	public void setFontsmoothing(int fontsmoothing)
	{
		this.fontsmoothing = fontsmoothing;
	}
	
	/**
	 * Get tap sound
	 * @return 
	 */
	public int getTapsound()
	{
		return this.tapsound;
	}
	
	/**
	 * Is tap sounds enabled
	 * @param tapsound (0 = disable, 1 = enable)
	 */
	public void setTapsound(int tapsound)
	{
		this.tapsound = tapsound;
	}
	
	/**
	 * Get auto keyboard show
	 * @return 
	 */
	public int getAutokeyboard()
	{
		return this.autokeyboard;
	}
	
	/**
	 * Is auto keyoard show enabled
	 * @param autokeyboard (0 = disable, 1 = enable)
	 */
	public void setAutokeyboard(int autokeyboard)
	{
		this.autokeyboard = autokeyboard;
	}
	
	/**
	 * Get resolution width
	 * @return 
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * Set resolution width
	 * @param width
	 */
	public void setWidth(int width) {
		// Sets only the width field; the Rect returned by getResolution keeps its own size.
		this.width = width;
	}
	
	/**
	 * Get resolution height
	 * @return height
	 */
	public int getHeight() {
		return height;
	}
	
	/**
	 * Set resolution height
	 * @param height
	 */
	public void setHeight(int height) {
		this.height = height;
	}
	
	
	/**
	 * Creates a new default RDP connection
	 */
	public RdpTypeConnection(){
		super();
		// Fields not set here start at Java defaults: 0 (disabled) for the int flags, null for
		// strings and a null resolution until setResolution is called.
		this.automatic = false;
		// New connections default to the US keyboard layout.
		this.kblayout = KeyboardLocale.US.id;
	}
	
	/**
	 * Creates a new RdpTypeConnection from an existing RdpConnection
	 * object.
	 * @param conn		Instance of RdpConnection to copy the data from
	 */
	public RdpTypeConnection(RdpConnection conn){
		super();
		// Copies the connection, login, display and gateway fields. Wallpaper, sound, theming and
		// the other experience flags, save, workingDir and alternateShell are not copied and keep
		// their defaults.
		setId(conn.getId());
		setAddress(conn.getAddress());
		setPort(conn.getPort());
		setUser(conn.getUser());
		setPassword(conn.getPassword());
		setDomain(conn.getDomain());
		// setResolution reads width and height from the Rect, so conn.getResolution() must not be
		// null here.
		setResolution(conn.getResolution());
		setName(conn.getName());
		setConsole(conn.getConsole());
		setCreationDate(conn.getCreationDate());
		setAutomatic(conn.isAutomatic());
		setMACAddress(conn.getMACAddress());
		setKblayout(conn.getKbLayout());
		setNla(conn.getNla());
		setFileRedirection(conn.getFileRedirection());
		setRdgwDomain(conn.getRdgwDomain());
		setRdgwUsername(conn.getRdgwUsername());
		setRdgwPassword(conn.getRdgwPassword());
		setRdgwHost(conn.getRdgwHost());
		// The gateway setters store raw values and this flag only changes what the getters return,
		// so setting it last alters nothing stored.
		setUsingRdpCredentials(conn.isUsingRdpCredentials());
	}
	
	/**
	 * Converts this connection to an RdpConnection object with an id of -1
	 * @return	The RdpConnection
	 */
	public RdpConnection toRdpConnection(){
		RdpConnectionSQLiteImpl conn = new RdpConnectionSQLiteImpl();
		conn.setId(getId());
		conn.setAddress(getAddress());
		conn.setPort(getPort());
		conn.setUser(getUser());
		conn.setPassword(getPassword());
		conn.setResolution(getResolution());
		conn.setName(getName());
		conn.setConsole(getConsole());
		conn.setCreationDate(getCreationDate());
		conn.setMACAddress(getMACAddress());
		// Overrides the id copied above, so the result always has id -1 whatever this object's id
		// is.
		conn.setId(-1L);
		conn.setDomain(getDomain());
		conn.setKbLayout(getKblayout());
		conn.setNla(getNla());
		conn.setFileRedirection(getFileRedirection());
		// These getters resolve the gateway values: with RDP credentials enabled, the RDP domain,
		// user and password are passed instead of the stored gateway ones.
		conn.setRdgwDomain(getRdgwDomain());
		conn.setRdgwUsername(getRdgwUsername());
		conn.setRdgwPassword(getRdgwPassword());
		conn.setRdgwHost(getRdgwHost());
		conn.enableRdpCredentials(isUsingRdpCredentials());
		return conn;
	}
	
	/**
	 * Creates a new RDPTypeConnection from an existing ViewConnection.
	 * @param conn		ViewConnection object to create this RdpTypeConnection from.
	 */
	public RdpTypeConnection(ViewConnection conn){
		super();
		setId(conn.getId());
		setAddress(conn.getAddress());
		setPort(conn.getPort());
		setUser(conn.getUser());
		setPassword(conn.getPassword());
		setResolution(conn.getResolution());
		setName(conn.getName());
		setConsole(conn.getConsole());
		setCreationDate(conn.getCreationDate());
		// Connections built from a ViewConnection are never automatic and have no MAC address;
		// NLA, gateway and redirection settings keep their defaults.
		setAutomatic(false);
		setMACAddress(null);
		setDomain(conn.getViewdomain());
		setKblayout(conn.getKbLayout());
	}
	
	/**
	 * Get domain
	 * @return domain
	 */
	public String getDomain() {
		return domain;
	}
	
	/**
	 * Set domain
	 * @param domain
	 */
	public void setDomain(String domain) {
		this.domain = domain;
	}
	
	
	/**
	 * Get id
	 * @return	Id
	 */
	public long getId() {
		return id;
	}
	
	/**
	 * Set id
	 * @param id
	 */
	public void setId(long id) {
		this.id = id;
	}
	
	/**
	 * Get address of host
	 * @return	Address 
	 */
	public String getAddress() {
		return address;
	}
	
	/**
	 * Set address of host
	 * @param address
	 */
	public void setAddress(String address) {
		this.address = address;
	}
	
	/**
	 * Get host port
	 * @return
	 */
	public String getPort() {
		return port;
	}
	
	/**
	 * Set host port
	 * @param port
	 */
	public void setPort(String port) {
		this.port = port;
	}
	
	/**
	 * Get user name
	 * @return
	 */
	public String getUser() {
		return user;
	}
	
	/**
	 * Set host user
	 * @param user
	 */
	public void setUser(String user) {
		this.user = user;
	}
	
	/**
	 * Get password
	 * @return
	 */
	public String getPassword() {
		return password;
	}
	
	/**
	 * Set password
	 * @param password
	 */
	public void setPassword(String password) {
		this.password = password;
	}
	
	/**
	 * Get KB Layout
	 * @return
	 */
	public int getKblayout() {
		return kblayout;
	}
	
	/**
	 * Set KB Layout
	 * @param kblayout
	 */
	public void setKblayout(int kblayout) {
		this.kblayout = kblayout;
	}
	
	/**
	 * Get rect
	 * @return	Rect
	 */
	public Rect getResolution() {
		return resolution;
	}
	
	/**
	 * Set rect, also updating width and height
	 * @param rect
	 */
	public void setResolution(Rect rect) {
		// The Rect is kept by reference while width and height are copied once, so later changes
		// to the Rect do not update them. Example: Rect(0, 0, 1024, 768) gives width 1024 and
		// height 768. rect must not be null.
		this.height = rect.height();
		this.width = rect.width();
		this.resolution = rect;
	}
	
	/**
	 * Get name of connection
	 * @return
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Set name of connection
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Get console connection setting
	 * @return
	 */
	public int getConsole(){
		return console;
	}
	
	/**
	 * Set console connection setting
	 */
	public void setConsole(int console){
		this.console = console;
	}
	
	/**
	 * Get time created
	 * @return
	 */
	public long getCreationDate() {
		return creationDate;
	}
	
	/**
	 * Set time created
	 */
	public void setCreationDate(long creationDate) {
		this.creationDate = creationDate;
	}
	
	/**
	 * Get if created automatically
	 * @return
	 */
	public boolean isAutomatic() {
		return automatic;
	}
	
	/**
	 * Set if created automatically
	 * @param automatic
	 */
	public void setAutomatic(boolean automatic) {
		this.automatic = automatic;
	}
	
	/**
	 * Get MAC address of the host
	 * @return MAC address of the host
	 */
	public String getMACAddress() {
		return MACAddress;
	}
	
	/**
	 * Set MAC address of the host
	 * @param mACAddress
	 */
	public void setMACAddress(String mACAddress) {
		MACAddress = mACAddress;
	}
	
	@Override
	public String toString(){
		return "address: " + address + "port: " + port +" user: " + user
		+ " password: " + (password != null ? "***" : null) + " domain: " + domain
		+ " width: " + width + " height: " + height + " name: " + name
		+ " macaddress: " + MACAddress + " workingDir: " + workingDir
		+ " alternateShell: " + alternateShell;
	}
	
	/**
	 * Get if to save the password
	 * @return	The save option
	 */
	public int getSave() {
		return save;
	}
	
	/**
	 * Set to save the password
	 * @param value (0 = no, 1 = yes)
	 */
	public void setSave(int value) {
		save = value;
	}

    /**
     * get the Remote Desktop Gatway host
     * @return
     */
    public String getRdgwHost() {
        return rdgwHost;
    }


    /**
     * set the Remote Desktop Gateway host
     * @param val value to set
     */
    public void setRdgwHost(String val) {
        rdgwHost = val;
    }


    /**
     * Get the Remote Desktop Gateway username
     * @return
     */
    public String getRdgwUsername() {
        // With RDP credentials enabled the RDP user is returned; the stored gateway user is kept
        // and comes back once the flag is cleared.
        return isUsingRdpCredentials ? user : rdgwUser;
    }


    /**
     * Set the Remote Desktop Gateway username
     * @param val value to set
     */
    public void setRdgwUsername(String val) {
        rdgwUser = val;
    }


    /**
     * Get the Remote Desktop Gateway password
     * @return
     */
    public String getRdgwPassword() {
        // Same rule as the username: the RDP password is returned while the flag is set.
        return isUsingRdpCredentials ? password : rdgwPass;
    }


    /**
     * Set the Remote Desktop Gateway password
     * @param val
     */
    public void setRdgwPassword(String val) {
        rdgwPass = val;
    }


    /**
     * Get the Remote Desktop Gateway domain name
     * @return
     */
    public String getRdgwDomain() {
        // Same rule: the RDP domain is returned while the flag is set.
        return isUsingRdpCredentials ? domain : rdgwDomain;
    }


    /**
     * Set the Remote Desktop Gateway domain
     * @param val value to set
     */
    public void setRdgwDomain(String val) {
        rdgwDomain = val;
    }
    
    /**
     * Set whether to use the Rdp Credential
     * @param val
     */
    public void setUsingRdpCredentials(boolean val) {
        // Changes only what the three gateway getters return; the stored gateway values are left
        // untouched.
        isUsingRdpCredentials = val;
    }
    
    /**
     * Is use Rdp Credential
     * @return
     */
    public boolean isUsingRdpCredentials() {
        return isUsingRdpCredentials;
    }

    /**
     * Only held here and printed by toString; no constructor and not toRdpConnection touch it.
     */
    public void setWorkingDir(String workingDir) {
        this.workingDir = workingDir;
    }

    public String getWorkingDir() {
        return workingDir;
    }

    /**
     * Like workingDir, only held here and printed by toString.
     */
    public void setAlternateShell(String alternateShell) {
        this.alternateShell = alternateShell;
    }

    public String getAlternateShell() {
        return alternateShell;
    }
}
