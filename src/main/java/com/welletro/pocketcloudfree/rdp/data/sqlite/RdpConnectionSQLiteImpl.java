/*
 * Holds one saved remote-desktop connection as a plain record behind the RdpConnection interface,
 * with public fields and getters and setters that mostly pass values straight through. The integer
 * option setters for NLA, file redirection, keyboard layout, audio quality and console coerce
 * their input, so a null argument is stored as 0 and logged instead of throwing. Resolution is
 * kept both as a Rect and as separate width and height fields, and setResolution keeps the two in
 * step. Gateway (rdgw) settings sit alongside the host settings, and toString masks both
 * passwords.
 */
package com.welletro.pocketcloudfree.rdp.data.sqlite;

import android.graphics.Rect;

import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.rdp.RdpConnection;

public class RdpConnectionSQLiteImpl implements RdpConnection {
	public long id;
    public String address;
    /**
     * Stays in step with width and height only when written through setResolution; the width and
     * height setters leave this Rect unchanged.
     */
    public Rect resolution;
    public Integer width;
    public Integer height;
    public String port;
    public String username;
    public String password;
    public String macAddress;
    public String label;
    public Integer console;
    public long creationDate;
    public Integer sortId;
    public Integer nla;
    public Integer frd;
    public Integer kbLayout;
    public Integer soundQuality;
    public String domain;

    // rdgw
    public Long rdgwId;
    public boolean useRdpCredentials;
    public String rdgwUser;
    public String rdgwPass;
    public String rdgwDomain;
    /**
     * Boxed, so it stays null until set; getRdgwCreationDate unboxes it and therefore needs a
     * value first.
     */
    public Long rdgwCreationDate;
    public String rdgwHost;

	@Override
	public String toString(){

		String retval = "id: " + this.id;
		retval += ", label:  " + this.label;
		retval += ", macaddress: " + this.macAddress;
		retval += ", creationDate: " + this.creationDate ;
		retval += ", host: " + this.address ;
		retval += ", port: " + this.port;
		retval += ", username: " + this.username;
		// Passwords appear only as null or four asterisks, so the string can be logged without
		// exposing the secret.
		retval += ", password: " + (this.password == null ? "null" : "****");
		retval += ", domain: " + this.domain;
		retval += ", enableFileRedirection: " + this.frd;
		retval += ", enableConsole: " + this.console;
		retval += ", enableNla: " + this.nla;
		retval += ", rdgwId: " + this.rdgwId;
		retval += ", rdgwHost: " + this.rdgwHost;
		retval += ", rdgwDomain : " + this.rdgwDomain;
		retval += ", rdgwUsername : " + this.rdgwUser;
		retval += ", rdgwPassword : " + (this.rdgwPass == null ? "null" : "****");
		retval += ", rdgwDomain: " + this.rdgwDomain;
		retval += ", useRdpCredentials: " + this.useRdpCredentials;
		retval += ", rdgwCreationDate: " + this.rdgwCreationDate;
		retval += ", width: " + this.width;
		retval += ", height: " + this.height;
		retval += ",sortId: " + this.sortId;
		
		return "{" + retval + "}";
	}

	@Override
    public String getRdgwHost() {
        return rdgwHost;
    }

    @Override
    public void setRdgwHost(String val) {
        rdgwHost = val;
    }

    @Override
    public Integer getNla() {
        return nla;
    }


    @Override
    public void setNla(Integer val) {

        // Integer.valueOf here receives the unboxed argument, so a null val throws
        // NullPointerException during unboxing. That exception lands in the general catch, an
        // error is logged, and 0 is stored. Any non-null value is stored unchanged, so 1 stays 1.
        int value = 0;
        try {
            value = Integer.valueOf(val).intValue();
        } catch (NumberFormatException e) {
            LogWrapper.w("NumberFormatException in setNla(), aassinging default value of 0 [disabled].");
            value = 0;
        } catch (Exception e) {
            LogWrapper.e("Unknown exception caught in setNla(), assinging default value of 0 [disabled].");
            LogWrapper.e("Method error: " + e.getMessage());
            value = 0;
        }
        nla = value;
    }

    @Override
    public int getFileRedirection() {
        // Unboxes frd into the primitive return type, so a value must have been set first.
        return frd;
    }

    @Override
    public void setFileRedirection(Integer fileRedirection) {

        // Same coercion as setNla: a null argument is stored as 0 after an error is logged, and
        // any other value passes through unchanged.
        int value = 0;
        try {
            value = Integer.valueOf(fileRedirection).intValue();
        } catch (NumberFormatException e) {
            LogWrapper.w("NumberFormatException in setNla(), aassinging default value of 0 [disabled].");
            value = 0;
        } catch (Exception e) {
            LogWrapper.e("Unknown exception caught in setNla(), assinging default value of 0 [disabled].");
            LogWrapper.e("Method error: " + e.getMessage());
            value = 0;
        }
        this.frd = value;
    }

    @Override
    public Integer getKbLayout() {
        return kbLayout;
    }

    @Override
    public void setKbLayout(Integer val) {

        // A null argument is stored as 0, which the log messages describe as the English layout.
        int value = 0;
        try {
            value = Integer.valueOf(val).intValue();
        } catch (NumberFormatException caught) {
            LogWrapper.w("NumberFormatException in setKbLayout(), aassinging default value of 0 [english].");
            value = 0;
        } catch (Exception e) {
            LogWrapper.e("Unknown exception caught in setKbLayout(), assinging default value of 0 [english].");
            LogWrapper.e("Method error: " + e.getMessage());
            value = 0;
        }
        kbLayout = value;
    }

