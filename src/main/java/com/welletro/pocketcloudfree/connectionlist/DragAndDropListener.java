package com.welletro.pocketcloudfree.connectionlist;

/**
 * Receives the drag-and-drop events of a sortable list.
 */
public interface DragAndDropListener {
    /**
     * Called when you tap the sortable area, but before we've decided
     * whether or not we're dragging.  Allows user to perform any data
     * backups they deem necessary or desirable.
     */
    void onPrepareToDrag();

    /**
     * Called when you begin dragging.
     * @param mStartPosition
     * @param y
     */
    void onStartDrag(int mStartPosition, int y);
    /**
     * Called when dragging.
     * @param mStartPosition
     * @param y
     */
    void onDrag(int mStartPosition, int y);
    /**
     * Called when you stop being dragged (lift finger).
     * @param mStartPosition
     */
    void onStopDrag(int mStartPosition);

    /**
     * Called after the dragged view has been removed.
     */
    void onFinishedDragging();

    /**
     * Called when the drag n' drop finishes.
     * @param mStartPosition
     * @param mEndPosition
     */
    void onDrop(int mStartPosition, int mEndPosition);
}
