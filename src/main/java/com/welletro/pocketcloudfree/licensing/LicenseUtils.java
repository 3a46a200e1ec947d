/*
 * Normalizes license keys, checks them through the native LicenseWrapper, maps its status codes to
 * string resources, stores the key, email and enterprise token in Settings, and turns launch
 * intents into PCWSUri objects. Most entry points that take a key run it through formatLicense
 * first, so dashed and undashed spellings reach the native layer in the same five-group form.
 * PCWSUri.setUri passes each incoming URI, and its conn parameter, through correctUri before using
 * them. parseIntent also records the partner flag in AppUtils as a side effect.
 */
package com.welletro.pocketcloudfree.licensing;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.settings.Settings;
import com.welletro.pocketcloudfree.utils.AppUtils;
import com.welletro.pocketcloudfree.utils.StringUtils;

import java.io.File;
import java.net.URI;
import java.util.Calendar;

public class LicenseUtils {
	private static final String TAG = "LicenseUtils";

	/**
	 * Returns "" for null, returns any key containing a dash unchanged, and otherwise rebuilds it
	 * as five dash-separated groups of five characters. For example "AAAAABBBBBCCCCCDDDDDEEEEE"
	 * becomes "AAAAA-BBBBB-CCCCC-DDDDD-EEEEE". Characters past the 25th are dropped. Input shorter
	 * than 25 characters makes a substring call throw, which leaves formatted as "", so the empty
	 * string is returned.
	 */
	public static String formatLicense(String rawKey) {
		if (rawKey == null) {
			rawKey = "";
		} else if (!rawKey.contains("-")) {
			/* Fix corrupted license keys. */
			String formatted = "";
			try {
				String part1 = rawKey.substring(0, 5);
				String part2 = rawKey.substring(5, 10);
				String part3 = rawKey.substring(10, 15);
				String part4 = rawKey.substring(15, 20);
				String part5 = rawKey.substring(20, 25);
				formatted = part1 + "-" + part2 + "-" + part3 + "-" + part4
						+ "-" + part5;
				LogWrapper.v("LicenseUtils.formatLicense Corrected license: "
						+ formatted);
			} catch (Exception e) {
				/* Ok something was wrong with the key. */
			}
			rawKey = formatted;
		}
		return rawKey;
	}

	/**
	 * Checks the key against today's date from the device calendar, always for product 3 with
	 * feature -1, and returns the native status code unchanged (0 means valid).
	 */
	public static int validateLicense(String license) {
		license = formatLicense(license);
		LogWrapper.i("Validating license: " + license);
		int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		// The month is passed to the native checker as Calendar gives it, so January is 0.
		int month = Calendar.getInstance().get(Calendar.MONTH); // Zero based.
		int year = Calendar.getInstance().get(Calendar.YEAR);
		// Keeps only the last two digits of the year by slicing its text: 2024 becomes "2024",
		// then "24", then 24.
		String tmp = "" + year;
		tmp = "" + Integer.valueOf(tmp.substring(2, tmp.length()));
		year = Integer.valueOf(tmp);
		LogWrapper.i("Checking license on device.");
		return LicenseWrapper.getInstance().isKeyValid(license, 3, -1, day,
				month, year);
	}

	/**
	 * Check the validity of the license.
	 * 
	 * @param license
	 *            Key to be validated.
	 * @param product_id
	 *            Ignored, product 3 is always checked.
	 * @param feature_id
	 *            Ignored, no specific feature is checked.
	 * @param day
	 *            Day of the check.
	 * @param month
	 *            Month of the check.
	 * @param year
	 *            Year of the check.
	 * @return Status code of the check, 0 if the key is valid.
	 */
	public static int validateLicense(String license, int product_id,
			int feature_id, int day, int month, int year) {
		// Unlike the one-argument overload, the date arrives as given and is passed through
		// untouched, with no two-digit year reduction, so the caller decides its format.
		license = formatLicense(license);
		return LicenseWrapper.getInstance().isKeyValid(license, 3, -1, day,
				month, year);
	}

