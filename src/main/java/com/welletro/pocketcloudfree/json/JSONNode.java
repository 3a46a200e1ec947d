/*
 * Serializes a node by reflection into a JSON object string, turning each public instance field
 * into a quoted label and a value. Subclasses supply the parsing direction through fromJSONString.
 */
package com.welletro.pocketcloudfree.json;

import com.welletro.pocketcloudfree.helper.LogWrapper;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public abstract class JSONNode {

	private static final String COLON = ":";

	private static final String QUOTE = "\"";

	public abstract void fromJSONString(String sjson);

	@Override
	public String toString() {

		// Stores the entire JSON Node output.
		String json = "";
		// Go through each field of the node.

		Field[] fields = this.getClass().getFields();
		// Counts the fields written so far, so a comma goes before every field except the first.
		int c = 0;
		for (Field field : fields) {
			// Constants and other static fields are not part of the node's data.
			if (Modifier.isStatic(field.getModifiers())) {
				continue;
			}

			// Separate this field from the previous one.
			if (c > 0) {
				json += ",";
			}
			c++;

			// Write the label.
			json += QUOTE + field.getName() + QUOTE + COLON;

			// A node inside a node? :D
			if (JSONNode.class.isAssignableFrom(field.getType())) {
				try {
					// Nested nodes recurse; a null child throws here and is written as "{}".
					json += ((JSONNode) field.get(this)).toString();
				} catch (Exception e) {
					LogWrapper.exception(e);
					json += "{}";
				}
			} else {
		 
				Class<?> clz = field.getType();

				if (clz.isPrimitive()) {

					try {
						if (clz.equals(int.class)) {
							json += field.getInt(this);
						} else if (clz.equals(long.class)) {
							json += field.getLong(this);
						} else if (clz.equals(boolean.class)) {
							json += field.getBoolean(this);
						} else if (clz.equals(double.class)) {
							json += field.getDouble(this);
						} else if (clz.equals(float.class)) {
							json += field.getFloat(this);
						} else if (clz.equals(short.class)) {
							json += field.getShort(this);
						} else {
							// char and byte fields reach this branch and are written as null.
							json += "null";
						}
					} catch (Exception e) {
						LogWrapper.exception(e);
						json += "null";
					}
				} else if (clz.equals(String.class)) {
					try {
						// String.valueOf turns a null field into the text "null", which is then
						// quoted.
						json += JSONObject.quote(String.valueOf(field.get(this)));
					} catch (Exception e) {
						json += "null";
					}
				} else {
					LogWrapper.e("Unsupported field type in JSONNode");
					json += "null";
				}
 

			}
		}

		return "{" + json + "}";
	}

}
