package com.welletro.halo;

/**
 * This callback gets invoked when an authentication request completes or fails.
 */
public interface DWAuthListener {
	
	/**
	 * Called with the result of an authentication request.
	 * 
	 * @param status The status code of the call would be of DW_STATUS_* values.
	 * @param response The response message.
	 */
	void onAuthenticateResult(DWStatusCode status, String response);
}
