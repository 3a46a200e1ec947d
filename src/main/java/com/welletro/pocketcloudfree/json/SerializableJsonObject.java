package com.welletro.pocketcloudfree.json;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets JsonFileInfo keep its parsed object in a Serializable field. JSONObject itself is not
 * serializable, so the keys and values travel as the object's JSON text.
 */
public class SerializableJsonObject extends JSONObject implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public SerializableJsonObject(){
		super();
	}
	
	public SerializableJsonObject(String json) throws JSONException{
		super(json);		
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeObject(toString());
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		try {
			JSONObject o = new JSONObject((String) in.readObject());
			for (Iterator<String> keys = o.keys(); keys.hasNext();) {
				String key = keys.next();
				put(key, o.get(key));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}
}
