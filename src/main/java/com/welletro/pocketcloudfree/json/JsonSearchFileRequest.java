/*
 * Builds a file search request: a folder to search, the search text and a numeric file type, plus
 * the character lengths of folder and text, sent under keys matching the field names.
 */
package com.welletro.pocketcloudfree.json;

import org.json.JSONObject;

public class JsonSearchFileRequest {

	private int nFolderLen;
	private int nSearchStrLen;
	private String FolderName;
	private String SearchString;
	private int    nFileType;

public int getnFileType() {
		return nFileType;
	}

	public void setnFileType(int nFileType) {
		this.nFileType = nFileType;
	}

	public int getnFolderLen() {
		return nFolderLen;
	}

	public void setnFolderLen(int nFolderLen) {
		this.nFolderLen = nFolderLen;
	}

	public int getnSearchStrLen() {
		return nSearchStrLen;
	}

	public void setnSearchStrLen(int nSearchStrLen) {
		this.nSearchStrLen = nSearchStrLen;
	}

	public String getFolderName() {
		return FolderName;
	}

	public void setFolderName(String folderName) {
		FolderName = folderName;
	}

	public String getSearchString() {
		return SearchString;
	}

	public void setSearchString(String searchString) {
		SearchString = searchString;
	}

public JsonSearchFileRequest(String folderName, String searchString, int nFileType)
{
    // Lengths are taken once here from String.length, so "Docs" gives 4; the setters do not update
    // them, so a new folder name or search text needs its matching length setter too. A null
    // folder or search text throws here.
    this.nFolderLen = folderName.length();
    this.nSearchStrLen = searchString.length();
    this.FolderName = folderName;
    this.SearchString = searchString;
    this.nFileType = nFileType;
}

public JSONObject toJsonObject()
{
	JSONObject o = new JSONObject();
	
	try
	{
		o.put("nFolderLen", nFolderLen);
		o.put("nSearchStrLen", nSearchStrLen);
		o.put("SearchString", SearchString);
		o.put("FolderName", FolderName);
		o.put("nFileType", nFileType);
	}
	catch(Exception e)
	{
	    // Any failed put makes toJsonObject, and likewise toJsonString, return null.
	    o=null;
	}
	return o;			
}

public String toJsonString()
{
	JSONObject o = new JSONObject();
	String s = null;
	
	try
	{
		o.put("nFolderLen", nFolderLen);
		o.put("nSearchStrLen", nSearchStrLen);
		o.put("SearchString", SearchString);
		o.put("FolderName", FolderName);
		o.put("nFileType", nFileType);
	}
	catch(Exception e)
	{
	    return s;
	}
	s = o.toString();
	return s;
}
}
