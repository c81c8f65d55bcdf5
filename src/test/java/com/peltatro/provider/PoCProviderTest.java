/*
 * Exercises the content provider behind DbPerson.CONTENT_URI through a ContentResolver. VPNServer
 * rows are inserted with applyBatch, read back sorted by country using an order clause from
 * ProviderCriteria, and deleted. The first test also checks that observers of the table URI are
 * notified. The second checks that a batch whose second insert fails leaves no rows at all, so the
 * provider applies a batch as one unit.
 */
package com.peltatro.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.database.ContentObserver;
import android.database.Cursor;

import com.peltatro.model.VPNServer;
import com.peltatro.provider.PoCContent.DbPerson;
import com.peltatro.provider.util.ProviderCriteria;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PoCProviderTest {

    @Test
    public void batchInsertedServersComeBackSortedAndDeleteEmptiesTheTableWithNotice() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        final boolean[] notified = {false};
        // A ContentObserver built with a null Handler has onChange called directly on the
        // notifying thread. That is why the flag can be checked right after applyBatch returns.
        resolver.registerContentObserver(DbPerson.CONTENT_URI, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                notified[0] = true;
            }
        });
        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        // Sweden is inserted before Austria, so only a working ascending sort puts Austria first.
        for (String country : new String[] {"Sweden", "Austria"}) {
            VPNServer server = new VPNServer();
            server.setCountry(country);
            server.setIpWithCert("10.0.0.1");
            server.setIp("10.0.0.2");
            // Only Sweden is the default, and it sorts second, so the second row must read 1 in
            // the DEFAULT column.
            server.setDefault(country.equals("Sweden"));
            batch.add(ContentProviderOperation.newInsert(DbPerson.CONTENT_URI)
                    .withValues(server.toContentValues()).build());
        }
        // applyBatch takes the provider's authority string, not the content URI.
        resolver.applyBatch("com.peltatro.provider.PoCProvider", batch);
        assertTrue(notified[0]);

        ProviderCriteria criteria = new ProviderCriteria();
        // Passing true gives ascending order, as the expected "Austria" in the first row confirms.
        criteria.addSortOrder(DbPerson.Columns.COUNTRY, true);
        Cursor cursor = resolver.query(DbPerson.CONTENT_URI, DbPerson.PROJECTION, null, null,
                criteria.getOrderClause());
        assertEquals(2, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("Austria", cursor.getString(DbPerson.Columns.COUNTRY.getIndex()));
        cursor.moveToNext();
        assertEquals(1, cursor.getInt(DbPerson.Columns.DEFAULT.getIndex()));
        cursor.close();

        // A null selection deletes every row, and the return value is the count, here the two
        // inserted rows.
        assertEquals(2, resolver.delete(DbPerson.CONTENT_URI, null, null));
        cursor = resolver.query(DbPerson.CONTENT_URI, DbPerson.PROJECTION, null, null, null);
        assertEquals(0, cursor.getCount());
        cursor.close();
    }

    @Test
    public void aBatchWithAFailedInsertStoresNoneOfItsRows() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        VPNServer server = new VPNServer();
        server.setCountry("Sweden");
        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        // This insert is valid on its own, with only the country set.
        batch.add(ContentProviderOperation.newInsert(DbPerson.CONTENT_URI)
                .withValues(server.toContentValues()).build());
        // This insert names a column the table does not have, so it fails. The test expects the
        // failure to surface as OperationApplicationException.
        batch.add(ContentProviderOperation.newInsert(DbPerson.CONTENT_URI)
                .withValue("no_such_column", 1).build());
        assertThrows(OperationApplicationException.class,
                () -> resolver.applyBatch("com.peltatro.provider.PoCProvider", batch));

        // Zero rows means the first, valid insert was undone along with the failed one.
        Cursor cursor = resolver.query(DbPerson.CONTENT_URI, DbPerson.PROJECTION, null, null, null);
        assertEquals(0, cursor.getCount());
        cursor.close();
    }
}
