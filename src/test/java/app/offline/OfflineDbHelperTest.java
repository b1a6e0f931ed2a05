/*
 * Robolectric tests of the schema rules that OfflineDbHelper creates, run against a writable
 * database opened from the test application. One test shows that deleting a library row also
 * deletes its metadata. The other shows that a licence row is replaced when its name and revision
 * match.
 */
package app.offline;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OfflineDbHelperTest {
    private final SQLiteDatabase db = new OfflineDbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();

    @Test
    public void deletingALibraryRowDeletesItsMetadata() {
        ContentValues item = new ContentValues();
        item.put("universal_name", "vendor_stock");
        item.put("revision", "1");
        item.put("path", "vendor_stock");
        item.put("location", 0);
        item.put("title", "Title");
        item.put("create_date", "2026-12-17");
        // insertOrThrow makes a rejected row fail the test instead of returning -1 and leaving id
        // unusable.
        long id = db.insertOrThrow("library", null, item);
        ContentValues metadata = new ContentValues();
        metadata.put("library_id", id);
        metadata.put("package_urn", "urn:example");
        db.insertOrThrow("wsdmetadata", null, metadata);

        // Only the library row is deleted. The metadata row must go with it because of a rule in
        // the schema.
        db.delete("library", "_id = ?", new String[] {String.valueOf(id)});

        // Counts every row in wsdmetadata, so 0 shows that the single row inserted above is gone.
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "wsdmetadata"));
    }

    @Test
    public void aLicenceIsReplacedPerNameAndRevision() {
        for (String keySet : new String[] {"first", "second"}) {
            ContentValues licence = new ContentValues();
            licence.put("universal_name", "vendor_stock");
            licence.put("revision", "1");
            licence.put("keyset_id", keySet);
            // Both rows share universal_name "vendor_stock" and revision "1". REPLACE therefore
            // drops the "first" row when "second" is written.
            db.replaceOrThrow("license", null, licence);
        }

        assertEquals("second", DatabaseUtils.stringForQuery(db, "select keyset_id from license", null));
        // One row left shows a replace, not a second insert.
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "license"));
    }
}
