/*
 * Holds one automatic RDP connection's settings in memory as plain public fields, with the getters
 * and setters the RdpConnection interface asks for. Boxed fields start null, and most getters read
 * null as 0. setResolution also copies the rectangle's size into the separate width and height
 * fields. isAutomatic is fixed to true, so the DAO that builds these objects from the
 * automatic_rdp_connections table treats each one as an automatic row. The gateway fields are only
 * stored and returned, with no checks beyond the id's null handling.
 */
package com.welletro.pocketcloudfree.rdp.data.memory;

import android.graphics.Rect;

import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.rdp.RdpConnection;

public class RdpConnectionMemoryImpl implements RdpConnection {
	
	/**
	 * Row id; -1 marks a connection not yet stored, which makes the DAO's save insert rather than
	 * update.
	 */
	public long id;
	public String name;
	public String MACAddress;
	public String status;
	public long creationDate;
	public String address;
	public String port;
	public String user;
	public String password;
	public String domain;
	/**
	 * May be null; getResolution then returns an empty Rect, so callers can still call width() and
	 * height() and get 0.
	 */
	public Rect resolution;
	/**
	 * These boxed fields start null. The getters for kbLayout, console, nla and frd turn null into
	 * 0, while getSortId returns null as it is.
	 */
	public Integer kbLayout;
	public Integer console;
	public Integer nla;
	public Integer frd;
    public Integer sortId;
    public Integer soundQuality;
	
	/*Remote Desktop Gateway Fields*/
	public long rdgwId;
	public String rdgwHost;
	public String rdgwUser;
	public String rdgwPass;
	public String rdgwDomain;
	public long rdgwCreationDate;
	public boolean useRdpCredentials;
	
	/**
	 * Set by setResolution or setWidth and never read back from resolution, so a direct setWidth
	 * can make it differ from the rectangle.
	 */
	private int width;
	
	private int height;
	
	@Override
	public String toString() {
		String id = "id: "+this.id;
		String name = "name: "+this.name;
		String mac = "mac address: "+this.MACAddress;
		String status = "status: "+this.status;
		String creation = "creationDate: "+this.creationDate;
		String kblayout = "kbLayout: "+this.kbLayout;
		String res = "resolution: "+this.resolution;
		String console = "console: "+this.console;
		String nla = "nla: "+this.nla;
		String frd = "console: "+this.console;
		String address = "address: "+this.address;
		String port = "port: "+this.port;
		String passwd = "password: " + (this.password == null ? "null" : "****");
		String domain = "domain: " + this.domain;
		String frdStr =  "frd: " + this.frd;
		String soundQ = "soundQ: " + this.soundQuality;
		String widthStr = "width: "+width;
		String heightStr = "height: "+height;
        String sortIdStr = "sortId: "+ sortId;
		return "{ " + id + "," + name + "," + mac + "," + status + "," + creation + "," + kblayout + "," + res + "," + console + "," + nla + "," + frd +
				"," + address + "," + port + "," + passwd + "," +domain+","+frdStr +","+soundQ+","+widthStr+","+heightStr+"," + sortIdStr + " }";
	}

	@Override
	
	public long getId() {
		return id;
	}

	@Override
	
	public void setId(long id) {
		this.id = id;
	}

	@Override
	
	public String getName() {
		return this.name;
	}

	@Override
	
	public void setName(String name) {
		this.name = name;
	}

	@Override
	
	public long getCreationDate() {
		return creationDate;
	}

	@Override
	
	public void setCreationDate(long creationDate) {
		this.creationDate = creationDate;		
	}

	@Override
	
	public String getMACAddress() {
		return MACAddress;
	}
	

	@Override
	
	public void setMACAddress(String mACAddress) {
		MACAddress = mACAddress;
	}

	@Override
	
	public String getStatus() {
		return status;
	}

	@Override
	
	public void setStatus(String status) {
		this.status = status;
	}

	@Override
	
	public boolean isAutomatic() {
		return true;
	}

	@Override
	
	public String getAddress() {
		return address;
	}

	@Override
	
	public void setAddress(String address) {
		this.address = address;
	}

	@Override
	
	public String getPort() {
		return port;
	}

	@Override
	
	public void setPort(String port) {
		this.port = port;
	}

	@Override
	
	public String getUser() {
		return user;
	}

	@Override
	
	public void setUser(String user) {
		this.user = user;
	}

	@Override
	
	public String getPassword() {
		return password;
	}

	@Override
	
	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	
	public String getDomain() {
		return domain;
	}

	@Override
	
	public void setDomain(String domain) {
		this.domain = domain;
	}

	@Override
	
	public Rect getResolution() {
		return (resolution == null) ? new Rect() : resolution;
	}

	@Override
	
	public void setResolution(Rect resolution) {
		// The rectangle must not be null, because its width() and height() are read right after it
		// is stored; for Rect(0,0,1024,768), width becomes 1024 and height 768.
		this.resolution = resolution;
		setWidth(resolution.width());
		setHeight(resolution.height());
	}

