package com.welletro.halo;

/**
 * This callback gets invoked when the request for the Pocket Cloud
 * connection list completes.
 */
public interface DWSessionListener {
	
	/**
	 * Callback with the json list of RDP objects.
	 * 
	 * @param status - status code of DWSTATUS_*, 0 for OK
	 * @param PocketCloudConnecionsListJson - RDP objects as a json list
	 * @param errRsp - error response
	 */
	void onPocketCloudConnectionListResult(DWStatusCode status, String PocketCloudConnecionsListJson, String errRsp);
}
