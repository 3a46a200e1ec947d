package com.welletro.pocketcloudfree.json;

import com.welletro.pocketcloudfree.connection.ConnectionManager;
import com.welletro.pocketcloudfree.helper.IOUtils;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.utils.StringUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of a file-browser or search listing, built either from explicit values or from a JSON
 * object with the keys FL, FT, FA, CI, II, DL, TL, TG, FN, DT and FS.
 */
public class JSONFile {
	
	private String hostID;
	
	/** Used to hold the current pending operation for this file. */	
	public enum PendingOp
	{
		NONE, 
		DELETE, 
		RENAME,
		
	}
    
    public static final int NO_ICON = -1;

    private static final char [] ILLEGAL_CHARACTERS = 
    {'/', '\n', '\r', '\t', '\0', '\f', '`', '?', '*', '\\', '<', '>', '|', '\"', ':' };
	
    public static final int FOR_FILE_BROWSER = 0;
    public static final int FOR_SEARCH = 1;
    
	private int type;
	private int FL;
	private int FT;
	private int FA;
	private int CI;
	private int II;
	private int DL;
	private int TL;
	private String TG;
	private String DT;
	private String FN;
	private Date date;
	private long FS;
	
	/**
	 * This value is stored in II; isNewFolderItem compares against it.
	 */
	public static final int ADD_NEW_FOLDER_COMPANION = -2;
	
	private JSONFileBrowserHeader header;
	
	public PendingOp pendingOp = PendingOp.NONE;
    
    public String renamed = null;
	
	/** used by the windows and android file browser. */
	boolean checked = false;

	public JSONFile(
			int FL,
			int FT,
			int FA,
			int CI,
			int II,
			int DL,
			int TL,
			String TG,
			String FN,
			Date date,
			long FS,
			int en, 
			int bfl, 
			String bf, 
			int st,
			int type,
			String searchFolder,
			String searchTerm,
			String hostID) {
		super();
		this.pendingOp = PendingOp.NONE;
        this.renamed = null;
		this.type = type;
		this.FL = FL;
		this.FT = FT;
		this.FA = FA;
		this.CI = CI;
		this.II = II;
		this.DL = DL;
		this.TL = TL;
		this.TG = TG;
		this.FN = FN;
		this.date = date;
		this.FS = FS;
		this.header = new JSONFileBrowserHeader(en, bfl, bf, st, searchFolder, searchTerm);
		this.hostID = hostID;
		this.checked = false;
	}

	/**
	 * The json constructor, takes a JSONFile header and a JSONObject.
	 * 
	 * @param o
	 *            the JSONobject
	 * @param header
	 *            the header
	 */
	public JSONFile(JSONObject o, JSONFileBrowserHeader header, int type, String hostID) {
		// Each key is read on its own, so a missing or mistyped key leaves only that field at its
		// default (0 or null) and does not fail the whole object.
		this.header = header;
		this.pendingOp = PendingOp.NONE;
        this.type = type;
		this.hostID = hostID;
        this.renamed = null;
		/*
		 * try to populate all of the fields.
		 */
		try {
			FL = o.getInt("FL");
		} catch (JSONException e) {
		}
		try {
			FT = o.getInt("FT");
		} catch (JSONException e) {
		}
		try {
			FA = o.getInt("FA");
		} catch (JSONException e) {
		}
		try {
			CI = o.getInt("CI");
		} catch (JSONException e) {
		}
		try {
			II = o.getInt("II");
		} catch (JSONException e) {
		}
		try {
			DL = o.getInt("DL");
		} catch (JSONException e) {
		}
		try {
			TL = o.getInt("TL");
		} catch (JSONException e) {
		}
		try {
			TG = o.getString("TG");
		} catch (JSONException e) {
		}
		try {
			FN = o.getString("FN");
		} catch (JSONException e) {
		}
		try {
			DT = o.getString("DT");
			if (DT != null)
			{
				// Expects a two-digit month and day, a four-digit year and a 12-hour time with an
				// AM/PM marker. Any parse failure clears both date and DT.
				SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy hh:mm aa");
				date = formatter.parse(DT);
			}
		} catch (Exception e) {
			date = null;
			DT = null;
		}
		try {
			FS = o.getLong("FS");
		} catch (JSONException e) {
			FS = 0;
		}
		this.checked = false;
	}
	
	/**@return {@link #hostID}
	 */
	public String getHostID() {
		return hostID;
	}
	
	public String fullJID()
	{
		// The value "local" marks files on this device; any other host ID is resolved to a JID
		// through ConnectionManager. hostID must not be null.
		return hostID.equals("local")? "local" : ConnectionManager.getInstance().findJID(hostID);
	}
	
