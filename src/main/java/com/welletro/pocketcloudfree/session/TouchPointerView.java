/*
 * Draws a floating pointer bitmap over the remote session and turns touches on it into remote
 * mouse actions sent through the session drawing view. A touch inside the pointer's inner square
 * goes to a GestureDetector. Dragging moves the bitmap, a tap sends a click, and a long press
 * holds the remote button while handleMove forwards each move until the finger lifts. A touch on
 * one of the option boxes around the centre triggers zoom, keyboard, function keys, right click,
 * document scroll or hiding. Boolean flags set in onTouchEvent and the gesture callbacks choose
 * the bitmap onDraw paints. In compact mode, a delayed runnable on the activity handler swaps in
 * the sleep image after inactivity.
 */
package com.welletro.pocketcloudfree.session;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.welletro.pocketcloudfree.Conf;
import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.helper.ViewUtilities;
import com.welletro.pocketcloudfree.keyboard.Scancodes;
import com.welletro.pocketcloudfree.settings.Settings;
import com.welletro.pocketcloudfree.utils.DeviceUtils;

public class TouchPointerView extends View implements GestureDetector.OnGestureListener, Scancodes {

	private AbstractSessionActivity activity;

	/**
	 * Passed to sendMotion as an action code beside the MotionEvent constants, to request a right
	 * click at the pointer.
	 */
	private int ACTION_RIGHT_CLICK = 3;
	public static final int ACTION_DOCUMENT_SCROLL = 4;
	
	/**
	 * Added to the bitmap's top-left corner to give the point actually sent to the session, both
	 * for motions and for document scroll.
	 */
	private int ARROWX;
	private int ARROWY;
	
	/**
	 * Top-left corners of the option hit boxes, relative to x and y; each box is tpBox pixels
	 * square.
	 */
	private int ZOOMX;
	private int ZOOMY;
	
	private int CLOSEX;
	private int CLOSEY;
	
	private int KBDX;
	private int KBDY;
	
	private int SCRLLX;
	private int SCRLLY;
	
	private int RCLKX;
	private int RCLKY;
	
	private int FNKBDX;
	private int FNKBDY;	
	
	/**
	 * The inner grab square runs from tpspacing to tpend inside the bitmap; for a 180 px wide
	 * bitmap at scale 1 that is 45 to 135, a 90 px square.
	 */
	private int tpspacing;
	private int tpBox;

	private Bitmap tp_iddle;
	private Bitmap tp_sleep;
	private Bitmap tp_tap;
	private Bitmap tp_close;
	private Bitmap tp_drag;
	private Bitmap tp_kbd;
	private Bitmap tp_fnkbd;
	private Bitmap tp_zoom;
	private Bitmap tp_scroll;
	private Bitmap tp_rclick;

	private GestureDetector tpGestureScanner;

	/**
	 * Half the bitmap width, subtracted from finger positions so the bitmap centres on the finger;
	 * rePosition also uses twice this as the bitmap height.
	 */
	private int tpOffset;
	private int tpend;

	/**
	 * Minimum finger travel in pixels before a drag or a document scroll step is acted on.
	 */
	private int TP_MOVE_THRESHOLD;
	
	private static final long TP_SLEEP_TIMEOUT = 3000;
	/**
	 * Minimum gap in event-time milliseconds between hover moves sent while the pointer is being
	 * dragged around; lastMoveEvent holds the time of the last one sent.
	 */
	private static final long MOUSEOVER_RATE = 200;
	private long lastMoveEvent = 0;
	
	/**
	 * tpGesture is true from onDown until ACTION_UP; tpOption is true while an option box is held,
	 * and the option flags next to it pick which option image onDraw shows.
	 */
	private boolean tpSleep = false;
	private boolean tpTap = false;
	private boolean tpClose = false;
	private boolean tpZoom = false;
	private boolean tpDrag = false;
	private boolean tpRclick = false;
	private boolean tpKeyboard = false;
	private boolean tpScroll = false;
	private boolean tpFnKeyboard = false;
	private boolean tpGesture = false;
	private boolean tpOption = false;
	private boolean firstMove = true;
	
	/**
	 * When true the pointer falls asleep TP_SLEEP_TIMEOUT ms after a gesture ends and wakes on
	 * touch; it also starts asleep.
	 */
	private boolean compact = true;
	
	private int x;
	private int y;
	private int currx;
	private int curry;
	
