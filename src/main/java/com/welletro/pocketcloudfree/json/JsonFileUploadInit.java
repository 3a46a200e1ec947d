/*
 * Describes an upload before its chunks are sent: file name, destination, transfer id, total size,
 * chunk count, chunk size and an MD5 hash string. toJsonString emits all seven under their own
 * keys, and toString gives a readable line for logs.
 */
package com.welletro.pocketcloudfree.json;

import com.welletro.pocketcloudfree.helper.LogWrapper;

import org.json.JSONObject;

public class JsonFileUploadInit
{
    String filename;
    String destination;
    int transId;
    /**
     * Size is a long so file sizes beyond the int range fit, while chunks and chunkSize stay int.
     */
    long size;
    int chunks;
    int  chunkSize;
    String md5Hash;
    
    /**
     * The caller supplies chunks and chunkSize separately; this class does not derive one from the
     * other or from size.
     */
    public JsonFileUploadInit(String filename, String destination, int transId, long size, int chunks, int chunkSize, String md5Hash)
    {
        this.filename = filename;
        this.destination = destination;
        this.transId = transId;
        this.size  = size;
        this.chunks = chunks;
        this.chunkSize = chunkSize;
        this.md5Hash = md5Hash;
    }
    
    @Override
    public String toString()
    {
        return "filename: "+filename+" desitnation: "+destination+" transId:"+transId+" size: "+size+" chunks: "+chunks+" chunkSize: "+chunkSize+" md5Hash: "+md5Hash;
    }
    
	public String toJsonString()
	{
		JSONObject o = new JSONObject();
		// Each key is put in its own try, so a failure is logged and the remaining keys are still
		// written; the string is returned even if some keys are missing.
		try
		{
			o.put("filename",filename);
		}
		catch(Exception e)
		{
		    LogWrapper.exception(e);
		}
		
		try{
			o.put("destination",destination);
		}catch(Exception e){
			 LogWrapper.exception(e);
		}
		
		try{
			o.put("transId",transId);
		}catch(Exception e){
			 LogWrapper.exception(e);
		}
		
		try{
			// Written as a JSON number taken from the long.
			o.put("size",size);
		}catch(Exception e){
			 LogWrapper.exception(e);
		}
		
		try{
			o.put("chunks",chunks);
		}catch(Exception e){
			 LogWrapper.exception(e);
		}
		
		try{
			o.put("chunkSize",chunkSize);
		}catch(Exception e){
			 LogWrapper.exception(e);
		}
		
		try{
			o.put("md5Hash", md5Hash);
		}catch(Exception e){
			 LogWrapper.exception(e);
		}
		
		
		return o.toString();
	}
	public String getFilename() {
		return filename;
	}
	public void setFilename(String filename) {
		this.filename = filename;
	}
	public String getDestination() {
		return destination;
	}
	public void setDestination(String destination) {
		this.destination = destination;
	}
	public int getTransId() {
		return transId;
	}
	public void setTransId(int transId) {
		this.transId = transId;
	}
	public long getSize() {
		return size;
	}
	public void setSize(long size) {
		this.size = size;
	}
	public int getChunks() {
		return chunks;
	}
	public void setChunks(int chunks) {
		this.chunks = chunks;
	}
	public int getChunkSize() {
		return chunkSize;
	}
	public void setChunkSize(int chunkSize) {
		this.chunkSize = chunkSize;
	}
	public String getMd5Hash() {
		return md5Hash;
	}
	public void setMd5Hash(String md5Hash) {
		this.md5Hash = md5Hash;
	}
	
}
