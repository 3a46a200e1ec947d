/*
 * Downloads a URL's body line by line and rebuilds each colon-separated line with its first field
 * lower-cased, returning the joined text together with the response's content type. Lines with
 * fewer than three fields are logged and dropped. Any other failure, such as a malformed URL, a
 * connection error or an unknown charset, is logged and yields null. The stream is closed in the
 * finally block on both paths.
 */
package com.welletro.pocketcloudfree.helper;

import android.util.Pair;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class UrlHelper {
	/**
     * <P>
     * Get Content from URL
     * 
     * @param urlstring
     *            URL
     * @param Encoding
     *            charset, or null for the default
     * @return Pair of content and MIME type, or null on error
     */
    public static Pair<String, String> read(String urlstring, String Encoding) {

        InputStream is = null;
        String name = "";
        String mimetype="";

        try {

            URL url = new URL(urlstring);
            URLConnection uc = url.openConnection();

            mimetype = uc.getContentType();
            is = uc.getInputStream();
            DataInputStream dis = new DataInputStream(is);
            BufferedReader br;
            if (Encoding == null)
                br = new BufferedReader(new InputStreamReader(dis));
            else
                br = new BufferedReader(new InputStreamReader(dis, Encoding));
            String tokens[];
            String  rfparam="";
            while (true) {
            	String line = br.readLine();
            	if (line == null) {
            		break;
            	}
            	// split drops trailing empty fields, so "a:b:" yields two tokens and is rejected
            	// when tokens[2] is read.
            	tokens = line.split(":");
            	rfparam = line;
            	// The index exception for short lines is caught per line, so one bad line does not
            	// abort the download. Example: "Screen Mode Id:i:2" becomes "screen mode id:i:2".
            	try {
            		// lower-case the key, keep the rest of the line as is
            		rfparam = tokens[0].toLowerCase() + ":" + tokens[1] + ":" + tokens[2];
            		// Rejoins fields past the third with colons, so values that contain colons
            		// survive intact.
            		if (tokens.length > 3) {
            			int index = 3;
            			while (index < tokens.length) {
            				rfparam = rfparam + ":" + tokens[index];
            				index ++;
            			}
            		}                   
            		name = name + rfparam + "\n";
            	}
            	catch (Exception ex){
            		LogWrapper.e("Rdp File Error on line: " + rfparam);
            	}
            }
            // Each kept line ends with a newline; an empty body gives an empty string, not null.
            return new Pair<String,String>(name, mimetype);

        }
        catch (Exception ex) {
            LogWrapper.e("Malformed exception error occured: " + ex.getMessage());
            LogWrapper.exception(ex);
        }
        finally {
            try {
                if (is != null)
                    is.close();
            } catch (Exception ioe) {
                LogWrapper.e("Oops- an IOException happened ioe.");
            }
        }
        LogWrapper.e("UrlHelper returns null.");
        return null;

    }
}
