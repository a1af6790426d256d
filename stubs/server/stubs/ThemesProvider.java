// Stand-in for the content provider of the separate theme-pack app: one theme row from
// stubs/data/theme.json, each *.png value served as the image's bytes, every other asked-for
// column null. Register it under ThemesColumns.AUTHORITY (Robolectric.setupContentProvider).
package stubs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class ThemesProvider extends ContentProvider {

	private static final File DATA = new File("stubs/data/theme.json");

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		try {
			JSONObject theme = new JSONObject(new String(Files.readAllBytes(DATA.toPath()), StandardCharsets.UTF_8));
			Object[] row = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				Object value = theme.opt(projection[i]);
				if (value instanceof String && ((String) value).endsWith(".png")) {
					value = Files.readAllBytes(new File(DATA.getParentFile(), (String) value).toPath());
				}
				row[i] = value;
			}
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(row);
			return cursor;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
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
