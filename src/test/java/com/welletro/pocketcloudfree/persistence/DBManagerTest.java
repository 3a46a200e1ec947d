/*
 * Checks two persistence paths. A saved connection's password must not appear in the stored row,
 * yet must come back intact when manual connections are read. A legacy view-connection row
 * migrated by MigrationUtil must keep its explicit resolution. The first test works on the
 * database that DBManager initialises, and tearDown shuts DBManager down after each test. The
 * second test builds an in-memory table by hand.
 */
package com.welletro.pocketcloudfree.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import com.welletro.pocketcloudfree.connection.SessionInfo;
import com.welletro.pocketcloudfree.connection.fields.SessionFields;
import com.welletro.pocketcloudfree.persistence.tables.ConnectionsTable;
import com.welletro.pocketcloudfree.persistence.util.MigrationUtil;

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

        // Queries the connections table directly rather than going through DBManager's readers, so
        // the check sees exactly what is stored in the DATA column.
        Cursor c = DBManager.getInstance(context).getDB().query("connections", null, null, null, null, null, null);
        assertTrue(c.moveToFirst());
        String stored = c.getString(ConnectionsTable.Columns.DATA.columnIndex);
        c.close();
        assertFalse(stored, stored.contains("s3cret"));

        SessionInfo read = DBManager.getInstance(context).getManualConnections().get(0);
        assertEquals("s3cret pass", read.getPassword());
    }

    @Test
    public void migratedViewConnectionKeepsItsExplicitResolution() throws Exception {
        // SQLiteDatabase.create with a null factory makes an in-memory database, so the legacy
        // table leaves no file behind.
        SQLiteDatabase legacy = SQLiteDatabase.create(null);
        StringBuilder columns = new StringBuilder("c0 INTEGER");
        // The legacy table gets twenty columns, c0 to c19, and only c0 is typed. The values 1920
        // and 1200 go into c18 and c19, and the migration must bring them out as the resolution
        // width and height.
        for (int i = 1; i < 20; i++) {
            columns.append(", c").append(i);
        }
        legacy.execSQL("CREATE TABLE view_connections (" + columns + ")");
        legacy.execSQL("INSERT INTO view_connections (c0, c6, c8, c18, c19) VALUES (?, ?, ?, ?, ?)",
                new Object[] { 1, "desk", "view.example", 1920, 1200 });
        Cursor c = legacy.query("view_connections", null, null, null, null, null, null);
        assertTrue(c.moveToFirst());
        SessionInfo view = MigrationUtil.migrateVIEWConnection(c, 5);
        c.close();
        legacy.close();
        assertEquals(1920, view.optInt(SessionFields.resolutionWidth.name()));
        assertEquals(1200, view.optInt(SessionFields.resolutionHeight.name()));
    }
}
