package com.welletro.pocketcloudfree.adapters;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welletro.pocketcloudfree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FormattedListAdapterTest {

    @Test
    public void rowsShowTheTextOfTheirStringIds() {
        Context context = RuntimeEnvironment.getApplication();
        // The options of SharedFileOptionsDialog.
        FormattedListAdapter adapter = new FormattedListAdapter(context, R.layout.row_dialog,
                new Object[] { R.string.copy_link, R.string.stop_sharing });

        TextView row = (TextView) adapter.getView(1, null, new FrameLayout(context));

        assertEquals(context.getString(R.string.stop_sharing), row.getText().toString());
        assertEquals(2, adapter.getCount());
    }
}
