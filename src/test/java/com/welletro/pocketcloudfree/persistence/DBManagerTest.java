package com.welletro.pocketcloudfree.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import com.welletro.pocketcloudfree.connection.SessionInfo;
import com.welletro.pocketcloudfree.persistence.tables.ConnectionsTable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DBManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        DBManager.getInstance(context).shutdown();
    }

    @Test
    public void savedConnectionKeepsItsPasswordOnlyEncrypted() throws Exception {
        DBManager.initialize(context);
        SessionInfo rdp = new SessionInfo("office", SessionInfo.PROTO_RDP, 0, "10.0.0.5", 3389,
                false, "office-host", null, null, null);
        rdp.setPassword("s3cret pass");
        DBManager.getInstance(context).save(rdp);

        Cursor c = DBManager.getInstance(context).getDB().query("connections", null, null, null, null, null, null);
        assertTrue(c.moveToFirst());
        String stored = c.getString(ConnectionsTable.Columns.DATA.columnIndex);
        c.close();
        assertFalse(stored, stored.contains("s3cret"));

        SessionInfo read = DBManager.getInstance(context).getManualConnections().get(0);
        assertEquals("s3cret pass", read.getPassword());
    }
}