    @Override
    public String getDomain() {
        return domain;
    }

    @Override
    public void setDomain(String val) {
        domain = val;
    }


    public Integer getAudioConnectionQuality() {
        return soundQuality;
    }


    public void setAudioConnectionQuality(Integer val) {
        // A null argument falls into the general catch and is stored as 0, which the log messages
        // describe as off.
        int value = 0;
        try {
               value = Integer.valueOf(val).intValue();
        } catch (NumberFormatException caught) {
            LogWrapper.w("NumberFormatException in setAudioConnectionQuality(), aassinging default value of 0 [off].");
               value = 0;
        } catch (Exception e) {
            LogWrapper.e("Unknown exception caught in setAudioConnectionQuality(), assinging default value of 0 [off].");
            LogWrapper.e("Method error: " + e.getMessage());
            value = 0;
        }
        soundQuality = value;
    }


	@Override
	public long getId() {
		return id;
	}
	

	@Override
	public void setId(long val) {
		this.id = val;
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
    public String getMACAddress() {
        return macAddress;
    }

    @Override
    public void setMACAddress(String val) {
        this.macAddress = val;
    }

	@Override
	public String getPort() {
		return port;
	}
	
	@Override
	public void setPort(String val) {
		this.port = val;

	}
	

	@Override
	public String getUser() {
		return username;
	}


	@Override
	public void setUser(String user) {
		this.username = user;
	}
	

	@Override
	public String getPassword() {
		return password;
	}
	

	@Override
	public void setPassword(String val) {
		password = val;
	}
	

	@Override
	public Rect getResolution() {
		// Creates an empty Rect on first read. Going through setResolution also sets width and
		// height to 0, so getWidth and getHeight can unbox afterwards.
		if(resolution == null)
			setResolution(new Rect());
		return resolution;
	}
	

	@Override
	public void setResolution(Rect val) {
		resolution = val;
        // Rect.width() returns an int, so this binds to the setWidth(int) overload. For a Rect
        // with left 0, top 0, right 1024 and bottom 768, width becomes 1024 and height 768. val
        // must not be null, because these calls dereference it.
        setWidth(val.width());
        setHeight(val.height());
	}

    /**
     * Boxed overload for callers holding an Integer; like the int overload, it leaves resolution
     * untouched.
     */
    public void setWidth(Integer w) {
        width = w;
    }


    @Override
    public int getWidth() {
        // Unboxes width, so it must have been set first, either directly or through setResolution
        // or getResolution.
        return width;
    }

    public void setHeight(Integer h) {
        height = h;
    }

    @Override
    public int getHeight() {
        return height;
    }
	

	@Override
	public String getName() {
		return label;
	}
	

	@Override
	public void setName(String name) {
		label = name;
		
	}
	

	@Override
	public Integer getConsole() {
		return console;
	}
	

	@Override
	public void setConsole(Integer val) {
        // Same coercion as the other option setters: a null argument is stored as 0, described in
        // the log as off, and other values are kept as given.
        int myVal = 0;
        try {
            myVal = Integer.valueOf(val).intValue();
        } catch (NumberFormatException caught) {
            LogWrapper.w("NumberFormatException in setConsole(), aassinging default value of 0 [off].");
            myVal = 0;
        } catch (Exception e) {
            LogWrapper.e("Unknown exception caught in setConsole(), assinging default value of 0 [off].");
            LogWrapper.e("Method error: " + e.getMessage());
            myVal = 0;
        }
        this.console = myVal;
	}
	

	@Override
	public long getCreationDate() {
		return creationDate;
	}
	
	@Override
	public void setCreationDate(long val) {
		creationDate = val;
	}
	

	@Override
	public boolean isAutomatic() {
		// Fixed at false for every instance, consistent with getStatus always returning manual.
		return false;
	}
	

	@Override
	public String getStatus() {
		return "manual";
	}
	

	/**
	 * Ignores its argument, so getStatus keeps returning manual.
	 */
	@Override
	public void setStatus(String val) {
		
	}


    @Override
    public String getRdgwUsername() {
        return rdgwUser;
    }

    @Override
    public void setRdgwUsername(String val) {
        rdgwUser = val;

    }

    @Override
    public String getRdgwPassword() {
        return rdgwPass;
    }

    @Override
    public void setRdgwPassword(String val) {
        rdgwPass = val;

    }


    @Override
    public String getRdgwDomain() {
        return rdgwDomain;
    }


    @Override
    public void setRdgwDomain(String val) {
        rdgwDomain = val;

    }

    @Override
    public void enableRdpCredentials(boolean val) {
        // Stores the flag that isUsingRdpCredentials returns; nothing else in this class reads it.
        useRdpCredentials = val;

    }

    @Override
    public boolean isUsingRdpCredentials() {
        return useRdpCredentials;
    }

    @Override
    public Long getRdgwId() {
        return rdgwId;
    }

    @Override
    public void setRdgwId(Long val) {
        rdgwId = val;
    }


    @Override
    public void setRdgwCreationDate(long val) {
        rdgwCreationDate = val;
    }


    @Override
    public long getRdgwCreationDate() {
        // Unboxes the Long field, so setRdgwCreationDate or a direct field write must come first.
        return rdgwCreationDate;
    }

    @Override
    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public void setSortId(int id) {
        // The int is boxed into sortId, so getSortId returns null until this method or a direct
        // field write sets it.
        this.sortId = id;
    }

    @Override
    public Integer getSortId() {
        return sortId;
    }
}
