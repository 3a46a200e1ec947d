package com.welletro.pocketcloudfree.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Header of a file-browser reply: ST and TE are the start and end sequence values, BF is the base
 * folder with length BFL, and IN holds the search information.
 */
public class JSONFileBrowserHeader {
    
    private int st;
    private int te;
    private int bfl;
    
    private String bf;
    
    private JsonSearchNi in;

    /**
     * @return the st
     */
    public int getSt() {
        return st;
    }

    /**
     * @param st the st to set
     */
    public void setSt(int st) {
        this.st = st;
    }

    /**
     * @return the en
     */
    public int getEn() {
        // The en accessors read and write the field te, which holds the TE value.
        return te;
    }

    /**
     * @param en the en to set
     */
    public void setEn(int en) {
        this.te = en;
    }

    /**
     * @return the bfl
     */
    public int getBfl() {
        return bfl;
    }

    /**
     * @param bfl
     *            the bfl to set
     */
    public void setBfl(int bfl) {
        this.bfl = bfl;
    }

    /**
     * @return the bf
     */
    public String getBf() {
        return bf;
    }

    /**
     * @param bf
     *            the bf to set
     */
    public void setBf(String bf) {
        this.bf = bf;
    }

    @Override
    public String toString() {
        return "ST: " + st + " TE: " + te + " BFL: " + bfl + " BF: " + bf + " IN:" + in;
    }
    
    /**
     * A constructor for a file browser header.
     * 
     * @param te The end packet sequence value.
     * @param bfl The length of the bf var.
     * @param bf The base result folder.
     * @param st The start packet sequence value.
     * @param searchFolder The folder searched in.
     * @param searchTerm The term searched for.
     */
    public JSONFileBrowserHeader(int te, int bfl, String bf, int st, String searchFolder, String searchTerm) {
        super();
        this.te = te;
        this.bfl = bfl;
        this.bf = bf;
        this.st = st;
        this.in = new JsonSearchNi(searchFolder, searchTerm);
    }
    

    /**
     * A constructor for a file browser header read from json.
     * 
     * @param header
     *            The json header holding ST, IN, TE, BFL and BF.
     */
    public JSONFileBrowserHeader(JSONObject header) {
        // A missing ST leaves st at 0 and a missing IN leaves in null. TE and BFL default to 0,
        // and BF defaults to "".
        try {
            this.st = header.getInt("ST");
        } catch (JSONException e) {
        }
        try {
            // IN carries a nested JSON object encoded as a string, so it is parsed a second time;
            // an empty string gives null.
            String tempni = header.getString("IN");
            if (tempni != null && !tempni.equals(""))
                this.in = new JsonSearchNi(new JSONObject(tempni));
            else
                this.in = null;
        } catch (JSONException e) {
        }

        try {
            this.te = header.getInt("TE");
        } catch (JSONException e) {
            this.te = 0;
        }
        try {
            this.bfl = header.getInt("BFL");
        } catch (JSONException e) {
            this.bfl = 0;
        }
        try {
            this.bf = header.getString("BF");
            // Collapse doubled slashes in the base folder.
            bf = bf.replace("//", "/");
        } catch (JSONException e) {
            this.bf = "";
        }
    }


    /**
     * @return the in
     */
    public JsonSearchNi getIn() {
        return in;
    }


    /**
     * @param in the in to set
     */
    public void setIn(JsonSearchNi in) {
        this.in = in;
    }
}
