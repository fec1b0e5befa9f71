// Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric lacks:
// answers the Phone query of common/Contacts.contactList from contacts.csv beside this file.
package phone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ContactsProvider extends ContentProvider {
	public static String csv = "stubs/phone/contacts.csv";

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		// Unlike the platform contacts provider, the uri, selection, args and sort are ignored:
		// every csv row comes back, ordered by its second field, the display name.
		List<String[]> rows = new ArrayList<>();
		try {
			for (String line : Files.readAllLines(Paths.get(csv), StandardCharsets.UTF_8))
				if (!line.isEmpty() && !line.startsWith("#")) rows.add(line.split(",", -1));
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		rows.sort(Comparator.comparing(r -> r[1]));
		MatrixCursor c = new MatrixCursor(projection);
		for (String[] r : rows) {
			Object[] out = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				String col = projection[i];
				out[i] = col.equals(Phone.CONTACT_ID) ? Integer.valueOf(r[0]) : col.equals(Phone.DISPLAY_NAME) ? r[1]
						: col.equals(Phone.NUMBER) ? r[2] : col.equals(Phone.NORMALIZED_NUMBER) && !r[3].isEmpty() ? r[3] : null;
			}
			c.addRow(out);
		}
		return c;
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
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