	/**
	 * This returns the full path relative to the host computer, using the
	 * separator detected from the base folder or the target path.
	 * 
	 * @return The full path to the file. 
	 */
	public String getFullPath()
	{
		// The separator is detected from the base folder first and falls back to TG only when none
		// was found. If "\" is detected, a base folder "C:\Users" and TG "docs" give
		// "C:\Users\docs".
		String remoteSeperator = "";
		if (getHeader() != null && getHeader().getBf() != null && !getHeader().getBf().equals(""))
		{
			remoteSeperator = IOUtils.detectFileSeperatorType(getHeader().getBf());
		}
		if (getTG() != null && remoteSeperator.equals(""))
		{
			remoteSeperator = IOUtils.detectFileSeperatorType(getTG());
		}
		String remotepath = "";
		// From here on the header must be non-null.
		String remoteroot = getHeader().getBf();
		String remotelastClickedPath = getTG();
		/*
		 * if there is a base folder
		 */
		if (remoteroot != null && !remoteroot.equals("")) {
			remotepath += remoteroot;
			if (!remotepath.endsWith(remoteSeperator)) {
				remotepath += remoteSeperator;
			}
		}
		if (StringUtils.isEmpty(remoteroot) && StringUtils.isEmpty(remotelastClickedPath))
		{
			remotelastClickedPath = remoteSeperator + (remotelastClickedPath == null ? "" : remotelastClickedPath);
		}
		/*
		 * if there is a clicked on folder.
		 */
		if (remotelastClickedPath != null && !remotelastClickedPath.equals("")) {
			remotepath += remotelastClickedPath;
		}
		return remotepath;
	}
	
	/**
	 * replaceAll treats its first argument as a regex, so ?, * and \ are escaped before use. name
	 * must not be null.
	 */
	public String stripInvalidChars(String name) {
        for (char each : ILLEGAL_CHARACTERS) {
            String escaped = "" + each;
            if (escaped.equals("?")) {
                escaped = "\\?";
            } else if (escaped.equals("*")) {
                escaped = "\\*";
            } else if (escaped.equals("\\")) {
                escaped = "\\\\";
            } else if (escaped.equals("|")) {
                escaped = "\\|";
            }
            name = name.replaceAll(escaped, "");
        }
        return name;
	}

	/**
	 * @return the header
	 */
	public JSONFileBrowserHeader getHeader() {
		return header;
	}
	
	 @Override
	public String toString()
	{
		String toPrint;
		//IF this is not the local host
		if (!getHostID().equals("local"))
		{
			toPrint =  "Full path: " + getFullPath() + " FT: " + getFT() + " uri=" + fullJID();
		}
		else {
			toPrint =  "Full path: " + getFullPath() + " FT: " + getFT()  + " uri=local";
		}
		return toPrint;
	}

	/**
	 * @return the FL
	 */
	public int getFL() {
		return FL;
	}

	public void setFL(int fL) {
		FL = fL;
	}

	/**
	 * @return the FT
	 */
	public int getFT() {
		return FT;
	}
	public boolean isFolder()
	{
		return FT == 3;
	}
	
	public boolean isRawFile()
	{
		return FT == 2;
	}
	
	public boolean hasMoreData()
	{
		return FT == 1;
	}
	public void setFT(int fT) {
		FT = fT;
	}

	/**
	 * @return the FA
	 */
	public int getFA() {
		return FA;
	}

	public void setFA(int fA) {
		FA = fA;
	}

	/**
	 * @return the CI
	 */
	public int getCI() {
		return CI;
	}

	public void setCI(int cI) {
		CI = cI;
	}

	/**
	 * @return the II
	 */
	public int getII() {
		return II;
	}

	public void setII(int iI) {
		II = iI;
	}

	/**
	 * @return the DL
	 */
	public int getDL() {
		return DL;
	}

	public void setDL(int dL) {
		DL = dL;
	}

	/**
	 * @return the TL
	 */
	public int getTL() {
		return TL;
	}

	public void setTL(int tL) {
		TL = tL;
	}

	/**
	 * @return the TG
	 */
	public String getTG() {
		return TG;
	}

	public void setTG(String tG) {
		TG = tG;
	}

	/**
	 * @return the DT
	 */
	public String getDT() {
		return DT;
	}

	public void setDT(String dT) {
		DT = dT;
	}

	/**
	 * @return the FN
	 */
	public String getFN() {
		return FN;
	}

	public void setFN(String fN) {
		FN = fN;
	}

	/**
	 * @return the fS
	 */
	public long getFS() {
		return FS;
	}

	public void setFS(long fS) {
		FS = fS;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
    /**
     * @return the type
     */
    public int getType() {
        return type;
    }
    /**
     * @param type the type to set
     */
    public void setType(int type) {
        this.type = type;
    }

    public PendingOp getPendingOp()
    {
    	return pendingOp;
    }

    public void setPendingOp(PendingOp pendingOp)
    {
    	this.pendingOp = pendingOp;
    }

    public String getRenamed()
    {
    	return renamed;
    }

    public void setRenamed(String renamed)
    {
    	this.renamed = renamed;
    }
	/**
	 * A file counts as root only when it has a header and the header's base folder is empty.
	 */
	public boolean isRootFolder() {
		return getHeader() != null && StringUtils.isEmpty(getHeader().getBf());
	}

	/**
	 * For a folder, the parent is taken with java.io.File, which splits on this device's
	 * separator. For anything else, the full path itself is returned.
	 */
	public String getParentPath() 
	{
		String parent = null;
		if (isFolder())
		{
			File file = new File(getFullPath());
			LogWrapper.w("The file path: " + file.getAbsolutePath());
			LogWrapper.w("The parent   : " + file.getParent());
			parent = file.getParent();
		}
		else {
			parent = getFullPath();
		}
		return parent;
	}

	public boolean isNewFolderItem() 
	{
		return II == ADD_NEW_FOLDER_COMPANION;
	}
	
	/**
	 * This checks to see if we have a valid icon index.
	 * @return True if the file has a valid icon.
	 */
	public boolean hasIcon()
	{
		// Zero, NO_ICON (-1) and ADD_NEW_FOLDER_COMPANION (-2) all count as no icon.
		return II > 0;
	}
}
