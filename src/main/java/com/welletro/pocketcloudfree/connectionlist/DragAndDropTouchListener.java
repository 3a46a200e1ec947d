/*
 * Turns touch events on a ListView into DragAndDropListener callbacks. A down event near the left
 * edge starts a drag and records the row and finger offset. Move events report drag positions. Any
 * other action ends the drag with a stop and, when both rows are valid, a drop. The fields carry
 * one gesture from its down event to its end.
 */
package com.welletro.pocketcloudfree.connectionlist;

import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welletro.pocketcloudfree.helper.LogWrapper;

public class DragAndDropTouchListener implements View.OnTouchListener {
    private ListView mListView;
    private DragAndDropListener mActivity;
    private int mStartPosition;
    private int mDragOffset;
    private int mEndPosition;
    private boolean mDragging;

    public DragAndDropTouchListener(ListView listView, DragAndDropListener activity) {
        mListView = listView;
        mActivity = activity;
    }

    private ListView getListView() {
        return mListView;
    }

    @Override
    public boolean onTouch(View view, final MotionEvent ev) {
        // An empty list has nothing to drag, so returning false leaves the event to the list
        // itself.
        if(getListView().getCount() < 1) {
            return false;
        }
        final int action = ev.getAction();
        final int x = (int) ev.getX();
        final int y = (int) ev.getY();
        
        // A drag starts only on a down with x below a quarter of the width; on a 400 px list that
        // means x < 100. Events outside a drag return false and are not consumed.
        if(action == MotionEvent.ACTION_DOWN) {
            mDragging = x < getListView().getWidth() / 4;
            if(mDragging) {
                LogWrapper.i("Initiated manual sorting.");
            }
        }
        if(!mDragging) {
            return false;
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN :
                mStartPosition = getListView().pointToPosition(x, y);
                if(mStartPosition != AdapterView.INVALID_POSITION) {
                    int mItemPosition = mStartPosition - getListView().getFirstVisiblePosition();
                    // mDragOffset ends up as the finger's distance below the row top, minus the
                    // gap between the raw screen y and the list-local y. Example: y=150, row top
                    // 120, rawY=350 gives 30-200=-170, and y-mDragOffset=320, which is the row top
                    // on screen.
                    mDragOffset = y - getListView().getChildAt(mItemPosition).getTop();
                    mDragOffset -= ((int) ev.getRawY()) - y;
                    // onStartDrag receives the visible child index, while onDrop receives adapter
                    // positions.
                    mActivity.onStartDrag(mItemPosition, y - mDragOffset);
                    mActivity.onDrag(0, y - mDragOffset);
                }
                //No break here on purpose we'll let our action down cascade into action move.
            case MotionEvent.ACTION_MOVE:
                mActivity.onDrag(0, y - mDragOffset);
                break;
            // Up, cancel and every other action land here. onStopDrag is called even when the
            // start row was invalid. Releasing outside any row reports no drop.
            default :
                mDragging = false;
                mEndPosition = getListView().pointToPosition(x, y);
                mActivity.onStopDrag(mStartPosition - getListView().getFirstVisiblePosition());
                if(mStartPosition != AdapterView.INVALID_POSITION
                        && mEndPosition != AdapterView.INVALID_POSITION) {
                    mActivity.onDrop(mStartPosition, mEndPosition);
                }
                break;
        }
        return true;
    }
}
