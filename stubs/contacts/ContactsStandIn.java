// Stand-in for the device's contacts provider (authority com.android.contacts): answers queries of
// ContactsContract.CommonDataKinds.Phone.CONTENT_URI with the rows of the data file stubs/contacts/contacts.json
// (path from the working directory, the project root), columns display_name, data1 (the number) and sort_key.
// Runs and tests register it, e.g. Robolectric.setupContentProvider(ContactsStandIn.class, "com.android.contacts").
package contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsStandIn extends ContentProvider {

    public static final String DATA_FILE = "stubs/contacts/contacts.json";

    private static final String NAME = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
    private static final String[] COLUMNS = {NAME, ContactsContract.CommonDataKinds.Phone.NUMBER, "sort_key"};

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Every phone row in the requested projection (all columns when null), ordered by display name with the
     * locale's collation (no name first), as "display_name COLLATE LOCALIZED ASC" asks. The selection is not applied.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!ContactsContract.CommonDataKinds.Phone.CONTENT_URI.equals(uri)) {
            return null;
        }
        List<JSONObject> rows = new ArrayList<JSONObject>();
        try {
            JSONArray array = new JSONArray(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                rows.add(array.getJSONObject(i));
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot read " + DATA_FILE, e);
        }
        final Collator collator = Collator.getInstance();
        Collections.sort(rows, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                String x = value(a, NAME);
                String y = value(b, NAME);
                if (x == null || y == null) {
                    return x == null ? (y == null ? 0 : -1) : 1;
                }
                return collator.compare(x, y);
            }
        });
        String[] columns = projection != null ? projection : COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns);
        for (JSONObject row : rows) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = value(row, columns[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    private static String value(JSONObject row, String column) {
        return row.isNull(column) ? null : row.optString(column);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