	@Override
	
	public Integer getKbLayout() {
		return (kbLayout == null) ? 0 : kbLayout;
	}

	@Override
	
	public void setKbLayout(Integer kblayout) {		
		kbLayout = kblayout;
	}

	@Override
	
	public Integer getConsole() {
		return (console == null) ? 0 : console;
	}

	@Override
	
	public void setConsole(Integer console) {
		this.console = console;		
	}

	@Override
	
	public int getFileRedirection() {
		return (frd == null) ? 0 : frd;
	}

	@Override
	
	public void setFileRedirection(Integer fileRedirection) {
		try {
			// Integer.valueOf unboxes the argument, so a null fileRedirection throws
			// NullPointerException, lands in the general catch and is stored as 0; any other value
			// passes through unchanged.
			Integer.valueOf(fileRedirection);
		} catch (NumberFormatException e) {
			LogWrapper.w("NumberFormatException is setFileRedirection(), assigning default value of 0 [off]");
			fileRedirection = 0;
		} catch (Exception e) {
			LogWrapper.w("Unhandled exception converting file redirection, returning default value of 0 [off]");
			fileRedirection = 0;
		}
		frd = fileRedirection;
	}

	@Override
	
	public Integer getNla() {
		return (nla == null) ? 0 : nla;
	}

	@Override
	
	public void setNla(Integer nla) {
		try {
			// Same unboxing check as setFileRedirection: null is logged and becomes 0, and other
			// values are stored as given.
			Integer.valueOf(nla);
		} catch (NumberFormatException e) {
			LogWrapper.w("NumberFormatException is setNla(), assigning default value of 0 [off]");
			nla = 0;
		} catch (Exception e) {
			LogWrapper.e("Unknown exception caught in setRdgwId(), assinging default value of -1 [no gateway].");
			LogWrapper.e("Method error: " + e.getMessage());
			nla = 0;
		}
		this.nla = nla;
	}

	@Override
	
	public Long getRdgwId() {
		// rdgwId is a primitive long, so the value is boxed on return and is never null; an
		// instance never given a gateway id returns 0.
		return rdgwId;
	}

	@Override
	
	public void setRdgwId(Long val) {
		try {
			// Unboxing a null val throws here, and the id falls back to -1; any non-null value is
			// kept.
			Long.valueOf(val);
		} catch (NumberFormatException e) {
			LogWrapper.w("NumberFormatException in setRdgwId(), aassinging default value of -1 [no gateway].");
			val = (long)-1;
		} catch (Exception e) {
			LogWrapper.e("Unknown exception caught in setRdgwId(), assinging default value of -1 [no gateway].");
			LogWrapper.e("Method error: " + e.getMessage());
			val = (long)-1;
		}
		rdgwId = val;
	}

	@Override
	
	public String getRdgwHost() {
		return this.rdgwHost;
	}

	@Override
	
	public void setRdgwHost(String val) {
		this.rdgwHost = val;
	}

	@Override
	
	public String getRdgwUsername() {
		return this.rdgwUser;
	}

	@Override
	
	public void setRdgwUsername(String val) {
		this.rdgwUser = val;
	}

	@Override
	
	public String getRdgwPassword() {
		return this.rdgwPass;
	}

	@Override
	
	public void setRdgwPassword(String val) {
		this.rdgwPass = val;
	}

	@Override
	
	public String getRdgwDomain() {
		return this.rdgwDomain;
	}

	@Override
	
	public void setRdgwDomain(String val) {
		this.rdgwDomain = val;
	}

	@Override
	
	public boolean isUsingRdpCredentials() {
		// Only a stored flag; nothing in this class copies the RDP user, password or domain into
		// the gateway fields.
		return this.useRdpCredentials;
	}

	@Override
	
	public void enableRdpCredentials(boolean val) {
		this.useRdpCredentials = val;
	}
	
	@Override
	
	public long getRdgwCreationDate() {
		return this.rdgwCreationDate;
	}
	
	@Override
	
	public void setRdgwCreationDate(long val) {
		this.rdgwCreationDate = val;
	}
	
	public int getAudioConnectionQuality() {
		// soundQuality is an Integer that starts null; an unset quality reads as 0, like kbLayout.
		return (soundQuality == null) ? 0 : soundQuality;
	}
	
	public void setAudioConnectionQuality(int quality) {
		this.soundQuality = quality;
	}

	@Override
	public void setWidth(int width) {
		this.width = width;
	}

	@Override
	public int getWidth() {
		return this.width;
	}

	@Override
	public void setHeight(int height) {
		this.height = height;
	}

	@Override
	public int getHeight() {
		return this.height;
	}

    @Override
    public void setSortId(int sortId) {
        // sortId stays null until set; the DAO sets it from the matching sorted_connections row
        // when one exists.
        this.sortId = sortId;
    }

    @Override
    public Integer getSortId() {
        return this.sortId;
    }
}
