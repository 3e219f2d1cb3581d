// Stand-in for the phone's contacts provider, which the host here lacks: it keeps the contacts
// inserted into it (name, number, photo URI) and answers PhoneLookup.CONTENT_FILTER_URI queries
// with the rows whose number matches. The start and the tests register it under
// ContactsContract.AUTHORITY.
package contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;

public class StandInContactsProvider extends ContentProvider {
    private static final String[] COLUMNS = {PhoneLookup._ID, PhoneLookup.DISPLAY_NAME,
            PhoneLookup.NUMBER, PhoneLookup.PHOTO_URI};
    private final List<ContentValues> contacts = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Keeps a copy of values, which may hold DISPLAY_NAME, NUMBER and PHOTO_URI.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues contact = new ContentValues(values);
        contact.put(PhoneLookup._ID, contacts.size() + 1);
        contacts.add(contact);
        return ContentUris.withAppendedId(uri, contacts.size());
    }

    /**
     * Answers only phone lookups, content://com.android.contacts/phone_lookup/NUMBER.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        List<String> path = uri.getPathSegments();
        // Any URI other than a phone lookup gives null here, whereas the real contacts provider
        // answers queries on many other tables.
        if (path.size() != 2 || !path.get(0).equals(PhoneLookup.CONTENT_FILTER_URI.getLastPathSegment())) {
            return null;
        }
        String[] columns = projection == null ? COLUMNS : projection;
        MatrixCursor cursor = new MatrixCursor(columns);
        for (ContentValues contact : contacts) {
            if (PhoneNumberUtils.compare(path.get(1), contact.getAsString(PhoneLookup.NUMBER))) {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    row[i] = contact.get(columns[i]);
                }
                cursor.addRow(row);
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported, unlike the real provider.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Nothing is removed, while the real provider deletes matching rows and returns how many.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
