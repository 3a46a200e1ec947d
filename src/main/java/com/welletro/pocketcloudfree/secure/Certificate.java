package com.welletro.pocketcloudfree.secure;

import android.content.Context;
import android.net.http.SslCertificate;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.helper.LogWrapper;

import java.io.ByteArrayInputStream;
import java.text.DateFormat;
import java.util.Date;

import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * The server certificate the engine could not verify, as SSLCertificateDialog shows it. The
 * engine calls SecureActivity.showSSLCertificate with its description of the connection and
 * hands the certificate itself (DER) over through SecureActivity.returnCertificate.
 */
public class Certificate {

    private final Context context;
    private final String info;
    private X509Certificate certificate;

    public Certificate(Context context, String info) {
        this.context = context;
        this.info = info;
        byte[] der = context instanceof SecureActivity ? ((SecureActivity) context).returnCertificate() : null;
        if (der != null) {
            try {
                certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(der));
            } catch (Exception e) {
                LogWrapper.e("Unable to read the server certificate.", e);
            }
        }
    }

    /**
     * True when the certificate's validity has ended.
     */
    public boolean isExpired() {
        return certificate != null && new Date().after(certificate.getNotAfter());
    }

    /**
     * Why the certificate is shown: expired, or not issued by a trusted authority.
     */
    public String getMessage() {
        return context.getString(isExpired() ? R.string.cert_warning_expired : R.string.cert_warning_not_trusted);
    }

    /**
     * The host the certificate was issued to (its subject's common name), else what the engine
     * passed.
     */
    public String getHost() {
        if (certificate != null) {
            String cn = new SslCertificate(certificate).getIssuedTo().getCName();
            if (cn != null && cn.length() > 0) {
                return cn;
            }
        }
        return info;
    }

    public String getStartDate() {
        return certificate == null ? "" : DateFormat.getDateTimeInstance().format(certificate.getNotBefore());
    }

    public String getEndDate() {
        return certificate == null ? "" : DateFormat.getDateTimeInstance().format(certificate.getNotAfter());
    }

    /**
     * The issuer's distinguished name.
     */
    public String getDistinguishedNames() {
        return certificate == null ? "" : certificate.getIssuerX500Principal().getName();
    }

    /**
     * Drops the certificate once its screen is gone.
     */
    public void clear() {
        certificate = null;
    }
}
