/*
 * Shows the premium purchase screen, with a heading and two buttons whose text depends on test
 * mode and subscription state. A click on either button starts a purchase of a catalog SKU through
 * the parent file browser activity. onAttach must run before onCreateView, because it fills the
 * label strings and creates the handler that redecorate posts to. The grandparent value is only
 * stored and returned for callers.
 */
package com.welletro.pocketcloudfree.filebrowser.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.SupportActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.filebrowser.utils.Constants;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.services.billing.CatalogEntry;
import com.welletro.pocketcloudfree.utils.AppUtils;

/*
 *
 * Fragment for the premium subscription purchase screen
 * 
 */

public class PremiumFragment extends ParentFragment implements View.OnClickListener 
{
    /**
     * These labels are static, so all instances share them and each attach overwrites them. The
     * two test labels are fixed text; the others come from string resources.
     */
    private static String fbTest3Mo;
    private static String fbTestRefund;
    private static String extend3Mo;
    private static String extend12Mo;
    private static String go3Mo;
    private static String go12Mo;

    private TextView premiumLabel;
    private Button premium12MonthBtn;
    private Button premium3MonthBtn;
    private int grandparent;
    private Handler handler;

    public void onAttach(SupportActivity activity) {
        super.onAttach(activity);

        fbTest3Mo = "[Test] 3 Month Subscribe";
        fbTestRefund = "[TEST] Refund";
        extend3Mo = getString(R.string.extend3month_label);
        extend12Mo = getString(R.string.extend12month_label);
        go3Mo = getString(R.string.go3month_label);
        go12Mo = getString(R.string.go12month_label);
        // The handler binds to the looper of the thread calling onAttach, so the label updates
        // that redecorate posts run on that thread.
        handler = new Handler();
        LogWrapper.i("PremiumFragment.onAttach " + activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        LogWrapper.i("PremiumFragment.onCreateView");
        // Inflating with a null parent means no layout params from the container are applied to
        // the root view.
        View view = (View)inflater.inflate(R.layout.phone_filebrowser_purchase, null);

        premium3MonthBtn = (Button)view.findViewById(R.id.go_premium_3mo_btn);
        premium12MonthBtn = (Button)view.findViewById(R.id.go_premium_12mo_btn);
        premium3MonthBtn.setOnClickListener(this);
        premium12MonthBtn.setOnClickListener(this);
        premiumLabel = (TextView)view.findViewById(R.id.premium_label);
        redecorate();
        return view;
    }

    /**
     * Can be called again after the view exists to refresh the labels. It relies on the views set
     * in onCreateView, which the posted runnable dereferences.
     */
    public void redecorate() {
        LogWrapper.i("REDECORATE PREMIUM FRAG");
        // Subscription state is read when redecorate is called, while test mode is read later
        // inside run.
        final boolean isSubscribed = AppUtils.isSubscribed();
        handler.post(new Runnable(){
            @Override
            public void run() {
                final String btn3, btn12;
                // Test mode takes priority over subscription state and leaves the heading text
                // unchanged.
                if (AppUtils.isTest()) {
                    btn3 = fbTest3Mo;
                    btn12 = fbTestRefund;
                } else if (isSubscribed) {
                    btn3 = extend3Mo;
                    btn12 = extend12Mo;
                    premiumLabel.setText(R.string.extend_premium);
                } else {
                    btn3 = go3Mo;
                    btn12 = go12Mo;
                    premiumLabel.setText(R.string.go_premium);
                }
                premium3MonthBtn.setText(btn3);
                premium12MonthBtn.setText(btn12);
            }
        });
    }

    public void setGrandparent(int lastShowing) {
        grandparent = lastShowing;
    }

    public int getGrandparent() {
        return grandparent;
    }

    @Override
    public void onClick(View v) {
        // In test mode, any view other than the 3-month button buys the refund test item. Outside
        // test mode, only the two known buttons trigger a purchase. Each SKU is found by the ITEM
        // constant's ordinal, so CATALOG must list its entries in ITEM's order.
        if (AppUtils.isTest()) {
            if (v == premium3MonthBtn) {
                Constants.ParentFileBrowserActivity.purchase(CatalogEntry.CATALOG[CatalogEntry.ITEM.android_test_purchased.ordinal()].sku);
            } else {
                Constants.ParentFileBrowserActivity.purchase(CatalogEntry.CATALOG[CatalogEntry.ITEM.android_test_refunded.ordinal()].sku);
            }
        } else {
            if (v == premium3MonthBtn) {
                Constants.ParentFileBrowserActivity.purchase(CatalogEntry.CATALOG[CatalogEntry.ITEM.fb_sub_01_3months.ordinal()].sku);
            } else if (v == premium12MonthBtn) {
                Constants.ParentFileBrowserActivity.purchase(CatalogEntry.CATALOG[CatalogEntry.ITEM.fb_sub_01_12months.ordinal()].sku);
            }
        }
    }
}
