/*
 * Warns about an SSL certificate and lets the user accept it or cancel, with both buttons routed
 * to the caller's listener. The constructor shows a generic alert text. prepare replaces it with
 * the certificate's own message, followed by host, start date, end date and issuer.
 */
package com.welletro.pocketcloudfree.dialogs;

import android.content.Context;
import android.content.DialogInterface;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.secure.Certificate;
import com.welletro.pocketcloudfree.utils.AppUtils;

public class SSLCertificateDialog extends NoSearchKeyDialog
{
	public SSLCertificateDialog( final Context context, final DialogInterface.OnClickListener event)
	{
		super( context );
		String alert = getContext().getString(R.string.ssl_security_alert);
		String accept = getContext().getString(R.string.ssl_accept_cert);
		String cancel = getContext().getString(R.string.cancel);
		setIcon(AppUtils.getIcon());
		setTitle( alert );
		setButton( DialogInterface.BUTTON_POSITIVE, accept, event);
		setButton( DialogInterface.BUTTON_NEGATIVE , cancel, event);
		setMessage(alert);
	}

	public void prepare( final Certificate cert )
	{
		String host = getContext().getResources().getString(R.string.cert_host);
		String issuedOn = getContext().getResources().getString(R.string.cert_issued_on);
		String issuedBy = getContext().getResources().getString(R.string.cert_issued_by);
		String expires;
		// Only the label depends on expiry; the date shown is getEndDate() in both cases.
		if (cert.isExpired())
			expires = getContext().getResources().getString(R.string.cert_expired_on);
		else
			expires = getContext().getResources().getString(R.string.cert_expires_on);

		setMessage( cert.getMessage() + "\n\n" + host + ": " + 
				cert.getHost() + "\n" +
				issuedOn + ": " + 
				cert.getStartDate() + "\n" +
				expires + ": " +
				cert.getEndDate() + "\n" +
				issuedBy + ": " + 
				cert.getDistinguishedNames());
	}
}
