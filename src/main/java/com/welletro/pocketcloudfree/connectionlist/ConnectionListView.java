package com.welletro.pocketcloudfree.connectionlist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.connection.ConnectionManager;
import com.welletro.pocketcloudfree.connection.SessionInfo;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.utils.AppUtils;
import com.welletro.pocketcloudfree.utils.DeviceUtils;

/**
 * ListView whose rows can be reordered by dragging from the right-hand fifth of a row. While
 * dragging, a translucent bitmap of the row floats in its own window. Sorting only happens outside
 * the free build, and only once a listener is set.
 */
public class ConnectionListView extends ListView {

    private       DragAndDropListener mCallback    = null;
    private       int                 mStartPosition;
    private       int                 mDragOffset;
    private       int                 mEndPosition;
    private       ImageView           mDragView;
    private       int                 mStartY      = -1;
    private       boolean             mDragActive  = false;

    private final int                 row;

    public ConnectionListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // Layout used to rebuild the dragged row's image. It is chosen once, so it matches the
        // list's own rows on tablets and phones.
        row = DeviceUtils.isTablet() ? R.layout.row_sortable_tablet : R.layout.row_sortable;
    }

    /**
     * Makes it so parent can be notified of events.
     * @param newCategoryListener - the new listener.
     */
    public void setDragAndDropListener(final DragAndDropListener newCategoryListener) {
        // If the app version is free don't set this listener and thus don't pre-emptively
        // consume any touch events
        if (!AppUtils.isFree()) {
            mCallback = newCategoryListener;
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        final boolean ret;
        if (AppUtils.isFree() || mCallback == null) {
            // If the app is Wyse Pocket Cloud Free we cannot consume any touch
            // events
            // that would mean consuming events in order to prevent the user
            // from successfully re-ordering
            // likewise if we never set anything up to receive the drag n drop
            // callback we need to default to super()
            ret = super.onTouchEvent(ev);
        } else {
            final int action = ev.getAction();

            final int x = (int) ev.getX();
            final int y = (int) ev.getY();
            // The drag handle is the right 20% of the width. On a 500 px wide list, only a down
            // with x > 400 starts sorting.
            final float listRegion = (float) (getWidth() * (1 - .2));
            if (action == MotionEvent.ACTION_DOWN && x > listRegion) {
                LogWrapper.v("Initiated manual sorting.");
                mDragActive = true;
            }

            // Once active, the drag keeps receiving MOVE events even if the finger leaves the
            // handle. Any other action, such as up or cancel, ends it.
            if (mDragActive && getCount() >= 1) {
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        mStartPosition = pointToPosition(x, y);
                        // Rows whose session is ccmanaged cannot be moved. The down is still
                        // consumed so the row is not clicked.
                        if (sortDisabledForItem(mStartPosition)) {
                            mDragActive = false;
                            return true;
                        }
                        if (mStartPosition != INVALID_POSITION) {
                            mStartY = y;
                            // pointToPosition gives an adapter position, but getChildAt indexes
                            // only the visible children, hence the subtraction.
                            final int mItemPosition = mStartPosition - getFirstVisiblePosition();
                            mDragOffset = y - getChildAt(mItemPosition).getTop();
                            // This puts the floating view's window y at the row's top in screen
                            // coordinates. Example: list at screen y 100, touch at local y 250,
                            // row top 220. The offset is 30 - 100 = -70, so window y = 250 + 70 =
                            // 320 = 220 + 100.
                            mDragOffset -= ev.getRawY() - y;
                            startDrag(mItemPosition, y);
                            drag(y);
                        }
                        // Falls through so the drag view is moved once more.

                    case MotionEvent.ACTION_MOVE:
                        drag(y);
                        break;

                    // The drag ends here. stopDrag gets a visible-child index, while onDrop gets
                    // adapter positions.
                    default:
                        mDragActive = false;
                        mEndPosition = pointToPosition(x, y);
                        stopDrag(mStartPosition - getFirstVisiblePosition());
                        if (mStartPosition != INVALID_POSITION && mCallback != null) {
                            if (mEndPosition != INVALID_POSITION) {
                                mCallback.onDrop(mStartPosition, mEndPosition);
                            } else {
                                // The finger was released outside any row, for example in a
                                // divider or below the last item, so the nearest row back toward
                                // the start is used.
                                mCallback.onDrop(mStartPosition, findValidPosition(y));
                            }
                        }
                        break;
                }
                ret = true;
            } else {
                // If no drag is active we don't want to consume the touch event.
                ret = super.onTouchEvent(ev);
            }
        }
        return ret;
    }

    /**
     * Searches up or down from the last known valid position to get a valid position
     * based on where the drag ends.
     *
     * @param y point being dragged.
     * @return the first valid position found.  Could just be the starting y position.
     */
    private int findValidPosition(final int y) {
        // Scans one pixel at a time from y back toward mStartY, always at x = 0. If no row is hit
        // on the way, it returns the row under mStartY.
        int findValid;
        int pos;
        if (y > mStartY) {
            findValid = y;
            while (true) {
                pos = pointToPosition(0, findValid);
                if (pos != INVALID_POSITION) {
                    break;
                }
                --findValid;
                if (findValid < mStartY) {
                    break;
                }
            }
        } else {
            findValid = y;
            while (true) {
                pos = pointToPosition(0, findValid);
                if (pos != INVALID_POSITION) {
                    break;
                }
                ++findValid;
                if (findValid > mStartY) {
                    break;
                }
            }
        }
        // If we didn't find a valid region, return the item's original position.
        if (pos == INVALID_POSITION) {
            pos = pointToPosition(0, mStartY);
        }
        return pos;
    }


    /**
     * Moves the overlay vertically only, with x pinned to 0. Nothing happens when no drag view
     * exists, for example after bitmap creation failed.
     */
    private void drag(final int y) {
        if (mDragView != null) {
            final WindowManager.LayoutParams mWindowParams = (WindowManager.LayoutParams) mDragView.getLayoutParams();
            mWindowParams.x = 0;
            mWindowParams.y = y - mDragOffset;
            final WindowManager mWindowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            mWindowManager.updateViewLayout(mDragView, mWindowParams);
            if (mCallback != null) {
                mCallback.onDrag(0, y);
            }
        }
    }

    /**
     * Tells whether an item has the header view.
     * @param itemIndex
     * @return true if the header is visible.
     */
    public boolean itemHasHeader(final int itemIndex) {
        // itemIndex is an index among the visible children, not an adapter position.
        return getChildAt(itemIndex).findViewById(R.id.connection_header).getVisibility() == View.VISIBLE;
    }

    /**
     * Any earlier overlay is removed first, so at most one drag window exists. The row is inflated
     * afresh because it cannot be reused from the list.
     */
    private void startDrag(final int itemIndex, final int y) {
        stopDrag(itemIndex);
        if (mCallback != null) {
            mCallback.onPrepareToDrag();
        }
        final SessionInfo session = (SessionInfo) getAdapter().getItem(getFirstVisiblePosition() + itemIndex);
        LogWrapper.i("Got connection: " + session.toStringMin());

        final View item = LayoutInflater.from(getContext()).inflate(row, null);

        if (DeviceUtils.isTablet()) {
            item.findViewById(R.id.connection_content).getBackground().setAlpha(0);
        }

        final ConnectionItemView view = ConnectionItemView.createView(getContext(), item, session, itemHasHeader(itemIndex));

        // Set it to have this transparency.
        item.findViewById(R.id.connection_content).getBackground().setAlpha(175);

        item.setTag(view);
        item.setDrawingCacheQuality(DRAWING_CACHE_QUALITY_HIGH);
        // So it can be displayed at the same size.
        item.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // The new row was never attached to a window, so it is measured at the list's width with
        // unbounded height and laid out by hand before its drawing cache can be taken.
        item.layout(0, 0, item.getMeasuredWidth(), item.getMeasuredHeight());

        // Show the view and get its cache.
        item.setDrawingCacheEnabled(true);
        // If no bitmap is made, no overlay appears. mDragActive stays true, though, and the drop
        // is still reported to onDrop.
        Bitmap bitmap = null;
        try {
            // If you try to draw too much stuff to a canvas you'll get
            // out of memory.
            bitmap = Bitmap.createBitmap(item.getDrawingCache());
        } catch (OutOfMemoryError e) {
            LogWrapper.e("The system is out of memory.");
            e.printStackTrace();
        } catch (NullPointerException e) {
            LogWrapper.e("Failed to cache view as bitmap.", e);
            e.printStackTrace();
        }
        if (bitmap != null) {
            final WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
            windowParams.gravity = Gravity.TOP | Gravity.LEFT;
            windowParams.x = 0;
            windowParams.y = y - mDragOffset;

            windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            // The overlay neither takes focus nor touches, so events keep reaching this list.
            // TOP|LEFT gravity and the layout flags let x and y act as plain screen offsets.
            windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
            windowParams.format = PixelFormat.TRANSLUCENT;
            windowParams.windowAnimations = 0;
            final Context context = getContext();
            final ImageView v = new ImageView(context);
            v.setImageBitmap(bitmap);
            final WindowManager mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

            mWindowManager.addView(v, windowParams);
            mDragView = v;
            if (mCallback != null) {
                // onStartDrag receives an adapter position, whereas onStopDrag receives a
                // visible-child index.
                mCallback.onStartDrag(getFirstVisiblePosition() + itemIndex, y);
            }
        } else {
            LogWrapper.e("Bitmap was null!");
        }
    }

    /**
     * Does nothing without an overlay. onStopDrag is called before the window is removed and
     * onFinishedDragging after it.
     */
    private void stopDrag(final int itemIndex) {
        if (mDragView != null) {
            if (mCallback != null) {
                mCallback.onStopDrag(itemIndex);
            }
            mDragView.setVisibility(GONE);
            final WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            wm.removeView(mDragView);
            mDragView.setImageDrawable(null);
            mDragView = null;
            if (mCallback != null) {
                mCallback.onFinishedDragging();
            }
        }
    }

    /**
     * Indexes of getMost() are treated as adapter positions. Negative or out-of-range positions,
     * including INVALID_POSITION, count as sortable.
     */
    private boolean sortDisabledForItem(final int position) {
        // If the manager exists and the position is valid
        if (ConnectionManager.getInstance() != null && ConnectionManager.getInstance().getMost().size() > position && position >= 0) {
            LogWrapper.d("sortDisabledForItem() size:" + ConnectionManager.getInstance().getMost().size());
            LogWrapper.d("sortDisabledForItem() position" + position);
            return ConnectionManager.getInstance().getMost().get(position).ccmanaged();
        } else {
            return false;
        }
    }
}
