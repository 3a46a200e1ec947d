package com.welletro.pocketcloudfree.adapters;

import android.widget.ImageView;

/**
 * A row view holder that shows a file icon.
 */
public interface IconHolder {

    ImageView getIcon();
}