	/**
	 * Converts the license checker error codes into user readable error
	 * messages.
	 */
	public static int KeyCodeToErrorMessage(int key_status) {
		int LICENSE_STATUS = key_status;
		// Because message starts as key_invalid, codes -1 and 6, and every unlisted code including
		// 0, return key_invalid; only unlisted codes also log a warning. Codes 2, -2, -3 and -5
		// all map to key_expired.
		int message = R.string.key_invalid;
		switch (LICENSE_STATUS) {
		case 1:
			message = R.string.key_grace_period;
			break;

		case 2:
			message = R.string.key_expired;
			break;

		case 3:
			message = R.string.key_feature_not_supported;
			break;

		case 4:
			message = R.string.key_invalid_type;
			break;

		case 5:
			message = R.string.key_productid_not_supported;
			break;

		case -1:
		case 6:
			break;

		case -2:
			message = R.string.key_expired;
			break;

		case -3:
			message = R.string.key_expired;
			break;

		case -4:
			message = R.string.license_expired_max_number_reached;
			break;

		case -5:
			message = R.string.key_expired;
			break;

		default:
			LogWrapper.w("Unknown key_status, defaulting to invalid!");
		}
		return message;
	}

	public static String getAuthToken(Context cntx) {
		String token = null;
		// The token is read only in enterprise builds; any other build gets null and a warning.
		if (AppUtils.isEnterprise() == false) {
			LogWrapper.w("Can't retrieve token.");
		} else {
			Settings settings = Settings.getInstance(cntx);
			token = settings.authToken();
		}
		return token;
	}

	public static void saveToken(Context cntx, String token) {
		// Uses the same enterprise gate as getAuthToken, so outside enterprise builds the token is
		// silently not stored.
		if (AppUtils.isEnterprise() == false) {
			LogWrapper.w("Can't save token.");
		} else {
			Settings settings = Settings.getInstance(cntx);
			settings.getEditor().putString(Settings.Key.WEAuthToken, token).commit();
		}
	}

	public static String getLicenseKey(Context cntx) {
		Settings settings = Settings.getInstance(cntx);
		return settings.licenseKey();
	}

	/**
	 * Retrieves a new License object which uses the provided license key.
	 */
	public static License getLicense(String licenseKey) {
		licenseKey = formatLicense(licenseKey);
		return LicenseWrapper.getInstance().getLicense(licenseKey);
	}
	
	public static void clear(Context cntx) {
		Settings settings = Settings.getInstance(cntx);
		settings.clearEnterpriseAuth();
	}

	public static String getEmail(Context cntx) {
		Settings settings = Settings.getInstance(cntx);
		return settings.email();
	}

	public static void saveLicenseKey(Context cntx, String licenseKey) {
		Settings settings = Settings.getInstance(cntx);
		settings.getEditor().putString(Settings.Key.WELicenseKey, licenseKey).commit();
	}

	public static void saveEmail(Context cntx, String email) {
		Settings settings = Settings.getInstance(cntx);
		settings.getEditor().putString(Settings.Key.WELicenseEmail, email).commit();
	}

	public static boolean isDuplicate(Context cntx, String providedLicenseKey) {
		// Both sides go through formatLicense, so a dashed key and its undashed 25-character form
		// count as duplicates. Because formatLicense never returns null, equals cannot fail here.
		// A missing stored key and a malformed provided key both become "", so they also compare
		// equal.
		String licenseKey = LicenseUtils.getLicenseKey(cntx);
		String fmt1 = LicenseUtils.formatLicense(licenseKey);
		String fmt2 = LicenseUtils.formatLicense(providedLicenseKey);
		return fmt1.equals(fmt2);
	}

	public static PCWSUri parseIntent(Intent intent) {
		PCWSUri content = new PCWSUri();
		// Without an intent or intent data, an empty PCWSUri is returned whose isPartner is false.
		// This means every call also resets the AppUtils partner flag.
		if (intent != null && intent.getData() != null) {
			content = new PCWSUri(intent.getData());
		}
		// Remember whether the app was started through a partner uri.
		AppUtils.isPocketCloudPartnerUri = content.isPartner();
		return content;
	}

	/**
	 * Holds what setUri extracts from a launch URI: the raw l parameter, the native License built
	 * from its formatted form, the host name, the session URI (taken from conn or from the URI
	 * itself), and the partner and no-scheme flags.
	 */
	public static class PCWSUri {
		private static final String TAG = "PCWSUri";
		private License license = null;
		/**
		 * Keeps the key as it appeared in the URI, unformatted; license is looked up with the
		 * formatted copy.
		 */
		private String licenseKey = null;
		private Uri uri = null;
		private String hostName = null;
		/**
		 * True only when setUri rejected a URI that has no scheme; invalidUriStr then keeps the
		 * rejected text and stays "" otherwise.
		 */
		private boolean invalidUri = false;
		private String invalidUriStr = "";
		private boolean partner = false;

		public PCWSUri() {
			license = null;
			uri = null;
		}

		public PCWSUri(Uri uri) {
			license = null;
			setUri(uri);
		}

