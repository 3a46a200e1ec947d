package com.welletro.pocketcloudfree.helper;

import com.welletro.pocketcloudfree.utils.StringUtils;

/**
 * Contains static methods for stuff related to Jingle.
 */
public class JingleUtils {
	
	/**
	 * Checks to make sure that the specified login credentials are valid
	 * for Jingle. Valid credentials are a non-null, non-empty username and
	 * password, where the username contains an "@".
	 * 
	 * @param gt_login			User name
	 * @param gt_pass			Password
	 * @return	Whether or not the credentials are valid.
	 */
	public static boolean hasValidCredentials(String gt_login,
			String gt_pass) {
		// The && short-circuits, so contains runs only after the emptiness check passes; "me@host"
		// with any non-empty password is accepted.
		return StringUtils.isNotEmptyOrNull(gt_login, gt_pass) &&
				gt_login.contains("@");
	}

}
