/*
 * Holds one shared file's attributes, parsed from a JSON object string into a map from key to
 * value. The constructor walks the Fields enum, which pairs each JSON key with its expected type.
 * It stores only keys present in the JSON, using the getter that matches each type, so getters for
 * absent keys return null. A malformed string, or a value that cannot be read as its field's type,
 * is logged and ends parsing, which keeps only the fields stored before the failure. Getters cast
 * entries back to their types, and a separate in-memory flag marks a file to stop sharing.
 */
package com.welletro.pocketcloudfree.cloud;

import com.welletro.pocketcloudfree.helper.IOUtils;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.utils.StringUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/** A file data structure that represents selected Android device files. Should be parsed from a JSON file (string). */
public class SharedFile
{
	/**
	 * Not parsed from JSON; only flagForDeletion sets it, and the flag is never cleared.
	 */
	private boolean stopSharing = false;
	
	/** Indicates a file is ready to be downloaded.  A code of 0 in a json string is the signal. */
	private final int FILE_READY = 0;

	private enum Type
	{BOOLEAN, INTEGER, STRING}

	
	/**
	 * Keyed by the JSON key strings from Fields; each value is a Boolean, Integer or String,
	 * according to its field's Type.
	 */
	private HashMap<String, Object> file = new HashMap<String, Object>();
	
	/** This is the JSON structure (key = value) for a file object,
	 * with the type of each value used to aid in parsing.
	 */
	private enum Fields {

		companionKey(Type.STRING, "companionKey"),
		path(Type.STRING, "path"),
		fileDate(Type.STRING, "fileDate"),
		fileSize(Type.INTEGER, "fileSize"),
		fileType(Type.INTEGER, "fileType"),
		iconIndex(Type.INTEGER, "iconIndex"),
		publicFile(Type.BOOLEAN, "publicFile"),
		cloud(Type.BOOLEAN, "cloud"),
		contentType(Type.STRING, "contentType"),
		url(Type.STRING, "url"),
		fileState(Type.INTEGER, "fileState");

		Type type;
		String key;

		Fields(Type t, String k)
		{
			type = t;
			key = k;
		}


		/**
		 * For example, fileSize renders as { "key":fileSize, "type":INTEGER}.
		 */
		@Override
		public String toString()
		{
			return
				"{ \"key\":" + key +
				", \"type\":" + SharedFile.getType(type) +
				"}";
		}
	}


	private static String getType(Type type)
	{
		String str;
		switch (type) {
			case BOOLEAN:
				str = "BOOLEAN";
				break;
			case INTEGER:
				str = "INTEGER";
				break;
			case STRING:
				str = "STRING";
				break;
			default:
				str = "Unknown type";
		}
		return str;
	}


	public SharedFile(String jsonString)
	{
		try {
			// A string that is not a JSON object throws here and is caught below, which leaves the
			// map empty.
			JSONObject obj = new JSONObject(jsonString);

			// For each field, check that the related key:value is valid.
			for (Fields f : Fields.values()) {
				String k = f.key; // intermediate variable to aid readability
				if(obj.has(k)) {
					switch (f.type) {
						case BOOLEAN:
							file.put(k, obj.getBoolean(k));
							break;
						case INTEGER:
							// A value that cannot be read as the field's type throws, which ends
							// the loop, so later fields stay unset.
							file.put(k, obj.getInt(k));
							break;
						case STRING:
							if (obj.has(k)) {
								file.put(k, obj.getString(k));
							}

							break;
						default:
							LogWrapper.e("Not type defined for key " + k);
					}
				}
			}
		} catch (JSONException e) {
			LogWrapper.e("Malformed file structure: " + jsonString, e);
		}
	}
	
	
	@Override
	public String toString()
	{
		// Missing fields print as null, for example "fileDate: null".
		StringBuilder builder = new StringBuilder();
		builder.append("{ ");
		for (Fields f : Fields.values()) {
			builder.append(f.key).append(": ");
			switch (f.type) {
				case BOOLEAN: {
					builder.append(((Boolean)file.get(f.key)));
					break;
				}
				case INTEGER:{
					builder.append(((Integer)file.get(f.key)));
					break;
				}
				case STRING: {
					builder.append(((String)file.get(f.key)));
					break;
				}
			}
			builder.append(", ");
		}

		String out = builder.toString();
		// The last comma is always the trailing ", " appended after the final field, so cutting
		// there removes only that separator.
		return out.substring(0, out.lastIndexOf(",")) + " }";
	}

	/**
	 * Takes the last path segment, so "/sdcard/docs/a.txt" gives "a.txt". The path must be
	 * present, because a null path makes the File constructor throw.
	 */
	public String getFileName() {
		String path = ((String)file.get(Fields.path.key));
		String fileName = new File(path).getName();
		
		if (fileName.contains(":")) {
			fileName = IOUtils.filename(fileName);
		}
		
		return fileName;
	}
	
	public Integer getFileSize() {return ((Integer)file.get(Fields.fileSize.key));}
	
	public void setFileSize(Integer value) {file.put(Fields.fileSize.key, value);}
	
	/**
	 * When the stored date is empty, this returns today's date in medium format without storing
	 * it.
	 */
	public String getFileDate() {
		String date = ((String)file.get(Fields.fileDate.key));
		if (StringUtils.isEmpty(date)) {
			try {
				DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
				date = df.format(new Date());
			} catch (IllegalArgumentException e) { // thrown when DateFormat style is out of bounds
				LogWrapper.e("DateFormat exception!" , e);
			}
		}
		return date;
	}
	
	public void setFileDate(String value) {file.put(Fields.fileDate.key, value);}

	public String getPath() {return ((String)file.get(Fields.path.key));}

	/**
	 * Encodes the whole path, so "a b/c" becomes "a+b%2Fc". If encoding fails, the raw path is
	 * returned.
	 */
	public String getUriEncodedPath() {
		String path = getPath();
		try {
			path = URLEncoder.encode(path, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			LogWrapper.e("Unable to encode UTF-8 url.", e);
		}

		return path;
	}

	public String getUrl() {return ((String)file.get(Fields.url.key));}

	/**
	 * Returns null when the JSON had no publicFile key; the same holds for the other boxed
	 * getters.
	 */
	public Boolean isPublicFile() {return ((Boolean)file.get(Fields.publicFile.key));}
	
	public Boolean isCloudCopy() {return ((Boolean)file.get(Fields.cloud.key));}
	
	public Integer getIconIndex() {return ((Integer)file.get(Fields.iconIndex.key));}

	public String getCompanionKey()	{return ((String)file.get(Fields.companionKey.key));}

	public void flagForDeletion() {stopSharing = true;}
	
	public boolean isFlaggedForDeletion() {return stopSharing;}
	
	/** @return true if this file is ready for download. */
	public boolean isReady() {
		// fileState is unboxed for the comparison with 0, so the JSON must have included it.
		return ((Integer)file.get(Fields.fileState.key)) == FILE_READY;
	}
}