		public PCWSUri(String licenseKey) {
			LogWrapper.d(TAG + ".PCWSUri in");
			// The formatted key is used only for the native lookup. The licenseKey field stays
			// null, so licenseKey() and toString carry no key for objects built this way.
			licenseKey = formatLicense(licenseKey);
			license = LicenseWrapper.getInstance().getLicense(licenseKey);
			uri = null;
		}

		public PCWSUri(String licenseKey, String uri) {
			// Here the key is stored and looked up as given, without formatLicense. If the URI
			// carries its own l parameter, setUri then replaces both licenseKey and license.
			this.licenseKey = licenseKey;
			license = LicenseWrapper.getInstance().getLicense(licenseKey);
			setUri(Uri.parse(uri));
		}

		public boolean invalidUri() {
			return invalidUri;
		}

		public boolean containsSessionInfo() {
			if (uri != null) {
				try {
					LogWrapper.i(TAG + ".containsSessionInfo Session URI: "
							+ uri.toString());
					boolean schemePresent = (uri.getScheme() != null);
					boolean authPresent = (uri.getAuthority() != null);
					boolean pathPresent = (uri.getPath() != null);
					// A URI counts as session info once it has a scheme plus either an authority
					// or a path. Any exception while reading these parts yields false.
					if (schemePresent && (authPresent || pathPresent)) {
						/* Minimum requirements to be true. */
						return true;
					}
				} catch (Exception e) {
					LogWrapper.e(TAG + ".containsSessionInfo Bad uri? ", e);
					return false;
				}
			}
			return false;
		}

		public String licenseKey() {
			return licenseKey;
		}

		public boolean isPartner() {
			return partner;
		}

		public String toString() {
			String data;
			if (uri() != null) {
				data = uri().toString();
			} else {
				StringBuilder b = new StringBuilder();
				b.append("http://?");
				if (licenseKey() != null) {
					b.append("l=").append(licenseKey());
				} else {
					LogWrapper.w(TAG + ".toString Not a well formed URI.");
				}
				data = b.toString();
			}
			return data;
		}

		private void setUri(Uri uri) {
			if (uri != null) {
				LogWrapper.d(TAG + ".setUri uri:" + uri.toString());
				// The partner flag is taken from the raw text before correctUri, which strips the
				// partner prefix, so the marker still counts.
				partner = uri.toString().contains("pocketcloudpartner");
				String connectionUrl = null;
				String key = null;
				Uri validUri = null;
				try {
					String tmp = correctUri(uri.toString());
					validUri = Uri.parse(tmp);
				} catch (NullPointerException e) {
					LogWrapper.e(TAG + ".setUri Can't parse URI: "
							+ uri.toString(), e);
					return;
				}
				try {
					// The host comes from java.net.URI. On a syntax error hostName stays null, and
					// createEmail later falls back to the session URI's host.
					URI temp = new URI(validUri.toString());
					this.hostName = temp.getHost();
				} catch (Exception e) {
					LogWrapper.e(TAG + ".setUri Invalid URI syntax: "
							+ validUri.toString(), e);
				}
				try {
					// Android's Uri throws for non-hierarchical URIs; that exception lands in this
					// catch and leaves key null.
					key = validUri.getQueryParameter("l");
				} catch (Exception e) {
					LogWrapper.i(TAG + ".setUri No license parameter in URI.");
				}
				try {
					// When conn is absent, encUrl is null and correctUri throws at its final
					// replaceAll. The catch then leaves connectionUrl null, so the outer URI is
					// used instead.
					String encUrl = validUri.getQueryParameter("conn");
					connectionUrl = correctUri(encUrl);
				} catch (Exception e) {
					LogWrapper.w(TAG
							+ ".setUri Failed to retreive connection data.", e);
				}
				if (key != null) {
					LogWrapper.i(TAG + ".setUri Discovered license key " + key);
					// The raw key is kept for licenseKey(), while the native License is built from
					// the formatted copy.
					licenseKey = key;
					key = formatLicense(key);
					license = LicenseWrapper.getInstance().getLicense(key);
				} else {
					LogWrapper.v(TAG + ".setUri No license parameter.");
				}
				if (!StringUtils.isEmpty(connectionUrl)) {
					LogWrapper.i(TAG
							+ ".setUri Discovered session info URI: "
							+ connectionUrl);
					// The whole connection URL is lowercased, including its path and query values.
					this.uri = Uri.parse(connectionUrl.toLowerCase());
				} else {
					LogWrapper.v(TAG + ".setUri No connection parameter.");
					String scheme = validUri.getScheme();
					String authority = validUri.getAuthority();
					String path = validUri.getPath();
					if (scheme != null && path != authority) {
						this.uri = validUri;
					} else {
						LogWrapper.d(TAG + ".setUri URI scheme:"
								+ validUri.getScheme());
						LogWrapper.d(TAG + ".setUri URI authority:"
								+ validUri.getAuthority());
						LogWrapper.d(TAG + ".setUri URI path: "
								+ validUri.getPath());
						LogWrapper.d(TAG + ".setUri URI params: "
								+ validUri.getQuery());
						LogWrapper.w(TAG
								+ ".setUri Invalid URI, ignoring "
								+ validUri.toString());
						invalidUriStr = validUri.toString();
						// A URI that has a scheme is only dropped (uri stays null); the invalid
						// flag is raised only when the scheme is missing.
						invalidUri = (scheme == null) ? true : false;
						this.uri = null;
					}
				}
			}
		}

