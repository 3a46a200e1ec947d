/*
 * Holds license, device and app details alongside a JSONObject that stores them under lowercase
 * keys. The nine-argument constructor fills the fields and builds the object. The text constructor
 * parses an object and fills the fields from it, and toString returns the object's text. Both
 * constructors use the same key names, so the text produced by toString can be fed back into the
 * text constructor. The setters change only the fields, never o.
 */
package com.welletro.pocketcloudfree.json.license;

import org.json.JSONObject;

public class JsonLicense {
	/**
	 * Serialized form: set only by the constructors or setO, and the value toString returns.
	 */
	JSONObject o;
	String license;
	private String product;
	String uid;
	private String email;
	private String make;
	private String model;
	private String os;
	private String androidversion;
	private String appversion;
	
	/**
	 * Constructor for JSON Object
	 * @param license
	 * @param product
	 * @param uid
	 * @param email
	 * @param make
	 * @param model
	 */
	public JsonLicense (String license	, String uid, 		String email, 
						String make	, String model,		String product,
						String os	, String appVersion,String androidVersion) {
		// Arguments arrive as license, uid, email, make, model, product, os, appVersion,
		// androidVersion, and callers must pass them in this order.
		this.appversion = appVersion;
		this.androidversion = androidVersion;
		this.license 		= license;
		this.uid 			= uid;
		this.email 			= email;
		this.make  			= make;
		this.model 			= model;
		this.product 		= product;
		this.os				= os;
		
		o = new JSONObject();
		
		// Each put has its own try, so one failed key does not stop the rest.
		try { o.put("appversion", 		this.appversion); 		} 	catch (Exception e) {}
		try { o.put("androidversion", 	this.androidversion); 	} 	catch (Exception e) {}
		try { o.put("product", 			this.product); 			} 	catch (Exception e) {}
		try { o.put("license", 			this.license); 			}	catch (Exception e) {}
		try { o.put("uid", 				this.uid); 				}	catch (Exception e) {}
		try { o.put("email", 			this.email); 			}	catch (Exception e) {}
		try { o.put("make", 			this.make); 			} 	catch (Exception e) {}
		try { o.put("model", 			this.model); 			}	catch (Exception e) {}
		try { o.put("os", 				this.os); 				}	catch (Exception e) {}
	}
	

	/**
	 * Returns the object built at construction or set by setO, so later setter calls are not
	 * reflected; null if parsing failed in the text constructor.
	 */
	public String toString() {
		return o!=null?o.toString():null;
	}
	
	public String getLicense() {
		return license;
	}
	public void setLicense(String license) {
		this.license = license;
	}
	public JSONObject getO() {
		return o;
	}
	public void setO(JSONObject o) {
		this.o = o;
	}


	public String getUid() {
		return uid;
	}


	public void setUid(String uid) {
		this.uid = uid;
	}
	
	public String getEmail() {
		return email;
	}


	public void setEmail(String email) {
		this.email = email;
	}


	public String getMake() {
		return make;
	}


	public void setMake(String make) {
		this.make = make;
	}


	public String getModel() {
		return model;
	}


	public void setModel(String model) {
		this.model = model;
	}


	public String getProduct() {
		return product;
	}


	public void setProduct(String product) {
		this.product = product;
	}


	public JsonLicense(String json) {
		System.out.println("Json License Constuctiong from json: " + json);
		try {
			o = new JSONObject(json);
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		
		// If parsing failed, o is null, so every read below throws and is swallowed, leaving all
		// fields null; otherwise only the missing keys stay null.
		try {
			this.product 		= o.getString("product");
		} catch (Exception e) {}
		
		try {
			this.license 		= o.getString("license");
		} catch (Exception e) {}
	
		try {
			this.uid     		= o.getString("uid");
		} catch (Exception e) {}
		
		try {
			this.email   		= o.getString("email");
		} catch (Exception e) {}

		try {
			this.make    		= o.getString("make");	
		} catch (Exception e) {}
		
		try {
			this.model   		= o.getString("model");	
		} catch (Exception e) {}
		
		try {
			this.os   				= o.getString("os");	
		} catch (Exception e) {}
		
		try {
			this.appversion   		= o.getString("appversion");	
		} catch (Exception e) {}
		
		try {
			this.androidversion   	= o.getString("androidversion");	
		} catch (Exception e) {}
	}


	public String getOs() {
		return os;
	}


	public void setOs(String os) {
		this.os = os;
	}


	public String getAppversion() {
		return appversion;
	}


	public void setAppversion(String appversion) {
		this.appversion = appversion;
	}


	public String getAndroidversion() {
		return androidversion;
	}


	public void setAndroidversion(String androidversion) {
		this.androidversion = androidversion;
	}
	
	
}
