package com.welletro.pocketcloudfree.licensing;

/**
 * Wrapper to the native license functionality.
 */
public class LicenseWrapper {
	/**
	 * The single shared instance, created on the first getInstance call.
	 */
	private static LicenseWrapper INSTANCE = null;

	/**
	 * Its native methods throw UnsatisfiedLinkError unless the backing native library has been
	 * loaded into the process.
	 */
	public static LicenseWrapper getInstance() {
		if (INSTANCE == null) {
			if (INSTANCE == null)
				INSTANCE = new LicenseWrapper();
		}
		return INSTANCE;
	}

	/**
	 * Retrieves a new License object which uses the provided license key.
	 */
	public native License getLicense(String licenseKey);

	/**
	 * Check the validity of the license.
	 * 
	 * @param key
	 *            Key to be validated.
	 * @param product_id
	 *            The product we are interested in.
	 * @param feature_id
	 *            The feature we are interested in.
	 * @param day
	 *            Day of the check.
	 * @param month
	 *            Month of the check.
	 * @param year
	 *            Year of the check.
	 * @return Status code of the check, 0 if the key is valid.
	 */
	public native int isKeyValid(String key, int product_id, int feature_id,
			int day, int month, int year);
}
