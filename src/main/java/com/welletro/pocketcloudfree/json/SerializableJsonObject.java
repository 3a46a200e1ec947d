package com.welletro.pocketcloudfree.json;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets JsonFileInfo keep its parsed object in a Serializable field.
 */
public class SerializableJsonObject extends JSONObject implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public SerializableJsonObject(){
		super();
	}
	
	public SerializableJsonObject(String json) throws JSONException{
		super(json);		
	}
}
