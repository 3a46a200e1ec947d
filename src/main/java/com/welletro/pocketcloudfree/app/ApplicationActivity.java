package com.welletro.pocketcloudfree.app;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.welletro.pocketcloudfree.dialogs.AboutDialog;
import com.welletro.pocketcloudfree.dialogs.RateAppDialog;
import com.welletro.pocketcloudfree.dialogs.StaticMessageDialog;
import com.welletro.pocketcloudfree.dialogs.UpgradeAppDialog;
import com.welletro.pocketcloudfree.helper.LogWrapper;

/**
 * Base of the app's screens: a main-thread handler, toasts, the memory probe for session bitmaps,
 * and the app-wide dialogs that every screen shows by id: 10 about, 11 upgrade to the full app,
 * 13 rate the app.
 */
public class ApplicationActivity extends FragmentActivity {

	private final Handler mHandler = new Handler();

	public Handler getHandler() {
		return mHandler;
	}

	/** Posted to the main thread: sign-in results call this from worker threads. */
	protected void showToast(final int stringId) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ApplicationActivity.this, stringId, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Probes memory by allocating a bitmap 400 px larger in each direction, RGB_565 at 2 bytes per
	 * pixel. The bitmap is discarded and a GC is requested either way.
	 */
	protected boolean checkMemoryForBitmap(int pixelWidth, int pixelHeight) {
		try {
			// allow for a buffer so that later allocations are less likely to run out of memory
			Bitmap testMap = Bitmap.createBitmap(pixelWidth + 400, pixelHeight + 400, Bitmap.Config.RGB_565);
			new Canvas(testMap);
		} catch (OutOfMemoryError e) {
			System.gc();
			return false;
		}
		System.gc();
		return true;
	}

	/**
	 * Shows a message with a title and an OK button, posted to the main thread; not a managed
	 * dialog, so each call shows its own texts.
	 */
	protected void runCustomDialog(final int titleId, final int messageId) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					new StaticMessageDialog(ApplicationActivity.this, titleId, messageId).show();
				}
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		LogWrapper.v("ApplicationActivity.onCreateDialog id=" + id);
		switch (id) {
		case 10: // about
			return new AboutDialog(this).create();
		case 11: // upgrade to the full app
			return new UpgradeAppDialog(this);
		case 13: // rate the app
			return new RateAppDialog(this).create();
		default:
			return super.onCreateDialog(id);
		}
	}
}
