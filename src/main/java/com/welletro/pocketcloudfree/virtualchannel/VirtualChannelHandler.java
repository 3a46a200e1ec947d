package com.welletro.pocketcloudfree.virtualchannel;

import com.welletro.pocketcloudfree.json.JSONPrintFileRequest;
import com.welletro.pocketcloudfree.json.JsonFileDownloadInfoRequest;
import com.welletro.pocketcloudfree.json.JsonFileRawFileChunkRequest;
import com.welletro.pocketcloudfree.json.JsonFileUploadInit;

/*
 * This Class is used to Initialize and implement all Virtual Channel related activities. 
 */
public class VirtualChannelHandler {

	
	/**
	 * Values for the over argument below, passed unchanged to the native send.
	 */
	public static int OVER_AETHER = 0;
	public static int OVER_RDP = 1;
	
	/**
	 * Sends filename and maxChunkSize as one JSON request on CLIENT_GETRAWFILEINFO.
	 */
	public static void vcRequestRawFileInfoInJson(String filename, int maxChunkSize, int over){
		JsonFileDownloadInfoRequest requestJson = new JsonFileDownloadInfoRequest(filename,
				maxChunkSize);
        VirtualChannelWrapper.getInstance().send(VirtualChannels.CLIENT_GETRAWFILEINFO,
                requestJson.toJsonString(), over);
        
	}
        /**
         * Sends Upload Init command; specifies that file will be broken into the
         * given amount of chunks, and inputs a hash value for composition
         * verification.
         *
         * @param destFileName The location of the resulting file.
         * @param sourcePath The source of the transfer.
         * @param mTransactionId Referred to by server and client to specify a
         * specific file transfer.
         * @param mSize The size of the transfer in bytes.
         * @param mTotalChunks The total number of discrete packets present in the
         * transfer.
         * @param chunkSize The maximum size, in bytes, of a packet.
         * @param mChecksum The hash value; used to verify file integrity
         * upon transfer completion.
         */
	public static void vcSendFileUploadInit(String destFileName, String sourcePath, int mTransactionId,
			long mSize, int mTotalChunks, int chunkSize, String mChecksum, int over) {

		JsonFileUploadInit jsonFileUploadObj = new JsonFileUploadInit(destFileName,
				sourcePath, mTransactionId, mSize,
				mTotalChunks, chunkSize, mChecksum);
        VirtualChannelWrapper.getInstance().send(VirtualChannels.CLIENT_UPLOAD_INIT,
                jsonFileUploadObj.toJsonString(), over);
	}
	public static void vcSendFileUploadChunk(String destFileName, String sourcePath, int mTransactionId,
			long mSize, int mTotalChunks, int chunkSize, String mChecksum, int over) {

		JsonFileUploadInit jsonFileUploadObj = new JsonFileUploadInit(destFileName,
				sourcePath, mTransactionId, mSize,
				mTotalChunks, chunkSize, mChecksum);
        VirtualChannelWrapper.getInstance().send(VirtualChannels.CLIENT_UPLOAD_INIT,
                jsonFileUploadObj.toJsonString(), over);
	}
	
	/**
	 * None of these methods advance the sequence number, so back-to-back calls go out under the
	 * same number unless the caller increments it in between.
	 */
	public static void vcRequestRawFileChunkInJson(int mTransactionId, int chunkId, int over){
		JsonFileRawFileChunkRequest rawFileChunkObj = new JsonFileRawFileChunkRequest(mTransactionId, chunkId );
        VirtualChannelWrapper.getInstance().send(VirtualChannels.CLIENT_GETRAWFILEDATA,
                rawFileChunkObj.toJsonString(), over);
	}
	/**
	 * ipAddressAndPort is sent as the raw message, not wrapped in JSON.
	 */
	public static void vcRequestVideoBoost(String ipAddressAndPort, int over){
		 VirtualChannelWrapper.getInstance().send(VirtualChannels.CLIENT_STARTVIDEOBOOST,
	                ipAddressAndPort, over);
	}
	
	/**
	 * Stop and printer requests carry a null message; only the channel and sequence number
	 * identify them.
	 */
	public static void vcStopVideoBoost(int over){
		 VirtualChannelWrapper.getInstance().send(VirtualChannels.CLIENT_STOPVIDEOBOOST,
	                null, over);
	}
	
	public static void vcRequestPrinters(int over){
		 VirtualChannelWrapper.getInstance().send(VirtualChannels.CLIENT_GETPRINTERS,
	                null, over);
	}	
	
	/**
	 * printerName and fileName travel together in one JSON request on CLIENT_PRINTFILE.
	 */
	public static void vcPrintFile(String printerName, String fileName, int over){
		JSONPrintFileRequest printRequest = new JSONPrintFileRequest(printerName, fileName);
        VirtualChannelWrapper.getInstance().send(VirtualChannels.CLIENT_PRINTFILE,
                printRequest.toJsonString(), over);
	}
	
}
