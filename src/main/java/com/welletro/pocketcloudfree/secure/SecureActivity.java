/*
 * Base activity that collects CA certificates from the platform's default trust manager, keeps
 * extra DER-encoded certificates as "certificate_N.cer" files in the app's private files
 * directory, and shows certificate and disclaimer dialogs. onCreate must run first, because it
 * sets workingDirectory and the Handler that every posting method uses. Certificate bytes pass
 * through currentCertificateInDer, which setCertificate, initGetSecondaryFile or the native
 * returnCertificate fill. displayDisclaimer blocks its calling thread on msgLock until a
 * Disclaimer dialog running on the handler thread notifies it, and acceptedDisclaimer carries the
 * answer back.
 */
package com.welletro.pocketcloudfree.secure;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.dialogs.DialogConstants;
import com.welletro.pocketcloudfree.helper.IOUtils;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.licensing.AuthorizedActivity;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SecureActivity extends AuthorizedActivity implements DialogConstants {
	private static final String TAG = "SecureActivity";
	
	/**
	 * Set by initDefaultCerts and null until then; allCerts holds its accepted issuers, and
	 * certificateCount reports 0 while that array is null.
	 */
	protected TrustManagerFactory tmFactory;
	private X509Certificate[] allCerts;
	
	/**
	 * Buffer for one certificate in DER form; setCertificate, initGetSecondaryFile and
	 * writeCurrentCertificateToFile overwrite it.
	 */
	private byte[] currentCertificateInDer;
	
	/**
	 * Snapshot of the .cer files taken by initSecondaryCerts. Indexes passed to
	 * initGetSecondaryFile refer to this array, so a later refresh can shift them.
	 */
	private File[] secondaryCertificates;
	private File workingDirectory;
	
	protected Handler handler;
	/**
	 * Monitor shared by the thread waiting in displayDisclaimer and the dialog callbacks that wake
	 * it.
	 */
	private Object msgLock = new Object(); 
	
	protected Certificate cert;
	
	// -- Certificate Display Options --
	private static final int TRUST_CONNECTION_NEVER = 0;
	private static final int TRUST_CONNECTION_ONLY_ONCE = 1;
	private static final int TRUST_CONNECTION_ALWAYS = 2;
	
	private static final int RDP_CONNECTION_STATUS_FAIL = 0;
	private static final int RDP_CONNECTION_STATUS_OK = 1;
	protected int global_Selection=TRUST_CONNECTION_NEVER;
	
	
    /**
     * Only the disclaimer's positive button sets this, and this class never resets it, so after
     * one acceptance every later displayDisclaimer returns 1.
     */
    private boolean acceptedDisclaimer = false;
    
	/**
	 * Order matters: the working directory and handler must exist before any certificate-file or
	 * dialog method runs.
	 */
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		createCertificatesDirectory();
		setHandler(new Handler());
	}
	
	protected void onDestroy() {
		allCerts = null;
		if (cert != null) {
			cert.clear();
			cert = null;
		}
		tmFactory=  null;
		super.onDestroy();
	}
	
	public Handler getHandler(){
		return this.handler;
	}
	
	public Certificate getCertificate() {
		return this.cert;
	}
	
	protected Dialog onCreateDialog(int id) {
		return super.onCreateDialog(id);
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	/**
	 * Removes only a certificate-dialog post that has not run yet; a dialog that is already
	 * showing stays.
	 */
	public void clearCertificatesInHandler() {
		this.handler.removeCallbacks(this.showSSLCertRunnable);
	}
	
	/*
	 *Initialize certificates from keystore
	 */
	public void initDefaultCerts() {
		try {
			// With a null KeyStore the factory falls back to the platform's default trusted CA
			// store. The first trust manager is cast to X509TrustManager and its accepted issuers
			// become allCerts. On either exception allCerts keeps its previous value.
			this.tmFactory = TrustManagerFactory.getInstance(TrustManagerFactory
					.getDefaultAlgorithm());
			tmFactory.init((KeyStore)null);
			X509TrustManager dfm = (X509TrustManager) tmFactory
					.getTrustManagers()[0];
			this.allCerts = dfm.getAcceptedIssuers();
		} catch (NoSuchAlgorithmException e) {
			LogWrapper.e("No X509 ?", e);
		} catch (KeyStoreException e) {
			LogWrapper.e("Keystore failed.", e);
		}
	}
	
	/**
	 * Keeps regular files whose name ends in "cer". listFiles returns null if the directory can't
	 * be listed, and getSecondaryFileListSize turns that into 0. Always returns 1.
	 */
	public int initSecondaryCerts() {
		FileFilter fileFilter = new FileFilter() {
			public boolean accept(File file) {
			if (file.isFile() && file.getName().endsWith("cer")) {
				return true;
			}
			return false;
			}
		};
		this.secondaryCertificates = this.workingDirectory.listFiles(fileFilter);
		return 1;
	}

	public final void showSSLCertificate(String usernamePassword) {
		LogWrapper.d("SecureActivity.showSSLCertificate Displaying certificate");
		// A new Certificate is built before posting, so the dialog shown later on the handler
		// thread reads this instance.
		this.cert = new Certificate(this, usernamePassword);
		this.handler.post(this.showSSLCertRunnable);
	}
	
	public final int getSecondaryFileListSize() {
		this.initSecondaryCerts();
		return this.secondaryCertificates != null ? this.secondaryCertificates.length
				: 0;
	}
	
	/**
	 * Opens the indexed file by name from the private files directory and sizes the buffer from
	 * its length. The index must be below the count from the latest getSecondaryFileListSize call.
	 */
	public final void initGetSecondaryFile(int index) {
		InputStream is = null;
		try {
			is = openFileInput(this.secondaryCertificates[index].getName());
			this.currentCertificateInDer = new byte[(int) this.secondaryCertificates[index].length()];
			is.read(this.currentCertificateInDer);
			is.close();
		} catch (FileNotFoundException e) {
			LogWrapper.e(getClass().getName() + ":" + e.getMessage());
		} catch (IOException e) {
			LogWrapper.e(e.getMessage());
		} finally {
			IOUtils.closeQuietly(is);
		}
	}
	
	/**
	 * deleteFile works on names inside the private files directory, which workingDirectory points
	 * to. The snapshot is refreshed afterwards so later callers see the new listing.
	 */
	protected void deleteCertificatesFiles() {
		File[] fileToDelete;
		if (workingDirectory == null)
			createCertificatesDirectory();
		FileFilter fileFilter1 = new FileFilter() {
			public boolean accept(File file) {
				if (file.isFile() && file.getName().endsWith("cer")) {
					return true;
				}
				return false;
			}
		};
		fileToDelete = this.workingDirectory.listFiles(fileFilter1);
		for (int i = 0; i < fileToDelete.length; i++) {
			deleteFile(fileToDelete[i].getName());
		}
		initSecondaryCerts();
	}

	/**
	 * Each .cer name is parsed as "certificate_" + number + ".cer", and the result is one more
	 * than the largest number. Example: certificate_0.cer and certificate_3.cer give 4, so the
	 * path ends in certificate_4.cer; an empty directory gives certificate_0.cer. Every .cer file
	 * must follow that pattern, or parseInt throws.
	 */
	public String getNextFileName() {
		initSecondaryCerts();
		int max = 0;
		for(int i=0;i<secondaryCertificates.length;i++){
			String s = secondaryCertificates[i].getName();
			s = s.substring("certificate_".length(), secondaryCertificates[i].getName().length());
			String[] arr = s.split("\\.");
			int id = 0;
			if((id = Integer.parseInt(arr[0])+1) > max)max = id;	
		}
		return getFilesDir() + "/certificate_" + max + ".cer";
	}
	
	/**
	 * Uses the same numbering as getNextFileName but returns a bare relative File. Callers use
	 * only its name, with openFileOutput and deleteFile.
	 */
	public File GetNextFile() {
		this.initSecondaryCerts();
		
		File fileToCreate;
		int max = 0;
		if(secondaryCertificates.length==0)fileToCreate = new File("certificate_0.cer");
		else{
			for(int i=0;i<secondaryCertificates.length;i++){
				String s = secondaryCertificates[i].getName();
				s = s.substring("certificate_".length(), secondaryCertificates[i].getName().length());
				String[] arr = s.split("\\.");
				int id = 0;
				if((id = Integer.parseInt(arr[0])+1) > max)max = id;	
			}
			fileToCreate = new File("certificate_" + max + ".cer");
		}
		return fileToCreate;
	}
	
	/**
	 * Takes the bytes from native returnCertificate and writes them to the next numbered file,
	 * returning 1 on success and 0 otherwise. When the native call returns null no file is
	 * created.
	 */
	public int writeCurrentCertificateToFile() {
		int result = 0;
		File f = GetNextFile();	
		this.currentCertificateInDer = returnCertificate();	
		if (this.currentCertificateInDer != null) {
			FileOutputStream fos = null;
			try {
				fos = openFileOutput(f.getName(), MODE_PRIVATE);
				fos.write(this.currentCertificateInDer);
				fos.close();
				result = 1;
			} catch (FileNotFoundException e) {
				LogWrapper.e(getClass().getName() + ":" + e.getMessage());
				e.printStackTrace();
			} catch (IOException e) {
				LogWrapper.e(getClass().getName() + ":" + e.getMessage());
			} finally {
				IOUtils.closeQuietly(fos);
			}
			// openFileOutput has already created the file, so a failed write would otherwise leave
			// a partial certificate behind.
			if (result == 0) {
				deleteFile(f.getName());
			}
		}
		
		return result;
	}
	
	/**
	 * A null array is only logged here. The write then throws, the generic catch handles it, the
	 * created file is deleted and 0 is returned.
	 */
	public int writeCurrentCertificateToFile(byte[] certificateToWrite) {
		int result = 0;
		File f = GetNextFile();
		if (certificateToWrite == null)  {
			LogWrapper.v("currentCertificateInDer is null " +
					" Could not read from java");
		}

		FileOutputStream fos = null;
		try {
				fos = openFileOutput(f.getName(), MODE_PRIVATE);
				fos.write(certificateToWrite);
				fos.close();
				result = 1;
			} catch (FileNotFoundException e) {
				LogWrapper.e("File not found, error:" + e.getMessage());
				e.printStackTrace();
			} catch (IOException e) {
				LogWrapper.e("IOException, error: "+ e.getMessage());
			} catch (Exception e){
				LogWrapper.e("Exception occured: " + e.getMessage());
			} finally {
				IOUtils.closeQuietly(fos);
			}
			
			if (result == 0) {
				deleteFile(f.getName());
			}
		
		return result;
	}
	
	/**
	 * Leaves null when the index is past the end, the entry is null or encoding fails.
	 * initDefaultCerts must have filled allCerts first.
	 */
	public final void setCertificate(int index) {
		this.currentCertificateInDer = null;
		if (index < this.allCerts.length && this.allCerts[index] != null) {
			try {
				this.currentCertificateInDer = this.allCerts[index]
						.getEncoded();
			} catch (CertificateEncodingException e) {
				LogWrapper.e(getClass().getName() + ":" + e.getMessage());
			}
		}
	}

	public final int certificateCount() {
		return this.allCerts != null ? this.allCerts.length : 0;
	}
	
	/**
	 * Returns 1 when the private files directory is both readable and writable, else 0;
	 * workingDirectory is set either way.
	 */
	public int createCertificatesDirectory() {
		this.workingDirectory = getFilesDir();
		return this.workingDirectory.canWrite() && this.workingDirectory.canRead() ? 1
				: 0;
	}
	
	public String getSecondaryCertDir() {
		return "" + this.getFilesDir();
	}
	
	public native byte[] returnCertificate();
	
	private final Runnable showSSLCertRunnable = new Runnable() {
		public void run() {
			if (!isFinishing()) {
				showDialog(SSL_CERT_DIALOG);	
			}
		}
	};
	
	/**
	 * dismissDialog throws if the dialog was never shown, and the catch keeps that from crashing
	 * the UI thread. removeDialog drops the cached instance so the next showDialog builds it
	 * again.
	 */
	private void dismissDialogSafely(int id) {
		try {
			dismissDialog(id);
			removeDialog(id);
		} catch (Exception e) {
			/* We don't care, just don't crash ! */
			LogWrapper.e(getClass().getName()
					+ " failed to dismiss dialog (" + id + ")");
		}
	}
	
	protected Runnable showConnectionProgress = new Runnable() {
		public void run() {
			if (!isFinishing())
				showDialog(CONNECTION_PROGRESS);
			
		}
	};
	
	/**
	 * Returns 1 only if the disclaimer has been accepted. The caller must not be the handler's
	 * thread, since that thread has to run the dialog that ends the wait. An interrupt restores
	 * the interrupted flag and falls through to the acceptance check.
	 */
	public int displayDisclaimer(String message) {
		int prefRet = 0;
		// The post happens while this thread holds msgLock, so the UI thread can't notify until
		// wait releases the lock, and the wake-up can't be missed.
		synchronized (msgLock) {
			Disclaimer d = new Disclaimer(message);
			getHandler().post(d);
						
			/* wait for the user to accept or fail */
			try {
				LogWrapper.i("Waiting for user to accept disclaimer.");
				msgLock.wait();
				LogWrapper.i("Releasing disclaimer lock.");
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			} catch (Exception ex) {}
		}

		if (acceptedDisclaimer) {
			prefRet = 1;
		}

		return prefRet;
	}
	
	/**
	 * Subclasses whose class name contains "edit" get this call instead of finish when the
	 * disclaimer is refused or cancelled.
	 */
	protected void doCleanup() {
		LogWrapper.i("Default doCleanup() called (no op!).");
		
	}
	
	protected class Disclaimer implements Runnable {
		final String message;		
		public Disclaimer(String message) {
			this.message = message;
		}
		
		public void run() {
			// When the activity is finishing, no dialog appears and the waiting thread is released
			// at once with acceptedDisclaimer unchanged.
			if (!isFinishing()) {
				// The progress dialog is taken down so the disclaimer is visible; accepting shows
				// it again.
				dismissDialogSafely(CONNECTION_PROGRESS);
						
				AlertDialog.Builder adb = new AlertDialog.Builder(SecureActivity.this);
				adb.setTitle(R.string.warning);
				adb.setMessage(this.message);
				adb.setPositiveButton(R.string.ok, handleDisclaimer);
				adb.setNegativeButton(R.string.cancel, handleDisclaimer);
				adb.setOnCancelListener(cancelListener);
				adb.setCancelable(true);
				AlertDialog adD = adb.create();
				adD.show();
			} else {
				synchronized (msgLock) {
					msgLock.notify();
				}
			}
		}
		
		/**
		 * Back or a touch outside the dialog cancels it, and this path does the same as refusing.
		 */
		private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				
				LogWrapper.w("User canceled disclaimer, exiting!");
				
				/* Release the lock then exit */
				synchronized (msgLock) {
					msgLock.notify();
				}

				/* Editor classes clean up instead of finishing */
				String className = SecureActivity.this.getClass().getName();
				// Case-insensitive check on the runtime subclass name, e.g. a class named
				// "EditHost" cleans up instead of closing.
				if (className.toLowerCase().contains("edit")) {
					LogWrapper.i("Ignoring finish in editor class.");
					doCleanup();
				} else {
					finish();
				}
			}
		};
		
		private DialogInterface.OnClickListener handleDisclaimer = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						LogWrapper.i("User accepted disclaimer.");
						
						/* Put up your connecting message */ 
						showDialog(CONNECTION_PROGRESS);
						
						/* Pass tru */
						acceptedDisclaimer = true;
						
						/* Release the waiting thread */
						synchronized (msgLock) {
							// acceptedDisclaimer is set before notify, so the woken thread sees
							// true once it gets the lock back.
							msgLock.notify();
						}
						
						break;
					}
						
					default: {
						
						LogWrapper.i("User refused disclaimer.");
						
						/* Release the lock then exit */
						synchronized (msgLock) {
							msgLock.notify();
						}
						
						/* Editor classes clean up instead of finishing */
						String className = SecureActivity.this.getClass().getName();
						if (className.toLowerCase().contains("edit")) {
							LogWrapper.i("Ignoring finish in editor class.");
							doCleanup();
						} else {
							finish();
						}
						
						break;
					}
					
				}
				
			}
		};
	}
	
	
	/**
	 * Lets any thread request a dialog; the post runs showDialog on the handler's thread unless
	 * the activity is finishing.
	 */
	protected void runDialog(int d) {
		final int dialog = d;
		getHandler().post(new Runnable() {
			public void run() {
				if (!isFinishing())
					showDialog(dialog);
			}
		});
	}
	
	public native void saveCertificate(String usernamePassword);
	public native void clearSessionCertificate();
	public native void setCertificateCheckingEnabled(int checkingEnabled);
	public native int cacheMocana(int enabled);
	public native void freeMocanaRefs();
}
