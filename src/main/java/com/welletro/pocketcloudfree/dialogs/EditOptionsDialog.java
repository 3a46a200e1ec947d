/*
 * Offers Rename and Delete for the files currently clicked in the browser and hands each choice to
 * the browser interface.
 */
package com.welletro.pocketcloudfree.dialogs;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.browser.BrowserInterface;
import com.welletro.pocketcloudfree.helper.LogWrapper;

public class EditOptionsDialog extends ListDialog {
    public EditOptionsDialog(BrowserInterface browserinterface) {
        // The static items array is already set when it is passed to super here, even though it is
        // declared below, because static fields are initialised when the class loads.
        super(browserinterface, items, R.string.edit_options);
    }
    
    private final static Integer[] items = new Integer[]
    { 
            R.string.rename,
            R.string.delete 
    };

    @Override
    protected void prepareDialog() {
        
    }
    @Override
    protected void onResourceClicked(int resource) {
        switch (resource) {
        case R.string.rename:
            // Rename needs at least one clicked file; Delete opens the warning dialog without
            // checking, and that dialog checks the selection itself.
            if (mBrowserIface.getCurrentClickedFiles() != null
                    && mBrowserIface.getCurrentClickedFiles().size() > 0) {
                mBrowserIface.showRenameFileDialog();
            }
            break;
        case R.string.delete:
            mBrowserIface.showFileDeleteWarningDialog();
            break;
        default:
            LogWrapper.e("Unhandled id (" + resource + ") in EditOptionsDialog.");
            break;
        }
    }
}