		public License license() {
			return license;
		}

		public Uri uri() {
			return uri;
		}

		public boolean containsLicense() {
			boolean result = false;
			if (license() != null) {
				result = true;
			}
			return result;
		}

		public String createEmail(String username) {
			if (hostName == null) {
				LogWrapper.w(TAG + ".createEmail No hostname defined!");
				if (uri() != null) {
					LogWrapper.w(TAG
							+ ".createEmail Extracting host from uri: "
							+ uri().toString());
					this.hostName = uri().getHost();
				}
			}
			String email = null;
			if (StringUtils.isEmpty(username)) {
				LogWrapper.d(TAG + ".createEmail No username defined.");
			} else {
				email = username + "@" + hostName;
			}
			return email;
		}

		public String getInvalidUri() {
			return invalidUriStr;
		}
	}

	private static String correctUri(String uri) {
		String url = null;
		if (uri != null) {
			LogWrapper
					.i(TAG + ".correctUri URI to validate: " + uri);
			url = uri;
			String pchcss = "pocketcloud:http://";
			String pchcsspartner = "pocketcloudpartner:http://";
			String pchss = "pocketcloud:http//";
			String pchsspartner = "pocketcloudpartner:http//";
			String pcss = "pocketcloud://";
			String pcsspartner = "pocketcloudpartner://";
			// Prefix tests run on a lowercased copy, so they ignore case, while the file/http test
			// below is case-sensitive.
			if (url.toLowerCase().startsWith(pchcsspartner)) {
				// pocketcloudpartner:http://
				LogWrapper.w("Contains invalid scheme "
						+ pchsspartner);
				url = url.substring(pchcsspartner.length());
				url = "http://" + url;
			} else if (url.toLowerCase().startsWith(pchcss)) {
				// pocketcloud:http://
				LogWrapper.w("Contains invalid scheme "
						+ pchcss);
				url = url.substring(pchcss.length());
				url = "http://" + url;
			} else if (url.toLowerCase().startsWith(pchss)) {
				// pocketcloud:http//
				LogWrapper.w("Contains invalid scheme "
						+ pchss);
				url = url.substring(pchss.length());
				url = "http://" + url;
			} else if (url.toLowerCase().startsWith(pchsspartner)) {
				// pocketcloudpartner:http//
				LogWrapper.i("Contains invalid scheme "
						+ pchsspartner);
				url = url.substring(pchsspartner.length());
				url = "http://" + url;
			} else if (url.toLowerCase().startsWith(pcss)) {
				LogWrapper.i("Contains pocketcloud scheme "
						+ pcss);
				// The bare-scheme form is stripped entirely, leaving schemeless text for the
				// fallback below.
				url = url.substring(pcss.length());
				LogWrapper.w("No scheme defined!? The uri is "
						+ url);
			} else if (url.toLowerCase().startsWith(pcsspartner)) {
				LogWrapper.i("Contains partner scheme "
						+ pcsspartner);
				url = url.substring(pcsspartner.length());
				LogWrapper.w("No scheme defined!? The uri is "
						+ url);
			}
			if (url.startsWith("file") || url.startsWith("http")) {
				LogWrapper.i("The final uri: " + url);
			} else {
				String schemed = "file://" + url;
				File temp = new File(schemed);
				if (temp.exists()) {
					LogWrapper.i("File system uri: " + url);
					url = schemed;
				} else {
					LogWrapper
							.w("No scheme defined, defaulting to http!");
					url = "http://" + url;
				}
				LogWrapper
						.w("The scheme was missing and adjusted: "
								+ url);
			}
		}
		url = url.replaceAll(" ", "%20");
		return url;
	}
}
