/*
 * Shows the remote session bitmap through a Matrix and turns touch, stylus, mouse and key input
 * into session events for the owning activity, while handling pan, pinch zoom and fling on the
 * device. matrix maps session pixels to the screen, and every point sent out (sendMotion, touch
 * frames) is first mapped back through its inverse. Fling, fit-zoom and touch-guard timers are
 * Threads placed on queue, and QueueWorker starts them in order. The animation threads post one
 * step at a time to the activity handler and block on a lock until the UI thread has applied that
 * step. cleanup() stops the worker and restore() rebuilds it.
 */
package com.welletro.pocketcloudfree.session;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.HapticFeedbackConstants;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;

import com.cisco.inputdevice.IMouseInputListener;
import com.cisco.inputdevice.IMouseInputService;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.helper.ViewUtilities;
import com.welletro.pocketcloudfree.keyboard.KeyboardUtils;
import com.welletro.pocketcloudfree.keyboard.Scancodes;
import com.welletro.pocketcloudfree.keyboard.WrappedKeyEvent;
import com.welletro.pocketcloudfree.motion.WrapMotionEvent;
import com.welletro.pocketcloudfree.settings.Settings;
import com.welletro.pocketcloudfree.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class SessionDrawingView extends ImageView implements OnGestureListener, Scancodes, SessionConstants {

	/**
	 * Scale bounds for the session image. MIN_ZOOM is overwritten by every minZoom() call, and all
	 * zoom checks here call minZoom() rather than reading the field.
	 */
	double MAX_ZOOM = 4.0f;
	double MIN_ZOOM = 1.0f;
	/**
	 * Tolerance for double comparisons in canZoomIn/canZoomOut, the ZoomFitter stop test and the
	 * two-finger scroll-versus-zoom test.
	 */
	double EPSILON = 0.001;
	public int width;
	public int height;
	float scaleDiff;
	private float lastDy;
	float newDist;

	IMouseInputService mCiscoService;
	IMouseInputListener mMouseInputListener;



	private static final String   TAG                   = SessionDrawingView.class.getSimpleName();
	/**
	 * Margin in screen pixels that scale() and zoom() compare the image's right and bottom edges
	 * against.
	 */
	private static final float    STOPZ                 = 255.0f;
	private static final boolean  SURFACE_FLINGER       = true;
	private static final long     SURFACE_FLINGER_DURATION = 1000;
	/**
	 * Smallest vertical midpoint travel, in session pixels (screen travel divided by the current
	 * scale), between two scroll steps of a two-finger scroll. Example: at scale 0.5 the midpoint
	 * must move more than 10 screen pixels.
	 */
	private static final float    MIN_SCROLL_DY         = 20.0f;

	/**
	 * Largest width and height seen for each orientation; onSizeChanged only ever raises them.
	 */
	private int greatestLandscapeWidth = 0;
	private int greatestPortraitWidth = 0;
	private int greatestPortraitHeight = 0;
	private int greatestLandscapeHeight = 0;

	private boolean isPanZoomEnabled = true;

	private boolean isTripplet;

	/**
	 * Bit flags ORed per contact in a touch frame. A new contact gets DOWN|INRANGE|INCONTACT =
	 * 1+8+16 = 25 (logged as 0x19), and a held contact gets UPDATE|INRANGE|INCONTACT = 26 (0x1a).
	 */
	final int CONTACT_FLAG_DOWN       = 1;
	final int CONTACT_FLAG_UPDATE     = 2;
	final int CONTACT_FLAG_UP         = 4;
	final int CONTACT_FLAG_INRANGE    = 8;
	final int CONTACT_FLAG_INCONTACT  =  16;
	final int CONTACT_FLAG_CANCELED   =  32;


	/**
	 * A test for the S-Pen/Stylus.
	 */
	private boolean isPenOrMouseEvent;

	/**
	 * Set while the S-Pen or a mouse is moving. When the left button
	 * is released after such motion, no tap sound is played.
	 *
	 * NOTE: This does not affect right mouse buttons.
	 */
	private boolean isPenOrMouseInMotion;

	/**
	 * Flag makes sure tap sound is played only once.
	 */
	private boolean isTapSoundEnabled;

	/**
	 * Button number reported by WrapMotionEvent for the latest pen or mouse event; ACTION_DOWN
	 * maps 1, 2 and 3 to sendMotion codes 0, 2 and 3.
	 */
	private int penOrMouseButton;

	Handler scrollHandler = new Handler();
	/**
	 * Set only by setupRightMouseClickService; the attach and detach callbacks bind and unbind
	 * with it under the same device check.
	 */
	ServiceConnection mConnection = null;

	/**
	 * Posted after taps. It returns early if the activity is finishing and re-reads
	 * isTapSoundEnabled when it runs, so a move or second finger that clears the flag during the
	 * 250 ms delay set on ACTION_UP silences it.
	 */
	Runnable tapper = new Runnable() {
		public void run() {
			if((activity != null) && (activity.isFinishing() == true)) {
				return;
			}
			if(isTapSoundEnabled)
				activity.getSoundManager().playSound(1);
		}
	};

	/**
	 * Zeroes the vertical translation, copies the result into savedMatrix so the next gesture
	 * starts from it, and posts a redraw through the view's own handler.
	 */
	Runnable dropDownFixer = new Runnable() {
		public void run() {
			matrix.getValues(matBuf);
			matBuf[Matrix.MTRANS_Y] = 0;
			matrix.setValues(matBuf);
			savedMatrix.set(matrix);
			getHandler().post(new Runnable() {
				public void run() {
					invalidate();
				}
			});
		}
	};

	/**
	 * Attaches mMouseInputListener to the bound service; onServiceConnected calls it right after
	 * mCiscoService is set, and a RemoteException is only logged.
	 */
	void registerMouseInputListener()
	{
		if(mCiscoService != null)
		{
			try {
				mCiscoService.registerMouseRightButtonListener(mMouseInputListener);
			} catch (RemoteException e) {
				LogWrapper.v("Registering MouseInputListener");
			}
		}
	}

	void unregisterMouseInputListener()
	{
		if(mCiscoService != null)
		{
			try {
				mCiscoService.unregisterMouseRightButtonListener(mMouseInputListener);
			} catch (RemoteException e) { }
		}
	}



	/**
	 * Animates a fling as a pan. The total distance is split over duration/33 slices. Each pass of
	 * run() posts Doit to the activity handler, blocks on lock until Doit has applied the step (or
	 * 1 s passes), then sleeps out the rest of the 33 ms slice. Example: the 1000 ms used by
	 * onFling gives 30 slices, so a 600 px fling starts at 20 px per slice.
	 */
	class Flinger extends Thread implements Runnable {
		public static final float FLINGYNESS = 0.18f;
		protected static final float FLINGER_DECAY = 0.98f;
		private Runnable callback;
		private float dx;
		private float dy;
		private long time;
		private long nextTime;
		private long sliceTime;
		private long elapsed;
		private final int THIRTIETH_OF_SECOND = 33;
		private final Object lock = new Object();
		private final Doit doit = new Doit();
		private long duration;
		private int numSlices;

		public Flinger(long duration, int dX, int dY) {
			super("Flinger-"+duration+"-["+dX+","+dY+"]");
			this.duration = duration;
			numSlices = (int)(duration / THIRTIETH_OF_SECOND);
			dx = (float)dX/numSlices;
			dy = (float)dY/numSlices;
		}

		public Flinger(long duration, int dX, int dY, Runnable callback) {
			this(duration, dX, dY);
			this.callback = callback;
		}

		public void unlock() {
			synchronized (lock) {
				lock.notify();
			}
		}

		@Override
		public void run() {
			time = System.currentTimeMillis();
			sliceTime = elapsed = 0;

			flinging = true;
			// Stops when flinging is cleared by a new touch, when elapsed time reaches duration,
			// or when the step falls to 5 px or less. With decay 0.98 a 20 px step needs about 69
			// slices to reach 5 px, so a 1000 ms fling of that size ends on time after about 30
			// slices instead, with a step near 10.9 px.
			while(flinging && (duration - elapsed) > 0 && FloatMath.sqrt(dx*dx + dy*dy) > 5f) {
				synchronized (lock) {
					activity.getHandler().post(doit);
					try {
						lock.wait(1000);
					} catch (InterruptedException ex) {
					}
				}
				// Elapsed time includes the wait for the UI thread, so a slow handler cuts the
				// number of steps, not the duration.
				nextTime = System.currentTimeMillis();
				sliceTime = nextTime - time;
				elapsed += sliceTime;
				try {
					if(sliceTime < THIRTIETH_OF_SECOND) {
						sleep(THIRTIETH_OF_SECOND - sliceTime);
					}
				} catch (InterruptedException e) {
				}
				time = nextTime;
			}
			flinging = false;

			if(callback != null)
				callback.run();
		}

		/**
		 * Runs on the UI thread. It applies the current step through translate(), which trims it
		 * to the allowed pan range, decays it by 2 %, re-snapshots savedMatrix, redraws and wakes
		 * run().
		 */
		private class Doit implements Runnable {

			@Override
			public void run() {
				translate(dx, dy);
				dx *= FLINGER_DECAY;
				dy *= FLINGER_DECAY;
				savedMatrix.set(matrix);
				invalidate();
				unlock();
			}

		}

	}

	/**
	 * Animates to one of two fit scales. The constructor runs on the calling thread: it reads the
	 * current scale and translation, picks scaleTo and flips zoomToDim so the next call picks the
	 * other fit. run() then steps scale and translation linearly, posting doIt for each step and
	 * waiting for it.
	 */
	public class ZoomFitter extends Thread implements Runnable {

		private final Object lock = new Object();
		private double deltaZ; // change in Z per time slice
		private double deltaX; // change in X per time slice
		private double deltaY; // change in Y per time slice
		private long time;
		private long nextTime;
		private long sliceTime;
		private long elapsed;
		private int count;
		private final long THIRTIETH_OF_SECOND = 33;
		private final long duration = 500;
		private final int steps = 15;
		private Runnable doIt;

		private double scale;
		private double scaleFrom;
		private double scaleTo;
		private double xDist;
		private double yDist;

		public ZoomFitter() {
			super("ZoomFitter");
			savedMatrix.set(matrix);
			matrix.getValues(matBuf);
			scale = matBuf[Matrix.MSCALE_X];
			xDist = matBuf[Matrix.MTRANS_X];
			yDist = matBuf[Matrix.MTRANS_Y];
			// In portrait, SMALLEST fits the session width (content width / session width) and
			// LARGEST fits the height; landscape is the reverse. Example: portrait content 800 px
			// wide and a 1600 px session give scaleTo 0.5, and the next call fits height.
			if(! isLandscape()) {
				if(zoomToDim == ZoomToDimension.SMALLEST) {
					scaleTo = (double) getContentWidth() / activity.getSessionWidth();
					zoomToDim = ZoomToDimension.LARGEST;
				} else {
					scaleTo = (double) getContentHeight() / activity.getSessionHeight();
					zoomToDim = ZoomToDimension.SMALLEST;
				}
			} else {
				if(zoomToDim == ZoomToDimension.SMALLEST) {
					scaleTo = (double) getContentHeight() / activity.getSessionHeight();
					zoomToDim = ZoomToDimension.LARGEST;
				} else {
					scaleTo = (double) getContentWidth() / activity.getSessionWidth();
					zoomToDim = ZoomToDimension.SMALLEST;
				}
			}

			// Fifteen equal steps. Example: scale 1.0 to 0.5 gives deltaZ -0.0333, and a
			// translation of (-300, -150) moves by (20, 10) toward 0 on each step.
			deltaZ = (scaleTo - scale)/steps;
			deltaX = xDist /steps;
			deltaY = yDist /steps;
			scaleFrom = scale;
			time = System.currentTimeMillis();
			sliceTime = elapsed = 0;

			// Runs on the UI thread with the pivot at the origin. It writes scaleFrom and the
			// current xDist/yDist straight into matrix, then wakes run(). If rendering has stopped
			// it only logs, so run() waits out its 1 s timeout.
			doIt = new Runnable() {
				public void run() {
					if(activity != null && activity.rendering) {
						mid.x = mid.y = 0;
						setScale(scaleFrom);
						setTranslate(xDist,yDist);
						savedMatrix.set(matrix);
						invalidate();
						unlock();
					} else {
						LogWrapper.w("Abrubtly stopped rendering.");
					}
				}
			};
		}

		public void unlock() {
			synchronized (lock) {
				lock.notify();
			}
		}

		public void run() {
			sliceTime = 0;
			count = 0;
			// The loop ends after 500 ms, after 15 steps, once scaleFrom is within EPSILON of
			// scaleTo, or once it has passed the target. The conditional picks < or > from whether
			// the starting scale was below scaleTo.
			while((500 - elapsed) > 0 &&
					((scale < scaleTo)?(scaleFrom < scaleTo):(scaleFrom > scaleTo)) &&
					Math.abs(scaleFrom - scaleTo) > EPSILON &&
					count < steps) {

				if(activity == null || (! activity.rendering)) {
					LogWrapper.w("Abrubtly stopped rendering.");
					return;
				}

				synchronized (lock) {
					activity.getHandler().post(doIt);
					try {
						lock.wait(1000);
					} catch (InterruptedException ex) {
					}
				}
				nextTime = System.currentTimeMillis();
				sliceTime = nextTime - time;
				elapsed += sliceTime;
				try {
					if(sliceTime < THIRTIETH_OF_SECOND) {
						sleep(THIRTIETH_OF_SECOND - sliceTime);
					}
				} catch (InterruptedException e) {
				}
				time = nextTime;

				scaleFrom += deltaZ;
				xDist -= deltaX;
				yDist -= deltaY;
				count++;
			} // while

			// The exact target with zero translation is posted once more, so step rounding or a
			// time-out still lands on the fit scale.
			scaleFrom = scaleTo;
			xDist = yDist = 0;
			activity.getHandler().post(doIt);
		}

	}

	/**
	 * Threads waiting to be started by queueWorker. The list's own monitor guards it, and
	 * producers notify it after adding.
	 */
	List<Thread> queue;
	private QueueWorker queueWorker;

	/**
	 * Starts queued threads in FIFO order from one background loop. start() does not wait for the
	 * thread to finish, so a fling, zoom or touch guard may still be running when the next one
	 * starts.
	 */
	public class QueueWorker extends Thread implements Runnable {

		private boolean qwork = true;

		public QueueWorker() {
			super("QueueWorker");
		}

		public void run() {
			while(qwork) {
				synchronized(queue) {
					// Only the wait belongs to this test. The emptiness check below runs on every
					// pass, so waking with an empty queue, as halt's interrupt does, starts
					// nothing.
					if(queue.isEmpty())
						try {
							queue.wait();
						} catch (InterruptedException e) {
						}

						if(! queue.isEmpty())
							queue.remove(0).start(); // dispatch
				}
				System.gc();
			}
		}

		/**
		 * Clears the flag before interrupting, so the loop exits once woken; queued threads that
		 * never started are dropped.
		 */
		public void halt() {
			qwork = false;
			queue.clear();
			interrupt();
		}

	}

	private int lastX = 0;
	private int lastY = 0;
	private int lastKnownX = 0;
	private int lastKnownY = 0;
	private int scrollDir = 0;
	private int swapMouseButtons = 0;
	/**
	 * Double-tap radius in pixels: 18 times the activity's display scale, rounded. Example: a
	 * scale of 1.5 gives 27.
	 */
	private int SPACE_FUZZ;
	private long lastTouchEvent = 0;
	/**
	 * Set by onLongPress. While it is set, handleDrag sends moves and the up to the session as a
	 * drag, and an up within 1 px of the down also posts a delayed code 3.
	 */
	private boolean dragOrRightClick = false;

	/**
	 * True from the moment a TouchGuard is constructed until its sleep ends; while set it blocks
	 * one-finger panning and flings.
	 */
	public boolean touchGuard;
	/**
	 * Cleared by onScroll during a one-finger scroll and set again on ACTION_UP.
	 */
	private boolean newScrollEvent = true;
	/**
	 * Written on the UI thread by touch handling and read by Flinger.run on its own thread;
	 * clearing it stops a running fling.
	 */
	boolean flinging;
	/**
	 * Stops a held hardware right button from sending code 3 more than once before it is released.
	 */
	private boolean hwRightMouseBtnDn = false;

	private AbstractSessionActivity activity;

	enum ZoomToDimension { SMALLEST, LARGEST };
	/**
	 * Chooses which fit ZoomFitter targets next; both ZoomFitter and onSizeChanged flip it.
	 */
	public ZoomToDimension zoomToDim = ZoomToDimension.SMALLEST;
	/**
	 * Makes handleDrag send code 0 before the first drag move after a long press.
	 */
	private boolean needFirstDown = false;
	private GestureDetector gestureScanner;
	// Pinch zoom stuff
	private boolean pinchZoomOrScroll = false;
	private float ds = 0;
	/**
	 * start is the last touch point: the pan reference for one-finger moves and the scroll origin
	 * for two-finger gestures. mid is the pivot that scale() zooms around.
	 */
	PointF start = new PointF();
	PointF mid = new PointF();
	float oldDist = 1f;
	/**
	 * Scratch point shared by doScale and sendMotion for mapping screen coordinates to session
	 * pixels.
	 */
	private float[] ptBuf;

	/**
	 * Live session-to-screen transform drawn by onDraw. savedMatrix is the snapshot scale()
	 * reverts to when the zoom leaves its range, so callers copy matrix into it before scaling.
	 * inverse is scratch space for mapping points back.
	 */
	private Matrix matrix;

	private Matrix savedMatrix;
	private Matrix inverse;
	/**
	 * Scratch array for Matrix.getValues/setValues that many methods rewrite in place. zoom()
	 * reads it right after scale() returns, when it still holds the clamped values.
	 */
	private float[] matBuf;


	public SessionDrawingView(AbstractSessionActivity activity, Context context) {
		super(context);
		this.activity = activity;
		SPACE_FUZZ = (int) (18f * activity.getDScale() + 0.5f);

		requestFocus();
		setFocusableInTouchMode(true);

		gestureScanner = new GestureDetector(this);

		// Only for the device type DeviceUtils checks here: builds the service connection and
		// right-button listener that onAttachedToWindow binds.
		if(DeviceUtils.isCius()){
			setupRightMouseClickService();
		}

		matrix   = new Matrix();
		savedMatrix   = new Matrix();
		inverse  = new Matrix();
		setScaleType(ScaleType.MATRIX);

		ptBuf = new float[2];
		matBuf = new float[9];

		// The worker runs until cleanup(); restore() replaces both the queue and the worker.
		queue = new ArrayList<Thread>();
		queueWorker = new QueueWorker();
		queueWorker.start();

		// scrollDir 1 inverts the direction of two-finger scrolls. swapMouseButtons is passed to
		// processTouch on every sendMotion.
		scrollDir = Settings.getInstance(activity).invertScrolling() ? 1 : 0;
		swapMouseButtons = Settings.getInstance(activity).swapMouseButtons() ? 1 : 0;
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (activity != null) {
			// Holds the activity's bitmap lock while drawing, so other code taking the same lock
			// waits until the draw ends.
			synchronized (activity.getBitmapLock()) {
				if(canvas != null && activity.getBitmap() != null) {
					canvas.drawBitmap(activity.getBitmap(), matrix, activity.getPaint());
				}
			}
		}
	}

	public void onConfigurationChanged(Configuration config) {
		LogWrapper.i("config changed");
		// In landscape with the keyboard hidden, the keyboard height is set to 70 % of the content
		// height.
		if(config.orientation == Configuration.ORIENTATION_LANDSCAPE && config.keyboardHidden ==  Configuration.KEYBOARDHIDDEN_YES) {
			// keyboard is dismissed
			activity.setKBHeight((int)(getContentHeight() * 0.7f));
		}
	}

	/**
	 * Reports the view's drawing rectangle to the activity as the visible area.
	 */
	protected void updateVisibleRegion() {
		Rect rect = new Rect();
		requestFocus();
		getDrawingRect(rect);
		activity.setVisible(rect);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);


		ViewUtilities.cacheScreenDimensions(activity);
		updateVisibleRegion();


		LogWrapper.i("window " + getContentWidth() + " " + getContentHeight());
		LogWrapper.i("w: "+w+" h: "+h+" ow: "+oldw+" oh: "+oldh);

		LogWrapper.i("width " + getContentWidth() + " height " + getContentHeight());
		// The touch pointer view is moved only when the size actually changed.
		if(w != oldw || h != oldh) {
			// reposition the touch pointer
			if(activity.getTouchPointerView() != null) {
				activity.getTouchPointerView().rePosition(w, h, oldw, oldh);
			}
		}

		// Track the greatest size seen for each orientation.
		if(isPortrait()) {
			if(greatestPortraitHeight < h)
				greatestPortraitHeight = h;
			if(greatestPortraitWidth < w)
				greatestPortraitWidth = w;
		} else {
			if(greatestLandscapeHeight < h)
				greatestLandscapeHeight = h;
			if(greatestLandscapeWidth < w)
				greatestLandscapeWidth= w;
		}
		boolean isSBEnabled = Settings.getInstance(activity).statusBarEnabled();
		// Same width but less height means the space was taken by the keyboard. Example: oldh
		// 1200, h 700, a 50 px status bar and no menu bar give a keyboard height of 550. A taller
		// or unchanged height with the same width changes nothing here.
		if(w == oldw) {
			if(h < oldh) {
				// the height lost is taken as the space needed for the keyboard
				ViewUtilities.cacheScreenDimensions(activity);

				int sb = (isSBEnabled) ?ViewUtilities.STATUS_BAR_HEIGHT:0;
				int mb = ViewUtilities.MENU_BAR_HEIGHT;

				activity.setKBHeight(oldh - h + sb + mb);
			}
		} else if (oldw == 0){ // first layout of the view

			// First layout: the keyboard height is 70 % of the height plus two status bars on
			// phones (when the status bar is on) and one menu bar on tablets.
			int delta = 0;

			if((isSBEnabled) && (DeviceUtils.isPhone())) {
				// Double take on status bar
				delta += 2 * ViewUtilities.STATUS_BAR_HEIGHT;
			}
			if(DeviceUtils.isTablet()) {
				delta += ViewUtilities.MENU_BAR_HEIGHT;
			}

			// Set keyboard bounds
			activity.setKBHeight((int) (h * 0.7f) + delta);

		} else { // the width changed after the first layout
			// Width change after layout. This flip is undone by the ZoomFitter constructor, so
			// zoomToDim ends where it began, but the fit is chosen from the flipped value.
			// Example: SMALLEST, rotate to landscape, flip to LARGEST, and ZoomFitter fits the
			// width and sets SMALLEST again.
			if(oldw != w) {
				if(zoomToDim == ZoomToDimension.LARGEST)
					zoomToDim = ZoomToDimension.SMALLEST;
				else
					zoomToDim = ZoomToDimension.LARGEST;
				quickZoom();
			}
		}
		activity.updateBorderPadding();
	}

	@Override
	public SessionInputConnection onCreateInputConnection(EditorInfo outAttrs) {
		KeyboardUtils.debugKeyboard(activity, outAttrs);

		// No extract or fullscreen editor. TYPE_NULL is 0, so the type is text with the password
		// variation.
		outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI;
		outAttrs.imeOptions = (outAttrs.imeOptions | EditorInfo.IME_FLAG_NO_FULLSCREEN);
		outAttrs.inputType = EditorInfo.TYPE_CLASS_TEXT;
		outAttrs.inputType = (outAttrs.inputType | EditorInfo.TYPE_NULL);
		outAttrs.inputType = (outAttrs.inputType | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);

		// Phonetic keyboards get plain text without the password variation.
		if (KeyboardUtils.isPhonetic(activity)) {
			// for phonetic english we need to do this
			LogWrapper.i("Phonetic keyboard detected.");
			outAttrs.inputType =  EditorInfo.TYPE_CLASS_TEXT;
			outAttrs.inputType =  (outAttrs.inputType  | EditorInfo.TYPE_NULL);
		}

		return activity.onCreateInputConnection(this, outAttrs);
	}

	@Override
	@SuppressLint("NewApi")
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		int actionPointerIndex = -1;
		// With multi-touch on and neither keyboard up, every pointer is mapped to session pixels
		// and sent as one touch frame, and the event is consumed without any local pan, zoom or
		// tap handling.
		if(activity.multiTouchSuppotEnabled == 1) {
			if(!activity.keyboardManager.kbUp && !activity.keyboardManager.fnUp) {
				int pointerCount = event.getPointerCount();
				int[] X = new int[pointerCount];
				int[] Y = new int[pointerCount];
				int[] mFlag = new int[pointerCount];
				int pn = 0;
				int i=0;
				// getAction() is not masked here, so the pointer index stays in the upper byte.
				// ACTION_MOVE and ACTION_UP match regardless.
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					for (i=0;i<pointerCount;i++,pn++) {
						doScale(event.getX(i), event.getY(i));
						X[pn] = (int)ptBuf[0];
						Y[pn] = (int)ptBuf[1];
						mFlag[pn] = CONTACT_FLAG_DOWN | CONTACT_FLAG_INRANGE | CONTACT_FLAG_INCONTACT;
						LogWrapper.v("SessionDrawingView.onTouchEvent "+pointerCount+"-"+i+"; id="+event.getPointerId(i)
								+" act=0x"+String.format("%02x", mFlag[pn])+"; x="+(int)event.getX(i)+", "+ptBuf[0]
								+"; y="+(int)event.getY(i)+", "+ptBuf[1]);
					}
					activity.rdpSendTouchFrameWithContacts(X,Y,mFlag);
					return true;
				case MotionEvent.ACTION_UP:
					for (i=0;i<pointerCount;i++,pn++) {
						doScale(event.getX(i), event.getY(i));
						X[pn] = (int)ptBuf[0];
						Y[pn] = (int)ptBuf[1];
						mFlag[pn] = CONTACT_FLAG_UP;
						LogWrapper.v("SessionDrawingView.onTouchEvent "+pointerCount+"-"+i+"; id="+event.getPointerId(i)
								+" act=0x"+String.format("%02x", mFlag[pn])+"; x="+(int)event.getX(i)+", "+ptBuf[0]
								+"; y="+(int)event.getY(i)+", "+ptBuf[1]);
					}
					activity.rdpSendTouchFrameWithContacts(X,Y,mFlag);
					return true;
				case MotionEvent.ACTION_MOVE: 
					for (i=0;i<pointerCount;i++,pn++) {
						doScale(event.getX(i), event.getY(i));
						X[pn] = (int)ptBuf[0];
						Y[pn] = (int)ptBuf[1];
						mFlag[pn] = CONTACT_FLAG_UPDATE | CONTACT_FLAG_INRANGE | CONTACT_FLAG_INCONTACT;
						LogWrapper.v("SessionDrawingView.onTouchEvent "+pointerCount+"-"+i+"; id="+event.getPointerId(i)
								+" act=0x"+String.format("%02x", mFlag[pn])+"; x="+(int)event.getX(i)+", "+ptBuf[0]
								+"; y="+(int)event.getY(i)+", "+ptBuf[1]);
					}
					activity.rdpSendTouchFrameWithContacts(X,Y,mFlag);
					return true;
				case MotionEvent.ACTION_POINTER_DOWN:
				// 0x105 and 0x205 are a second or third finger going down. A fourth finger's code,
				// or a cancel, reaches default and falls through to local handling below.
				case 0x105: // ACTION_POINTER_2_DOWN
				case 0x205: // ACTION_POINTER_3_DOWN
					actionPointerIndex = event.getActionIndex();
					LogWrapper.v("SessionDrawingView.onTouchEvent actionIndex="+actionPointerIndex);
					for (pn = 0, i=0; i < pointerCount; i++,pn++) {
						doScale(event.getX(i), event.getY(i));
						X[pn] = (int)ptBuf[0];
						Y[pn] = (int)ptBuf[1];
						// Only the finger that changed gets DOWN; the others are reported as
						// updates in the same frame.
						if( i == actionPointerIndex)
							mFlag[pn] = CONTACT_FLAG_DOWN | CONTACT_FLAG_INRANGE | CONTACT_FLAG_INCONTACT;
						else
							mFlag[pn] = CONTACT_FLAG_UPDATE | CONTACT_FLAG_INRANGE | CONTACT_FLAG_INCONTACT;
						LogWrapper.v("SessionDrawingView.onTouchEvent "+pointerCount+"-"+i+"; id="+event.getPointerId(i)
								+" act=0x"+String.format("%02x", mFlag[pn])+"; x="+(int)event.getX(i)+", "+ptBuf[0]
								+"; y="+(int)event.getY(i)+", "+ptBuf[1]);
					}
					activity.rdpSendTouchFrameWithContacts(X,Y,mFlag);
					return true;
				case MotionEvent.ACTION_POINTER_UP:
				case 0x106: // ACTION_POINTER_2_UP
				case 0x206: // ACTION_POINTER_3_UP
					actionPointerIndex = event.getActionIndex();
					LogWrapper.v("SessionDrawingView.onTouchEvent actionIndex="+actionPointerIndex);
					for (pn = 0, i=0; i < pointerCount; i++,pn++) {
						doScale(event.getX(i), event.getY(i));
						X[pn] = (int)ptBuf[0];
						Y[pn] = (int)ptBuf[1];
						if( i == actionPointerIndex)
							mFlag[pn] = CONTACT_FLAG_UP;
						else
							mFlag[pn] = CONTACT_FLAG_UPDATE | CONTACT_FLAG_INRANGE | CONTACT_FLAG_INCONTACT;
						LogWrapper.v("SessionDrawingView.onTouchEvent "+pointerCount+"-"+i+"; id="+event.getPointerId(i)
								+" act=0x"+String.format("%02x", mFlag[pn])+"; x="+(int)event.getX(i)+", "+ptBuf[0]
								+"; y="+(int)event.getY(i)+", "+ptBuf[1]);
					}
					activity.rdpSendTouchFrameWithContacts(X,Y,mFlag);
					return true;
				default:
					LogWrapper.v("SessionDrawingView.onTouchEvent "+pointerCount+" "+"?????");
					break;
				}
			}
		}

		// Local handling for events not sent as touch frames.
		WrapMotionEvent wmEvent = WrapMotionEvent.wrap(event);
		PointF cacheMid = new PointF();

		if(wmEvent.isPenOrMouseEvent()) {
			LogWrapper.i("Pen or Mouse event");
			isPenOrMouseEvent = true;
			this.penOrMouseButton = wmEvent.getButton();
		} else {
			isPenOrMouseEvent = false;
		}

		switch (wmEvent.getAction() & MotionEvent.ACTION_MASK) {

		case MotionEvent.ACTION_DOWN:
			if(isPenOrMouseEvent) {
				// Pen or mouse presses go straight to the session; any other button number falls
				// through to the button-state checks.
				if (penOrMouseButton == 1) {
					sendMotion(0,(int)event.getX(),(int)event.getY());
					return true;
				}
				else if (penOrMouseButton == 2) {
					sendMotion(2,(int)event.getX(),(int)event.getY());
					return true;
				}
				else if (penOrMouseButton == 3) {
					sendMotion(3,(int)event.getX(),(int)event.getY());
					return true;
				}
			}
			// getButtonState() exists from API 14, hence the version test; only a secondary button
			// is acted on.
			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
				int buttons = event.getButtonState();
				if((buttons & MotionEvent.BUTTON_PRIMARY) > 0) {
					LogWrapper.i("Primary Mouse Button Event");
				}
				// The right mouse button is sent as a right click here
				if((buttons & MotionEvent.BUTTON_SECONDARY) > 0) {
					LogWrapper.i("Secondary Mouse Button Event");
					hwRightMouseBtnDn = true;
					sendMotion(3,(int)event.getX(),(int)event.getY());
					return true;
				}
				if((buttons & MotionEvent.BUTTON_TERTIARY) > 0) {
					LogWrapper.i("Tertiary Mouse Button Event");
				}
			}
			// A new finger gesture: snapshot the matrix, reset the gesture state and take this
			// point as the pan origin.
			isPenOrMouseEvent = false;
			savedMatrix.set(matrix);
			start.set(wmEvent.getX(), wmEvent.getY());
			pinchZoomOrScroll = false;
			flinging = false;
			dragOrRightClick = false;
			isTapSoundEnabled = true;
			ds = 0;
			lastKnownX = (int) start.x;
			lastKnownY = (int) start.y;
			lastDy = 0;
			break;

		case MotionEvent.ACTION_UP:

			// A pen or mouse release always sends code 1. The tap sound plays only if the pointer
			// did not move while down.
			if(wmEvent.isPenOrMouseEvent()) {
				sendMotion(1,(int)event.getX(),(int)event.getY());
				if(activity.isTapSoundOn() && (!isPenOrMouseInMotion)) {
					LogWrapper.i("pen is tapping");
					// sound pen taps
					activity.getHandler().post(tapper);
				}
				isPenOrMouseInMotion = false;
				return true;
			}
			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
				int buttons = event.getButtonState();
				if((buttons & MotionEvent.BUTTON_PRIMARY) > 0) {
					LogWrapper.i("Primary Mouse Button Up Event");
				}
				// Right mouse button click 
				if((buttons & MotionEvent.BUTTON_SECONDARY) > 0) {
					LogWrapper.i("Secondary Mouse Button Up Event");
					hwRightMouseBtnDn = false;
					return true;
				}
				if((buttons & MotionEvent.BUTTON_TERTIARY) > 0) {
					LogWrapper.i("Tertiary Mouse Button Up Event");
				}
			}

			pinchZoomOrScroll = false;
			savedMatrix.set(matrix);
			float ex = event.getX();
			float ey = event.getY();
			// An up within 1 px of the down after a long press posts code 3 at the release point
			// 100 ms later, skipped if the activity is finishing by then.
			float dxs = start.x - ex;
			float dys = start.y - ey;

			ds = FloatMath.sqrt(dxs * dxs + dys * dys);
			if(ds < 1.0f && dragOrRightClick) {
				activity.getHandler().postDelayed(new Runnable() {
					@Override public void run() {
						if((activity != null) && (activity.isFinishing() == false)) {
							sendMotion(3, (int) ex, (int) ey);
						}
					}
				}, 100);
			}

			lastKnownX = (int) ex;
			lastKnownY = (int) ey;

			// The sound is delayed 250 ms so a second finger can cancel it through
			// removeCallbacks.
			if(activity.isTapSoundOn() && isTapSoundEnabled) {
				activity.getHandler().postDelayed(tapper, 250);
			}
			break;

		case MotionEvent.ACTION_MOVE:
			// Pen or mouse moves are sent as code 2 and mark the pointer as moving, which silences
			// its tap sound on release.
			if(isPenOrMouseEvent) { // Sends position and checks for clicks
				LogWrapper.i("hover-move "+event.getX()+","+event.getY());
				sendMotion(2,(int)event.getX(),(int)event.getY());
				isPenOrMouseInMotion = true;
				return true;
			}
			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
				int buttons = event.getButtonState();
				// Moves with the right mouse button held are sent as mouse moves
				if((buttons & MotionEvent.BUTTON_SECONDARY) > 0) {
					LogWrapper.i("Secondary Mouse Button Event");
					sendMotion(2,(int)event.getX(),(int)event.getY());
					return true;
				}
			}

			isTapSoundEnabled = false;

			// Two fingers after a pinch start: gest compares the change in finger spacing with the
			// vertical travel of the midpoint since start. Values up to 1 + EPSILON mean scroll,
			// larger ones mean zoom.
			if (pinchZoomOrScroll && wmEvent.getPointerCount() > 1) {
				// TWO FINGER GESTURE
				newDist = spacing(wmEvent);
				midPoint(cacheMid, wmEvent);

				float adx = Math.abs(newDist-oldDist);
				float dy = (cacheMid.y - start.y);
				float ady = Math.abs(dy);
				double gest = adx / ady;
				// Example: spacing changed 10 px while the midpoint moved 40 px, so gest is 0.25
				// and the gesture scrolls. With no change in either, gest is NaN, the test is
				// false and the zoom branch runs with a ratio of 1.
				if(gest-1.0 < EPSILON) { // scroll
					int dir = 0;
					if (scrollDir == 1) {
						dir = 1;
					}
					else {
						dir = 0;
					}
					matrix.getValues(matBuf);
					// dy is measured from start, which is not moved while scrolling, so lastDy
					// records where the last step was sent, and a step goes out only after another
					// MIN_SCROLL_DY of travel.
					if (Math.abs((dy-lastDy)/matBuf[Matrix.MSCALE_X]) > MIN_SCROLL_DY) {
						// With scrollDir 0, fingers moving down send 1 and up send 0; scrollDir 1
						// swaps them.
						activity.handleScroll(dy > 0 ? (dir == 0 ? 1 : 0) : dir, (int) cacheMid.x, (int) cacheMid.y);
						lastDy = dy;
					}
					break;
				} else {
					// Zoom by the spacing ratio around mid. Example: spacing going from 100 to 200
					// px gives a factor of 2. The new spacing becomes the base for the next move.
					float zm = (newDist / oldDist);
					savedMatrix.set(matrix);
					if(isPanZoomEnabled)
						scale(zm);
					oldDist = newDist;
					start.set(cacheMid.x, cacheMid.y);
					break;
				}

			} else if(!dragOrRightClick && !touchGuard) { // ONE FINGER GESTURE
				float dx = event.getX() - start.x;
				float dy = event.getY() - start.y;
				start.set(event.getX(), event.getY());
				savedMatrix.set(matrix);
				if(isPanZoomEnabled)
					translate(dx, dy);

				lastKnownX = (int) event.getX();
				lastKnownY = (int) event.getY();
			} else if (touchGuard) {
				start.set(event.getX(), event.getY());
				lastKnownX = (int) start.x;
				lastKnownY = (int) start.y;
			}
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			flinging = false;
			int pCount = wmEvent.getPointerCount();

			LogWrapper.i("pointer count "+pCount);
			if(pCount > 1) {
				activity.getHandler().removeCallbacks(tapper);
				isTapSoundEnabled = false;
			}

			// A third finger toggles the keyboard, and isTripplet makes the next single tap up a
			// no-op.
			if (pCount == 3) {
				isTripplet = true;
				// Brings up keyboard
				activity.keyboardManager.keyboardEvent();
				performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
				break;
			}
			// A pinch starts only if the two fingers are more than 10 px apart; mid becomes the
			// zoom pivot and any long-press drag is dropped.
			oldDist = spacing(wmEvent);
			if (oldDist > 10f) {
				savedMatrix.set(matrix);
				midPoint(mid, wmEvent);
				pinchZoomOrScroll = true;
				dragOrRightClick = false;
			}
			break;

		case MotionEvent.ACTION_POINTER_UP:
			// Lifting one finger of several blocks panning and flinging for 500 ms, so the
			// remaining finger does not pan the view.
			synchronized(queue) {
				queue.add(new TouchGuard(500));
				queue.notify();
			}
			break;

		default:
			break;

		} // switch action

		if (!newScrollEvent && event.getAction() == MotionEvent.ACTION_UP) {
			newScrollEvent = true;
		} else if (newScrollEvent && event.getAction() == MotionEvent.ACTION_DOWN) {
		}
		setImageMatrix(matrix);
		// While dragging, handleDrag consumes moves and the up; any other event, and every event
		// outside drag mode, goes to the gesture detector.
		if (dragOrRightClick && handleDrag(event))
			return true;
		else
			// finally use detector to spot remaining event
			return gestureScanner.onTouchEvent(event);
	}



	/**
	 * Maps a screen point through the inverted matrix into ptBuf, in session pixels.
	 */
	private void doScale(float x, float y) {
		ptBuf[0] = x;
		ptBuf[1] = y;
		matrix.invert(inverse);
		inverse.mapPoints(ptBuf);
	}

	/**
	 * Names a raw, unmasked action code for logging; unknown codes come back as "ACTION_???_" plus
	 * the number.
	 */
	private String getActionString(int action) {
		String sAction;
		switch (action) {
		case MotionEvent.ACTION_POINTER_DOWN:            // 0x0005
			sAction = "ACTION_POINTER_DOWN";
			break;
		case MotionEvent.ACTION_DOWN:
			sAction = "ACTION_DOWN";
			break;
		case MotionEvent.ACTION_UP:                      // 0x0001
			sAction = "ACTION_UP";
			break;
		case MotionEvent.ACTION_POINTER_UP:              // 0x0006
			sAction = "ACTION_POINTER_UP";
			break;
		case MotionEvent.ACTION_MOVE:                    // 0x0002
			sAction = "ACTION_MOVE";
			break;
		case MotionEvent.ACTION_POINTER_2_DOWN:			 // 0x0105
			sAction = "ACTION_POINTER_2_DOWN";
			break;
		case MotionEvent.ACTION_POINTER_2_UP:			 // 0x0106
			sAction = "ACTION_POINTER_2_UP";
			break;	
		case 0x205: // ACTION_POINTER_3_DOWN
			sAction = "ACTION_POINTER_3_DOWN";
			break;
		case 0x206: // ACTION_POINTER_3_UP
			sAction = "ACTION_POINTER_3_UP";
			break;
			
			
		default:
			sAction = "ACTION_???_"+action;
		break;
		}
		
		return sAction;
	}




	/**
	 * Records the point as the last known position. A move sends code 0 first if a long press just
	 * armed the drag, then code 2; an up sends code 1 and ends drag mode. Other actions return
	 * false.
	 */
	private boolean handleDrag(MotionEvent event) {
		boolean consumed = false;
		lastKnownX = (int) event.getX();
		lastKnownY = (int) event.getY();
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if (needFirstDown) {
				sendMotion(0,(int)event.getX(),(int)event.getY());
				needFirstDown = false;
			}
			sendMotion(2,(int)event.getX(),(int)event.getY());
			consumed = true;
		}
		else if (event.getAction() == MotionEvent.ACTION_UP) {
			sendMotion(1,(int)event.getX(),(int)event.getY());
			dragOrRightClick = false;
			consumed = true;
		}
		return consumed;
	}


	public void setScale(double scale) {
		setScale(scale, scale);
	}

	/**
	 * Writes the scale entries directly and leaves the translation as it is, so the image scales
	 * around the origin.
	 */
	public void setScale(double xS, double yS) {
		matrix.getValues(matBuf);
		matBuf[Matrix.MSCALE_X] = (float) xS;
		matBuf[Matrix.MSCALE_Y] = (float) yS;
		matrix.setValues(matBuf);
	}

	public double getScale() {
		matrix.getValues(matBuf);
		return matBuf[Matrix.MSCALE_X];
	}

	/**
	 * Precondition: savedMatrix holds the pre-scale state, since out-of-range results and pivot
	 * corrections restart from it. vw and vh are the scaled session size. Example: scale 2 on a
	 * 1024x768 session gives 2048x1536.
	 */
	public void scale(double factor) {
		matrix.getValues(matBuf);
		float prevX= matBuf[Matrix.MTRANS_X];
		float prevY = matBuf[Matrix.MTRANS_Y];
		matrix.postScale((float) factor, (float) factor, mid.x, mid.y);

		matrix.getValues(matBuf);
		float dy = matBuf[Matrix.MTRANS_Y];
		float dx = matBuf[Matrix.MTRANS_X];
		float dz = matBuf[Matrix.MSCALE_X];

		float vh = activity.getSessionHeight() * dz;
		float vw = activity.getSessionWidth() * dz;

		// Outside the zoom range the matrix is reverted; clampZoom below still sees the rejected
		// scale and translation.
		if (((dz > MAX_ZOOM)) || dz < minZoom()) {
			matrix.set(savedMatrix);
		} else {			

			// If the left edge would move right of 0, the pivot moves to x = 0. If it moved left
			// and the right edge would end within STOPZ of the view's left side, the pivot moves
			// to the old offset. The vertical test is the same. mid is a field, so these changes
			// carry into later pinch steps until the next pointer-down.
			if(dx > 0)
				mid.x = 0;
			else if(dx < prevX) {
				if(dx+vw<STOPZ) {
					mid.x = prevX;
				}
			}

			if(dy > 0)
				mid.y = 0;
			else if(dy < prevY) {
				if(dy+vh<STOPZ)
					mid.y = prevY;
			}

			// A pivot snapped to 0 on either axis means the scale is redone from savedMatrix
			// around the new pivot.
			if(mid.x==0||mid.y==0) {
				matrix.set(savedMatrix);
				matrix.postScale((float) factor, (float) factor, mid.x, mid.y); 
			}
		}
		// The values passed are the ones read right after the first postScale, before any revert
		// or redo.
		clampZoom(matrix, dx, dy, dz, vw, vh, 255, 255);
	}

	/**
	 * Clamps the scale to [minZoom(), MAX_ZOOM] and zeroes each translation whose passed value was
	 * 0 or more. Only the first four arguments are read.
	 */
	private void clampZoom(Matrix m, float dx, float dy, float zz, float sw, float sh, float rp, float bp) {
		m.getValues(matBuf);

		if (zz > MAX_ZOOM) {
			matBuf[Matrix.MSCALE_X] = (float) MAX_ZOOM;
			matBuf[Matrix.MSCALE_Y] = (float) MAX_ZOOM;
		} else if(zz < minZoom()) {
			matBuf[Matrix.MSCALE_X] = (float) minZoom();
			matBuf[Matrix.MSCALE_Y] = (float) minZoom();
		}

		if (dx >= 0) {
			matBuf[Matrix.MTRANS_X] = 0;
		}

		if (dy >= 0) {
			matBuf[Matrix.MTRANS_Y] = 0;
		}

		m.setValues(matBuf);
	}

	/**
	 * Relative zoom around the session centre mapped to the screen. Example: factor 0.25 at scale
	 * 3.5 would give 4.375, so zm becomes 4 / 3.5 - 1 = 0.143 and the result is exactly 4.0.
	 */
	public void zoom(double zoomFactor) {
		double zm = zoomFactor;

		float[] pts = new float[] { activity.getSessionWidth() / 2f, activity.getSessionHeight() / 2f };
		matrix.mapPoints(pts);
		mid.x = pts[0];
		mid.y = pts[1];

		if ((1.0 + zoomFactor) > 1.0) {
			if (getScale() * (1.0 + zoomFactor) > MAX_ZOOM) {
				zm = (MAX_ZOOM / getScale()) - 1.0;
			}
		} else {
			if (getScale() * (1.0 + zoomFactor) < minZoom()) {
				zm = (minZoom()) / getScale() - 1.0;
			}
		}

		boolean isPZ = isPanZoomEnabled;
		isPanZoomEnabled = true;
		savedMatrix.set(matrix);
		scale(1.0 + zm);
		isPanZoomEnabled = isPZ;

		// matBuf still holds the values clampZoom wrote.
		double dy = matBuf[Matrix.MTRANS_Y];
		double dx = matBuf[Matrix.MTRANS_X];

		double vh = activity.getSessionHeight() * getScale();
		double vw = activity.getSessionWidth() * getScale();
		// If the right or bottom edge ends at or left of STOPZ, it is pulled to STOPZ + 2.
		// Example: dx -1800 with vw 2000 puts the edge at 200, so dx becomes 255 - 2000 + 2 =
		// -1743.
		if ((dx + vw) <= (STOPZ)) {
			dx = STOPZ - vw + 2;
		}
		if ((dy + vh) <= (STOPZ)) {
			dy = STOPZ - vh + 2;
		}
		setTranslate(dx, dy);
	}

	/**
	 * Queues a ZoomFitter only while rendering; a finishing activity gets nothing.
	 */
	public void quickZoom() {
		if((activity != null) && (activity.isFinishing() == true)) {
			return;
		}
		if(activity.rendering) {

			LogWrapper.i("quickZoom");
			ZoomFitter zf = new ZoomFitter();
			synchronized(queue) {
				queue.add(zf);
				queue.notify();
			}
		}
	}

	/**
	 * Zoom is possible only with more than EPSILON of room before the limit.
	 */
	public boolean canZoomIn() {
		return ((MAX_ZOOM - getScale()) > EPSILON);
	}

	public boolean canZoomOut() {
		return (getScale() - minZoom()) > EPSILON;
	}

	public void setTranslate(double xDist, double yDist) {
		matrix.getValues(matBuf);
		matBuf[Matrix.MTRANS_X] = (float) xDist;
		matBuf[Matrix.MTRANS_Y] = (float) yDist;
		matrix.setValues(matBuf);
	}

	/**
	 * The requested pan is trimmed before it is applied, and clampTranslate then enforces the hard
	 * limits.
	 */
	public void translate(float dx, float dy) {
		if(isPanZoomEnabled) {
			matrix.getValues(matBuf);
			float z = matBuf[Matrix.MSCALE_X];
			float dzx = matBuf[Matrix.MTRANS_X];
			float dzy = matBuf[Matrix.MTRANS_Y];
			float sw = activity.getSessionWidth();
			float sh = activity.getSessionHeight();

			float rp = activity.getrPadding();
			float bp = activity.gettPadding();
			float sbw = sw * z;
			float sbh = sh * z;
			
			// A leftward pan that would bring the right edge (plus right padding) inside the
			// content width is cancelled. So is a pan that would move the left edge right of 0.
			float right = dzx + sbw + dx + rp;
			if(right < getContentWidth() && dx < 0) {
				dx = 0; 
			} else if (dzx+dx > 0) {
				dx = 0;
			}
			// left is the image's bottom edge after the move. An upward pan that would put it
			// above 130 px is cancelled.
			float left = dzy + dy + sbh;
			if((left < 130) && dy < 0) {
				dy = 0;
			} else if(dzy+dy >= bp) {
				dy = bp-dzy;
			}
			matrix.postTranslate(dx, dy);
			clampTranslate(matrix);
		}
	}

	/**
	 * Hard limits: the left edge is never right of 0 and the top is never below the top padding.
	 */
	private void clampTranslate(Matrix m) {
		m.getValues(matBuf);
		if (matBuf[Matrix.MTRANS_X] > 0) {
			matBuf[Matrix.MTRANS_X] = 0;

		}
		if (matBuf[Matrix.MTRANS_Y] > activity.gettPadding()) {
			matBuf[Matrix.MTRANS_Y] = activity.gettPadding();
		}
		m.setValues(matBuf);
	}

	private boolean isPortrait() {
		return (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
	}

	/**
	 * A long press arms drag mode unless it came from a pen or a pinch is active; the tap sound is
	 * re-enabled either way.
	 */
	@Override
	public void onLongPress(MotionEvent e) {
		isTapSoundEnabled = true;
		if(! WrapMotionEvent.wrap(e).isPenEvent() && !pinchZoomOrScroll) {
			dragOrRightClick = true;
			needFirstDown = true;
			performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
		}
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// Only records that the current one-finger gesture has scrolled; ACTION_UP sets the flag
		// again.
		if (!pinchZoomOrScroll && newScrollEvent) {
			newScrollEvent = false;
		}
		return true;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		LogWrapper.i("onSingleTapUp");

		// Swallows the tap that ends a three-finger keyboard gesture.
		if (isTripplet) {
			isTripplet = false;
			return true;
		}

		int currX = (int) e.getX();
		int currY = (int) e.getY();

		// A second tap close in time and place repeats the click at the first position
		if ((e.getEventTime() - lastTouchEvent < 500)
				&& (Math.abs(Math.abs(lastX) - Math.abs(currX)) < SPACE_FUZZ && Math
						.abs(Math.abs(lastY) - Math.abs(currY)) < SPACE_FUZZ)) {

			// The repeat does not update lastTouchEvent or lastX/lastY, so each further tap within
			// 500 ms of the first tap and near it snaps to the first position.
			sendMotion(0, lastX, lastY);
			sendMotion(1, lastX, lastY);

		} else {

			sendMotion(0, currX, currY);
			sendMotion(1, currX, currY);

			lastX = currX;
			lastY = currY;
			lastTouchEvent = e.getEventTime();
			lastKnownX = lastX;
			lastKnownY = lastY;

		}

		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		lastKnownX = (int) e.getX();
		lastKnownY = (int) e.getY();
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Velocity becomes a pan distance. Example: 2000 px/s times 0.18 gives 360 px over the 1 s
		// animation.
		if(activity.rendering && (! touchGuard)) {
			// scale the fling velocity into a distance to pan
			int distX = (int) (velocityX * Flinger.FLINGYNESS);
			int distY = (int) (velocityY * Flinger.FLINGYNESS);
			Flinger flinger = new Flinger(SURFACE_FLINGER_DURATION, distX, distY);
			synchronized(queue) {
				queue.add(flinger);
				queue.notify();
			}
		}
		return true;
	}






	@SuppressLint("NewApi")
	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		WrapMotionEvent wmEvent = WrapMotionEvent.wrap(event);
		boolean consume = true;
		// getAction() is not masked, so only pointer-index-0 codes match these cases.
		switch(wmEvent.getAction()) {
		// A cancel arriving here sends code 3 at its position.
		case MotionEvent.ACTION_CANCEL:
			int y = (int) event.getY();
			int x = (int) event.getX();

			sendMotion(3, x, y);
			return consume;

		case MotionEvent.ACTION_HOVER_MOVE:
			lastKnownX = (int) event.getX();
			lastKnownY = (int) event.getY();
			sendMotion(2,(int)event.getX(),(int)event.getY());
			return consume;
		// A wheel step up sends 0 and down sends 1. This case and default return false, so the
		// event stays unconsumed.
		case MotionEvent.ACTION_SCROLL:
			float scroll = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
			activity.handleScroll(scroll > 0 ? 0 : 1, (int) event.getX(), (int) event.getY());
			break;
		default:
			// it's not just hovering around
			lastKnownX = (int) event.getX();
			lastKnownY = (int) event.getY();
			break;
		}
		return false;
	}

	public void zoomOutFull() {
		quickZoom();
	}

	public int getContentWidth() {
		return ViewUtilities.getScreenWidth(activity);
	}
	public int getContentHeight() {
		return ViewUtilities.getScreenHeight(activity);
	}

	public PointF getOffset() {
		matrix.getValues(matBuf);
		return new PointF(matBuf[Matrix.MTRANS_X], matBuf[Matrix.MTRANS_Y]);
	}

	/**
	 * Fits the session's smaller screen dimension: the height in landscape and the width in
	 * portrait. Example: a 720 px high landscape view and a 1080 px session give 0.667.
	 */
	public double minZoom() {
		if(isLandscape()) {
			MIN_ZOOM = (double) getContentHeight() / activity.getSessionHeight();
		} else {
			MIN_ZOOM = (double) getContentWidth() / activity.getSessionWidth();
		}
		return MIN_ZOOM;
	}
	public boolean isLandscape() {
		return (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
	}

	/**
	 * Binding happens only under the same device check that created mConnection.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if(DeviceUtils.isCius())
			this.getContext().bindService(new Intent(IMouseInputService.class.getName()), mConnection, Context.BIND_AUTO_CREATE);
	}
	@Override
	protected void onDetachedFromWindow() {
		if(DeviceUtils.isCius())
			this.getContext().unbindService(mConnection);
		super.onDetachedFromWindow();
	}
	/**
	 * Maps the screen point to session pixels and passes it to the activity with the action code
	 * and the button swap setting.
	 */
	public void sendMotion(int mEventAction, int x, int y) {
		ptBuf[0] = x;
		ptBuf[1] = y;
		matrix.invert(inverse);
		inverse.mapPoints(ptBuf);
		activity.processTouch(mEventAction, (int)ptBuf[0], (int)ptBuf[1],swapMouseButtons);
	}

	public void updateBorderPadding() {
	}

	/**
	 * Distance between the first two pointers, e.g. 3 px and 4 px apart on the axes gives 5.
	 */
	private float spacing(WrapMotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	/**
	 * Midpoint of the first two pointers, written into the given point.
	 */
	private void midPoint(PointF point, WrapMotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}



	@SuppressLint("NewApi")
	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		LogWrapper.v("dispatchKeyEventPreIme "+event.toString());

		// A right mouse button click arrives as KEYCODE_BACK from source 8194
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// getSource and getDevice need API 9. Only a down from a device with this exact source
			// mask is consumed as code 3 at the last known position; its up only clears the flag
			// and continues to the keyboard manager.
			if (Build.VERSION.SDK_INT >= 9) {
				LogWrapper.i("right click source id: " + event.getSource());
				InputDevice dev = event.getDevice();

				if (dev != null) {
					LogWrapper.i("device sources " + event.getDevice().getSources());
					if (event.getDevice().getSources() == 8194 && event.getAction() == KeyEvent.ACTION_DOWN) {
						LogWrapper.i("Right mouse clicked");
						if (!hwRightMouseBtnDn) {
							sendMotion(3,lastKnownX,lastKnownY);
							hwRightMouseBtnDn = true;
						}
						return true;
					} else if (event.getDevice().getSources() == 8194 && event.getAction() == KeyEvent.ACTION_UP) {
						LogWrapper.i("Right mouse unclicked");
						hwRightMouseBtnDn = false;
					}
				}
			}
			// A back press the keyboard manager handles is consumed here, and the activity is told
			// the IME is gone.
			if(activity.keyboardManager.backEvent()) {
				LogWrapper.w("what is going on here?");
				activity.setImeDetected(false);
				return true;
			}
		}
		return super.dispatchKeyEventPreIme(event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		LogWrapper.v("SessionDrawingView onKeyUp: " + event.toString());
		// Events KeyboardUtils chooses to ignore go to the default handling untouched.
		if(KeyboardUtils.ignore(event)) {
			return super.onKeyUp(keyCode, event);
		}

		switch(event.getKeyCode()) {
		case KeyEvent.KEYCODE_FORWARD_DEL:
			activity.handleScancode(event.getAction(), SessionKeyMap.DELETE.getScanCode());
			break;
		case KeyEvent.KEYCODE_MENU:
			LogWrapper.d("menu key released");
			return super.onKeyUp(keyCode, event);
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			return super.onKeyUp(keyCode, event);
		// The back key's up is consumed unless disconnecting, because its down was already
		// handled.
		case KeyEvent.KEYCODE_BACK:
			if(activity.isDisconnecting()) {
				LogWrapper.d("executing back key released.");
				return super.onKeyUp(keyCode, event);
			} else {
				LogWrapper.v("back key consumed already in down event");
			}
			break;

		default:      
			// Function keys without modifiers go straight to the session as scan codes. A scan
			// code of 0, or any meta state, goes through WrappedKeyEvent. A negative code is
			// consumed without sending anything.
			int scanCode = SessionKeyMap.getFunctionKey(event.getKeyCode());

			if(scanCode > 0 && event.getMetaState() == 0) {
				LogWrapper.d("Hijacked functional key up");
				activity.handleScancode(event.getAction(), scanCode);
				break;
			} else {

				if(scanCode >= 0) {
					WrappedKeyEvent wke = new WrappedKeyEvent(event);
					if(! wke.execute(activity)) {
						LogWrapper.w("woops - unhandled key up combo event");
						return super.onKeyUp(keyCode, event);
					}
				}
			}
		} // switch
		// Every path that does not return early reports the key as consumed.
		return true; // consumed
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		LogWrapper.v("SessionDrawingView onKeyDown: " + event.toString());
		if(KeyboardUtils.ignore(event)) {
			return super.onKeyDown(keyCode, event);
		}
		switch(event.getKeyCode()) {
		case KeyEvent.KEYCODE_FORWARD_DEL:
			activity.handleScancode(event.getAction(),SessionKeyMap.DELETE.getScanCode());
			break;
		case KeyEvent.KEYCODE_BACK:
			LogWrapper.d("back menu pressed");
			// When not disconnecting, back is passed to the activity and consumed.
			if(activity.isDisconnecting()) {
				return super.onKeyDown(keyCode, event);
			} else {
				activity.userBackButtoned();
				break;
			}
		case KeyEvent.KEYCODE_MENU:
			LogWrapper.d("menu key pressed");
			return super.onKeyDown(keyCode, event);
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			return super.onKeyDown(keyCode, event);
		default:    
			int scanCode = SessionKeyMap.getFunctionKey(event.getKeyCode());

			if(scanCode > 0 && event.getMetaState() == 0) {
				LogWrapper.d("Hijacked functional key down");
				activity.handleScancode(event.getAction(), scanCode);
				break;
			} else {
				if(scanCode >= 0) {
					WrappedKeyEvent wke = new WrappedKeyEvent(event);
					if(! wke.execute(activity)) {
						LogWrapper.w("woops - unhandled key down combo event");
						return super.onKeyDown(keyCode, event);
					}
				}
			}
		} // switch
		return true;
	}

	public native void rdpSendTouchFrameWithContacts();

	/**
	 * Trackball events are logged and consumed, so they never reach default handling.
	 */
	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		LogWrapper.i("Trackball "+event.toString());
		return true;
	}

	/**
	 * The connection registers the listener when the service connects and unregisters it before
	 * the reference is cleared on disconnect.
	 */
	private void setupRightMouseClickService() {

		mConnection = new ServiceConnection() {

			public void onServiceConnected(ComponentName className,
					IBinder service) {
				// Get a client-side representation of the service's IDL interface.
				mCiscoService = IMouseInputService.Stub.asInterface(service);
				registerMouseInputListener();
			}

			public void onServiceDisconnected(ComponentName className) {
				unregisterMouseInputListener();
				mCiscoService = null;
			}
		};

		mMouseInputListener = new IMouseInputListener.Stub() {

			@Override
			public void OnMouseEvent(MotionEvent event) throws RemoteException {
				// Called on a binder thread. Work runs only while the window is visible and is
				// posted to the UI thread.
				if (getWindowVisibility() == View.VISIBLE){
					final int [] localLocation = new int[2];
					final float fX = event.getX();
					final float fY = event.getY();
					SessionDrawingView.this.post(new Runnable() {
						public void run() {
					
					// Converts screen coordinates to view-local ones by subtracting the view's
					// screen position, then sends code 3 there.
					SessionDrawingView.this.getLocationOnScreen(localLocation);					
					float x = fX - localLocation[0];
					float y = fY - localLocation[1];
					sendMotion(3, (int)x, (int)y);
					postInvalidate();
						}
					});
				}
			}
		};

	}
	/**
	 * Stops the worker; any exception from halt is swallowed.
	 */
	public void cleanup() {
		try {
			queueWorker.halt();
		} catch (Exception e) { }
	}

	/**
	 * Replaces the queue and starts a fresh worker. Threads already started keep running.
	 */
	public void restore() {
		cleanup();
		LogWrapper.v("Restoring queueWorker.");
		queue = new ArrayList<Thread>();
		queueWorker = new QueueWorker();
		queueWorker.start();
	}

	public void setPanZoomEnable(boolean isEnabled) {
		isPanZoomEnabled = isEnabled;
	}
	/**
	 * Blocks panning and flings for duration ms. The flag is raised when the object is built, on
	 * the UI thread, and cleared only after the worker has started it and the sleep ends.
	 */
	class TouchGuard extends Thread implements Runnable {
		private long duration;
		public TouchGuard(long duration) {
			super("TouchGuard-"+duration);
			this.duration = duration;
			touchGuard = true;
		}
		@Override
		public void run() {
			try {
				sleep(duration);
			} catch (InterruptedException ex) {

			}

			touchGuard = false;
		}

	}
}
