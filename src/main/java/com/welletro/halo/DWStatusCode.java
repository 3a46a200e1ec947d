/*
 * Maps integer status codes from native calls to named constants: 0 for success and 5000 through
 * 5027 for the other outcomes. get scans values() in order and falls back to DWStatus_FAIL when no
 * constant matches, so it never returns null.
 */
package com.welletro.halo;

import com.welletro.halo.utils.Log;

public enum DWStatusCode {
    DWStatus_SUCCESS( 0 ),
    DWStatus_FAIL( 5000 ),
    DWStatus_INPROGRESS( 5001 ),
    DWStatus_ERROR( 5002 ),
    DWStatus_TIMEOUT( 5003 ),
    DWStatus_AUTH_INVALID( 5004 ),
    DWStatus_RESPONSE_WRONG_FORMAT( 5005 ),
    DWStatus_SERVER_NOT_REACHABLE( 5006 ),
    DWStatus_FAILED_LIBRARY_NOT_INITIALIZED( 5007 ),
    DWStatus_FAILED_ALREADY_INITIALIZED( 5008 ),
    DWStatus_FAILED_MISSING_MANDATORY_PARAMETER( 5009 ),
    DWStatus_FAILED_NULL_PARAMETER( 5010 ),
    DWStatus_CALL_WAS_CANCELED( 5011 ),
    DWStatus_CONNECTION_FAILED(5012 ),
    DWStatus_NOT_DEFINED(5013),
    DWStatus_ABORT(5014),
    DWStatus_FOLDER_NOTFOUND(5015),
    DWStatus_API_NOT_IMPLEMENTED( 5016 ),
    DWStatus_FAILED_NOT_PERMITTED_BY_POLICY( 5017 ),
    DWStatus_NOT_ENOUGH_DISK_SPACE( 5018 ),
    DWStatus_FILE_ALREADY_EXIST_ON_DEVICE( 5019 ),
    DWStatus_FILE_DOWNLOAD_ALREADY_EXIST_IN_PROGRESS( 5020 ),
    DWStatus_FAILED_MAXIMUM_SIMULTANEOUS_DOWNLOADS_REACHED( 5021 ),
    DWStatus_FAIL_PREVIEW_ALREADY_INPROGRESS( 5022 ),
    DWStatus_FILE_NOT_ON_DEVICE( 5023 ),
    DWStatus_FAIL_PROBLEM_DECRYPTING_FILE( 5024 ),
    DWStatus_REMOTE_APP_NOT_SUPPORTED( 5025 ),
    DWStatus_FAILED_DOWNLOAD_NOT_IN_PROGRESS( 5026 ),
    DWStatus_LAST_ERROR( 5027 );


    /**
     * Each code must stay unique, because get returns the first constant whose code matches.
     */
    public final int code;
    private DWStatusCode(int code) {
        this.code = code;
    }
    
    /**
     * Given an int code, get an object representing that code. 
     * 
     * @param code The code to find and return.
     * @return The enum for this code, DWStatus_FAIL if it wasn't found.
     */
    public static DWStatusCode get(int code) {
    	for (DWStatusCode state : values()) {
			if (state.code == code) {
				return state;
			}
		}
    	// An unlisted code, for example 6000, is logged and then reported as DWStatus_FAIL (5000),
    	// so callers can't tell it apart from a real 5000.
    	Log.e("Failed to find code " + code);
    	return DWStatus_FAIL;
    }
}