	int closeImage = 0;
	int dragImage = 0;
	int fnkbdImage = 0;
	int helpImage = 0;
	int idleImage = 0;
	int kbdImage = 0;
	int rclickImage = 0;
	int scrollImage = 0;
	int sleepImage = 0;
	int tapImage = 0;
	int zoomImage = 0;
	
	/**
	 * prevScrl is the finger Y of the last document scroll step taken.
	 */
	private int prevScrl;
	private int eventAction;
	
	/**
	 * 1 when inverted scrolling is enabled; handleDocScroll swaps the direction it reports when
	 * this is nonzero.
	 */
	int scrollDir = 0;

	@SuppressLint("NewApi")
	public TouchPointerView(AbstractSessionActivity activity) {
		super(activity);
		this.activity = activity;

		// Density-independent values are scaled and rounded to the nearest pixel; at scale 1.5, 45
		// gives 67.5 + 0.5 = 68 and 15 gives 23.
		ARROWX = (int) (45 * activity.getDScale() + 0.5f);
		ARROWY = (int) (15 * activity.getDScale() + 0.5f);
		
		ZOOMX = (int) (25 * activity.getDScale() + 0.5f);
		ZOOMY = (int) (115 * activity.getDScale() + 0.5f);
		
		CLOSEX = (int) (5 * activity.getDScale() + 0.5f);
		CLOSEY = (int) (70 * activity.getDScale() + 0.5f);
		
		KBDX = (int) (70 * activity.getDScale() + 0.5f);
		KBDY = (int) (125 * activity.getDScale() + 0.5f);
		
		SCRLLX = (int) (125 * activity.getDScale() + 0.5f);
		SCRLLY = (int) (60 * activity.getDScale() + 0.5f);
		
		RCLKX = (int) (110 * activity.getDScale() + 0.5f);
		RCLKY = (int) (15 * activity.getDScale() + 0.5f);
		
		FNKBDX = (int) (115 * activity.getDScale() + 0.5f);
		FNKBDY = (int) (108 * activity.getDScale() + 0.5f);
		
		tpspacing = (int) (45 * activity.getDScale() + 0.5f);
		tpBox = (int) (35 * activity.getDScale() + 0.5f);
		
		TP_MOVE_THRESHOLD =  (int) (16 * activity.getDScale() + 0.5f);
		
		// Tablets, and builds with the pointer forced on, use the tablet images with no close
		// image.
		if(DeviceUtils.isTablet() || Conf.SHOW_TOUCH_POINTER) {
			closeImage =							0;
			dragImage = 							R.drawable.tablet_tp_drag;
			fnkbdImage =							R.drawable.tablet_tp_fnkbd;
			helpImage = 							0;
			idleImage = 							R.drawable.tablet_tp_iddle;
			kbdImage = 								R.drawable.tablet_tp_kbd;
			rclickImage = 							R.drawable.tablet_tp_rclick;
			scrollImage = 							R.drawable.tablet_tp_scroll;
			sleepImage = 							R.drawable.tablet_tp_sleep;
			tapImage = 								R.drawable.tablet_tp_tap;
			zoomImage = 							R.drawable.tablet_tp_zoom;
		}
		else {
			closeImage =							R.drawable.tp_close;
			dragImage = 							R.drawable.tp_drag;
			fnkbdImage =							R.drawable.tp_fnkbd;
			helpImage = 							0;
			idleImage = 							R.drawable.tp_iddle;
			kbdImage = 								R.drawable.tp_kbd;
			rclickImage = 							R.drawable.tp_rclick;
			scrollImage = 							R.drawable.tp_scroll;
			sleepImage = 							R.drawable.tp_sleep;
			tapImage = 								R.drawable.tp_tap;
			zoomImage = 							R.drawable.tp_zoom;
		}
		setFocusableInTouchMode(true);
		
		tp_iddle = BitmapFactory.decodeResource(getResources(),idleImage);
		tp_sleep = BitmapFactory.decodeResource(getResources(),sleepImage);
		tp_tap = BitmapFactory.decodeResource(getResources(),tapImage);
		// Only phones without the forced pointer get a close bitmap; elsewhere it stays null,
		// which onDraw checks before drawing it.
		if(DeviceUtils.isPhone() && !Conf.SHOW_TOUCH_POINTER)
			tp_close = BitmapFactory.decodeResource(getResources(),closeImage);
		else
			tp_close = null;
		tp_drag = BitmapFactory.decodeResource(getResources(),dragImage);
		tp_kbd = BitmapFactory.decodeResource(getResources(),kbdImage);
		tp_fnkbd = BitmapFactory.decodeResource(getResources(),fnkbdImage);
		tp_zoom = BitmapFactory.decodeResource(getResources(),zoomImage);
		tp_scroll = BitmapFactory.decodeResource(getResources(),scrollImage);
		tp_rclick = BitmapFactory.decodeResource(getResources(),rclickImage);
		// This view receives the detector's callbacks; onTouchEvent feeds it events.
		tpGestureScanner = new GestureDetector(this);
		
		tpSleep = compact = Settings.getInstance(activity).compactTPEnabled();
			
		// tpOffset must be set before position(), which subtracts it.
		tpOffset = tp_iddle.getWidth() / 2;
		tpend = tp_iddle.getWidth() - tpspacing;
		position();
		
		scrollDir = Settings.getInstance(activity).invertScrolling() == true ? 1 : 0;
		
		// check if the device is honeycomb or further
		if(Build.VERSION.SDK_INT > 10){
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
				
	}
	
	/**
	 * Recycles every decoded bitmap; onDraw must not run afterwards, because drawing a recycled
	 * bitmap throws.
	 */
	public void dereference() {
		if(tp_iddle != null) 
			tp_iddle.recycle();
		if(tp_sleep != null) 
			tp_sleep.recycle();
		if(tp_tap != null) 
			tp_tap.recycle();
		if(tp_close != null) 
			tp_close.recycle();
		if(tp_drag != null) 
			tp_drag.recycle();
		if(tp_kbd != null) 
			tp_kbd.recycle();
		if(tp_fnkbd != null) 
			tp_fnkbd.recycle();
		if(tp_zoom != null) 
			tp_zoom.recycle();
		if(tp_scroll != null) 
			tp_scroll.recycle();
		if(tp_rclick != null) 
			tp_rclick.recycle();
	}
	
	/**
	 * Centres the bitmap on the screen; with a 1080 px width and tpOffset 90, x becomes 540 - 90 =
	 * 450.
	 */
	public void position() {
		ViewUtilities.cacheScreenDimensions(activity);
		
		this.x = (ViewUtilities.getScreenWidth(activity) / 2) - tpOffset;
		this.y = (ViewUtilities.getScreenHeight(activity) / 2) - tpOffset;
	}
	
	/**
	 * Keeps the pointer on screen after a size change by moving it only up or left; with h 800,
	 * tpOffset 90 and y 700, y becomes 620.
	 */
	public void rePosition(int w, int h, int oldW, int oldH) {
		LogWrapper.i("tp rePosition" +
				" w " + w +
				" h " + h +
				" oldW " + oldW +
				" oldH " + oldH);
		
		if (w == oldW) {
			if(h < oldH)
				// if the TP no longer fits in the height, set it to the end of the screen
				if(y + (tpOffset*2) > h)
					y = h - (tpOffset*2);
		} else {
			// we have a new orientation, so use previous x if possible
			LogWrapper.i("new orientation prev x " + x + " y " + y);
			if (x > w - (tpOffset*2)) {
				x = w - (tpOffset*2);
			}
			if (y > h - (tpOffset*2)) {
				y = h - (tpOffset*2);
			}
		}
		
	}

	@Override
	protected void onDraw(Canvas canvas) {
		
		// Tap, drag and sleep images take priority over the option images, which are only shown
		// while an option box is held.
		if(tpTap)
			canvas.drawBitmap(tp_tap, x, y, null);
		else if(tpDrag)
			canvas.drawBitmap(tp_drag, x, y, null);
		else if(tpSleep)
			canvas.drawBitmap(tp_sleep, x, y, null);
		else {
			if(tpOption) {
				if(tpScroll)
					canvas.drawBitmap(tp_scroll, x, y, null);
				else if(tpRclick)
					canvas.drawBitmap(tp_rclick, x, y, null);
				else if(tpKeyboard)
					canvas.drawBitmap(tp_kbd, x, y, null);
				else if(tpFnKeyboard)
					canvas.drawBitmap(tp_fnkbd, x, y, null);
				else if(tpZoom)
					canvas.drawBitmap(tp_zoom, x, y, null);
				else if(tp_close != null && tpClose) {
					canvas.drawBitmap(tp_close, x, y, null);
					// The close image is drawn for one frame only; clearing the flag makes the
					// next draw fall back to idle.
					tpClose = false;
				}
				else 
					canvas.drawBitmap(tp_iddle, x, y, null);
			}
			else
				canvas.drawBitmap(tp_iddle, x, y, null);
		}

	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// get what action we should take
		eventAction = event.getAction();

		// On release a drag sends a remote button up at the current position, and a held option
		// box has all its option flags cleared; both consume the event.
		if(eventAction == MotionEvent.ACTION_UP) {
			// Schedules sleep after a gesture; wakeUp cancels it if another touch comes first.
			if(compact && tpGesture)
				sleep();
				
			if(tpDrag) {
				sendTPMotion(MotionEvent.ACTION_UP, x, y);
				tpDrag = false;
				tpGesture = false;
				invalidate();
				Rect visible = activity.getVisible();
				activity.getSessionDrawingView().invalidate(visible.left, visible.top, visible.right, visible.bottom);
				return true;
			}
			else if(tpOption) {
				if(compact)
					sleep();
		
				invalidate();
				tpGesture = false;
				tpClose = false;
				tpZoom = false;
				tpFnKeyboard = false;
				tpKeyboard = false;
				tpRclick = false;
				tpScroll = false;
				tpOption = false;
				Rect visible = activity.getVisible();
				activity.getSessionDrawingView().invalidate(visible.left, visible.top, visible.right, visible.bottom);
				return true;
			}
			else if (!tpGesture) {
				return false; // abort the action, the touch was not intended for us
			}
			// Falls through so that a release inside the inner square reaches the detector at the
			// end, where it can produce onSingleTapUp; a release outside it returns false.
			tpGesture = false;
		}			

		// Runs from onDown until release. A long-press drag moves the pointer here, and other
		// events go to the detector, which moves it through onScroll.
		if(tpGesture) {
			
			// the TP can be moved off the screen, so touches below the
			// screen height are not handled
			invalidate();
			Rect visible = activity.getVisible();
			activity.getSessionDrawingView().invalidate(visible.left, visible.top, visible.right, visible.bottom);
			
			if(event.getY() > ViewUtilities.getScreenHeight(activity)) 
				return false;
			
			// while dragging, move the TP and the remote pointer with it
			if(tpDrag && eventAction == MotionEvent.ACTION_MOVE)
				handleMove((int) event.getX() - tpOffset, (int) event.getY() - tpOffset);
			else {
				// Hover moves are throttled: with the last one sent at 1000 ms, an event at 1150
				// is skipped and one at 1210 is sent. The position sent is from before this
				// event's onScroll runs.
				if (eventAction == MotionEvent.ACTION_MOVE && (event.getEventTime() - this.lastMoveEvent > MOUSEOVER_RATE)) {
					sendTPMotion(MotionEvent.ACTION_MOVE, this.x, this.y);
					this.lastMoveEvent = event.getEventTime();
				}
				return tpGestureScanner.onTouchEvent(event);
			}

			return true;
		}
		
		// handle document scroll
		if(this.tpScroll && eventAction == MotionEvent.ACTION_MOVE) {
			handleDocScroll(event);
				
			Rect visible = activity.getVisible();
			invalidate();
			activity.getSessionDrawingView().invalidate(visible.left, visible.top, visible.right, visible.bottom);
			return true;
		}
		else if(this.tpOption && eventAction == MotionEvent.ACTION_MOVE) {
			return true;
		}
		else { 
			// The hit test uses strict bounds, so a touch on the edge of the inner square counts
			// as outside.
			currx = (int)event.getX();
			curry = (int)event.getY();

			// if touch is not on TP, return and dont take the action
			if (!(currx > x + tpspacing && currx < x + tpend
					&& curry > y + tpspacing && curry < y + tpend)) {
				// Option boxes respond only to ACTION_DOWN on an awake pointer. A sleeping compact
				// pointer reacts only to its inner square, and onDown then wakes it.
				if (!tpSleep && eventAction == MotionEvent.ACTION_DOWN) {
								
					if(!DeviceUtils.isTablet() && !Conf.SHOW_TOUCH_POINTER && 
					   (currx >= x+CLOSEX && currx <= x+CLOSEX+tpBox &&
						curry >= y+CLOSEY && curry <= y+CLOSEY+tpBox)) {
						
						tpClose = true;
						tpOption = true;
						
						startAnimation(AnimationUtils.loadAnimation(activity.getApplicationContext(), android.R.anim.fade_out));
						setVisibility(View.GONE);
						if(compact)
							wakeUp();
						
						return true;
					}
					// Boxes are tested in this order with inclusive bounds, so where two overlap
					// the earlier one wins.
					if (currx >= x+ZOOMX && currx <= x+ZOOMX+tpBox &&
						curry >= y+ZOOMY && curry <= y+ZOOMY+tpBox) {
						tpZoom = true;
						tpOption = true;
						activity.quickZoom();
						Rect visible = activity.getVisible();
						invalidate();
						activity.getSessionDrawingView().invalidate(visible.left, visible.top, visible.right, visible.bottom);

						if(compact)
							wakeUp();
						
						return true;
					}
					else if (currx >= x+KBDX && currx <= x+KBDX+tpBox &&
							curry >= y+KBDY && curry <= y+KBDY+tpBox) {
						tpFnKeyboard = false;
						activity.keyboardManager.keyboardEvent();
						tpKeyboard = true;
						tpOption = true;
						Rect visible = activity.getVisible();
						invalidate();
						activity.getSessionDrawingView().invalidate(visible.left, visible.top, visible.right, visible.bottom);

						if(compact)
							wakeUp();
						
						return true;
					}
					else if (currx >= x+FNKBDX && currx <= x+FNKBDX+tpBox &&
							curry >= y+FNKBDY && curry <= y+FNKBDY+tpBox) {
						tpFnKeyboard = true;
						tpOption = true;
						
						activity.keyboardManager.funkeyEvent();
						Rect visible = activity.getVisible();
						invalidate();
						activity.getSessionDrawingView().invalidate(visible.left, visible.top, visible.right, visible.bottom);
						
						if(compact)
							wakeUp();
						
						return true;
					}
					else if (currx >= x+RCLKX && currx <= x+RCLKX+tpBox &&
							curry >= y+RCLKY && curry <= y+RCLKY+tpBox) {
						// For this OS value a right click is sent as a left click with left Ctrl
						// held; 0 presses and 1 releases, as in WinKeyboardView's shift handling.
						// This path leaves tpOption false.
						if(activity.getOs() == 1)
						{
							activity.handleScancode(0, Scancodes.SessionKeyMap.CTRLL.getScanCode());
							sendTPMotion(MotionEvent.ACTION_DOWN, this.x, this.y);
							sendTPMotion(MotionEvent.ACTION_UP, this.x, this.y);
							activity.handleScancode(1, Scancodes.SessionKeyMap.CTRLL.getScanCode());
						}
						else
						{
							sendTPMotion(ACTION_RIGHT_CLICK, this.x, this.y);
							tpRclick = true;
							tpOption = true;
						}
						
						if(activity.isTapSoundOn())
							activity.getSoundManager().playSound(1);
						
						Rect visible = activity.getVisible();
						invalidate();
						activity.getSessionDrawingView().invalidate(visible.left, visible.top, visible.right, visible.bottom);
						
						if(compact)
							wakeUp();
						
						return true;
					}
					else if (currx >= x+SCRLLX && currx <= x+SCRLLX+tpBox &&
							curry >= y+SCRLLY && curry <= y+SCRLLY+tpBox) {
						tpScroll = true;
						// Starting Y for handleDocScroll's threshold and direction checks.
						prevScrl = (int)event.getY();
						tpOption = true;
						
						Rect visible = activity.getVisible();
						invalidate();
						activity.getSessionDrawingView().invalidate(visible.left, visible.top, visible.right, visible.bottom);
						
						if(compact)
							wakeUp();
						
						return true;
					}
				}												
				// Touches off the pointer return false so they reach the views beneath.
				return false;
			}
		}

		return tpGestureScanner.onTouchEvent(event);
	}
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// Centres the bitmap on the finger; no remote motion is sent here.
		this.x = (int) e2.getX() - tpOffset;
		this.y = (int) e2.getY() - tpOffset;

		Rect visible = activity.getVisible();
		invalidate();
		activity.getSessionDrawingView().invalidate(visible.left, visible.top, visible.right, visible.bottom);

		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {

		// Marks a gesture as started, which sends later events through the tpGesture branch of
		// onTouchEvent.
		tpGesture = true;
		if(compact)
			wakeUp();
		return true;
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return true;
	}
	
	@Override
	public void onLongPress(MotionEvent e) {

		// Presses the remote button at the pointer and enters drag mode; firstMove makes
		// handleMove ignore jitter before real movement.
		sendTPMotion(MotionEvent.ACTION_DOWN, this.x, this.y);
		tpDrag = true;
		firstMove = true;
		Rect visible = activity.getVisible();
		invalidate();
		activity.getSessionDrawingView().invalidate(visible.left, visible.top, visible.right, visible.bottom);
		
		if(compact)
			wakeUp();
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
		if(compact)
			wakeUp();
	}
	
	@Override
	public boolean onSingleTapUp(MotionEvent e) {

		sendTPMotion(MotionEvent.ACTION_DOWN, this.x, this.y);
		sendTPMotion(MotionEvent.ACTION_UP, this.x, this.y);

		if(activity.isTapSoundOn())
			activity.getSoundManager().playSound(1);

		return true;
	}
	
	private void sendTPMotion(int action, int x, int y) {
		// With x 450, y 300, ARROWX 68 and ARROWY 23 the session receives (518, 323).
		activity.getSessionDrawingView().sendMotion(action, ARROWX+x, ARROWY+y);
	}
	
	private void handleMove(int x, int y) {
		
		// flush out the first few spurs in movement
		if (firstMove ) {
			
			LogWrapper.e("First move!");
			
			if(Math.abs(Math.abs(this.x) - Math.abs(x)) < TP_MOVE_THRESHOLD &&
			   Math.abs(Math.abs(this.y) - Math.abs(y)) < TP_MOVE_THRESHOLD) {
				return;
			}
			firstMove = false;
		}

		sendTPMotion(MotionEvent.ACTION_MOVE, x, y);

		this.x = x;
		this.y = y;

		Rect visible = activity.getVisible();
		invalidate();
		activity.getSessionDrawingView().invalidate(visible.left, visible.top, visible.right, visible.bottom);
	}
	
	private void handleDocScroll(MotionEvent event) {
		// throw out a few inital events
		if(Math.abs(Math.abs(event.getY()) - Math.abs(prevScrl)) < TP_MOVE_THRESHOLD)
			return;
		
		// not very good logic for scaling
		PointF offset = activity.getSessionDrawingView().getOffset();
		float invScale = (float)(1.0/activity.getSessionDrawingView().getScale());
		
		float ax;
		float ay;
		if(activity.getSessionDrawingView().getScale() == 1.0) {
			ax = this.x+ARROWX+offset.x;
			ay = this.y+ARROWY+offset.y;
		}
		else {
			// Converts screen space to session space: 518 plus an offset of 100 at scale 2 gives
			// 309.
			ax = (int)((this.x+ARROWX+offset.x)*invScale);
			ay = (int)((this.y+ARROWY+offset.y)*invScale);
		}
		
		// Finger moving down reports 1 and moving up reports 0; both are swapped when scrollDir is
		// set.
		if(event.getY() > prevScrl) {
			activity.handleScroll(scrollDir !=0 ? 0 : 1,
							      (int)ax, (int)ay);
		}
		else {
			activity.handleScroll(scrollDir !=0 ? 1 : 0,
								  (int)ax, (int)ay);
		}
		prevScrl = (int)event.getY();
	}
	
	 private Runnable sleepTP = new Runnable() {
			@Override
			public void run() {
				// Runs later on the handler, so it checks that the activity and drawing view still
				// exist.
				if(activity != null && activity.getSessionDrawingView() != null) {
					tpSleep = true;
					Rect visible = activity.getVisible();
					invalidate();
					activity.getSessionDrawingView().invalidate(visible.left, visible.top, visible.right, visible.bottom);
				}
			}
		};
	
	private void sleep() {
		activity.getHandler().postDelayed(sleepTP, TP_SLEEP_TIMEOUT);
	}
			
	private void wakeUp() {
		// Cancels any pending sleep; the redraw only happens when the pointer was actually asleep.
		activity.getHandler().removeCallbacks(sleepTP);
		
		// if the tp is allready awake, no need to invalidate unnecessarily
		if(tpSleep) {
			tpSleep = false;
			Rect visible = activity.getVisible();
			invalidate();
			activity.getSessionDrawingView().invalidate(visible.left, visible.top, visible.right, visible.bottom);
		}
	}
	
	/**
	 * Removes any pending sleep callback; the null checks let it run when the activity or handler
	 * is already gone.
	 */
	public void clearTPRunnables() {
		if(this.activity != null) {
			Handler sessionHandler = activity.getHandler();
			if(sessionHandler != null)
				sessionHandler.removeCallbacks(sleepTP);
		}
	}

}
