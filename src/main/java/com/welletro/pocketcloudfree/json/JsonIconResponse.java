/*
 * Decodes an icon reply: Base64 text whose bytes hold a four-byte index, a four-byte length and
 * then that many bytes of encoded image for BitmapFactory.
 */
package com.welletro.pocketcloudfree.json;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.welletro.pocketcloudfree.helper.LogWrapper;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;

public class JsonIconResponse
{
	JSONObject result;
	private Bitmap icon;
	private int iconSize;
	private int iconIndex;
	
	public Bitmap getIcon() {
		return icon;
	}

	public void setIcon(Bitmap icon) {
		this.icon = icon;
	}

	public int getIconSize() {
		return iconSize;
	}

	public void setIconSize(int iconSize) {
		this.iconSize = iconSize;
	}

	public int getIconIndex() {
		return iconIndex;
	}

	public void setIconIndex(int iconIndex) {
		this.iconIndex = iconIndex;
	}


	public  JsonIconResponse(String Data)
	{
		try
		{
			byte[] iconContent = Base64.decodeBase64(Data.getBytes());
			// The image starts at offset 8; any failure is logged and leaves the later fields at
			// their defaults, with icon null.
			iconIndex = byteArrayToInt (iconContent,0,4,true);
			iconSize = byteArrayToInt (iconContent,4,8,true);
			icon = BitmapFactory.decodeByteArray(iconContent, 8, iconSize);
		}
		catch(Exception e)
		{
			LogWrapper.e("Error converting string and getting an icon");
		}
	}
	
	private static final int byteArrayToInt (byte [] array, int start,int finish,boolean firstByteMostSignificant)
    {

            int value = 0;

            if (firstByteMostSignificant)
            {
                    for (int i = start; i < finish; i++)
                    {
                            // Byte i is shifted by i*8, and Java keeps only the low five bits of
                            // an int shift, so bytes 4..7 shift by 0, 8, 16, 24 just like bytes
                            // 0..3; the first byte ends up least significant, e.g. 10 01 00 00
                            // gives 272.
                            value += (array[i] & 0x000000ff) << (i * 8);
                    }
            }
            else
            {
                    for (int i = start; i < finish; i++)
                    {
                            value <<= 8;
                            value += (array[i] & 0x000000ff);
                    }
            }

            return value;
    }
}
