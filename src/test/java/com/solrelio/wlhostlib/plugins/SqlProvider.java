package com.solrelio.wlhostlib.plugins;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * A phone's content provider (contacts, SMS, calendar, media) as far as the tests need one: each table answers the
 * URIs whose path starts with its own ("data/phones", "" for the bare authority), and queries run in SQLite as they are
 * asked. A '*' in a table's path stands for any segment and filters the table's lookup column by it
 * ("phone_lookup/*", "contacts/*&#47;photo").
 */
public class SqlProvider extends ContentProvider {
	private final SQLiteDatabase m_db = SQLiteDatabase.create(null);
	private final List<String[]> m_tables = new ArrayList<String[]>();
	private String m_authority;

	/** Registers a provider for the authority. */
	static SqlProvider register(String authority) {
		ProviderInfo info = new ProviderInfo();
		info.authority = authority;
		SqlProvider provider = Robolectric.buildContentProvider(SqlProvider.class).create(info).get();
		provider.m_authority = authority;
		return provider;
	}

	private String name(String path) {
		return path.isEmpty() ? m_authority : path.replace("/*", "").replace('/', '_');
	}

	SqlProvider table(String path, String lookupColumn, String... columns) {
		// numeric affinity: numbers given as text are stored, and compared with query arguments, as numbers
		m_db.execSQL("CREATE TABLE " + name(path) + " (" + String.join(" NUMERIC, ", columns) + " NUMERIC)");
		m_tables.add(new String[] { path, lookupColumn });
		return this;
	}

	SqlProvider view(String path, String select) {
		m_db.execSQL("CREATE VIEW " + name(path) + " AS " + select);
		m_tables.add(new String[] { path, null });
		return this;
	}

	SqlProvider row(String path, Object... columnsAndValues) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			Object value = columnsAndValues[i + 1];
			if (value instanceof byte[]) {
				values.put((String) columnsAndValues[i], (byte[]) value);
			} else {
				values.put((String) columnsAndValues[i], String.valueOf(value));
			}
		}
		m_db.insert(name(path), null, values);
		return this;
	}

	private static String[] segments(String path) {
		return path.isEmpty() ? new String[0] : path.split("/");
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> segments = uri.getPathSegments();
		String[] table = null;
		String lookupValue = null;
		for (String[] candidate : m_tables) {
			String[] pattern = segments(candidate[0]);
			boolean matches = pattern.length <= segments.size() && (table == null || pattern.length > segments(table[0]).length);
			String value = null;
			for (int i = 0; matches && i < pattern.length; i++) {
				if (pattern[i].equals("*")) {
					value = segments.get(i);
				} else {
					matches = pattern[i].equals(segments.get(i));
				}
			}
			if (matches) {
				table = candidate;
				lookupValue = value;
			}
		}
		if (table == null) {
			return null;
		}
		if (table[1] != null) {
			selection = table[1] + " = ?";
			selectionArgs = new String[] { lookupValue };
		}
		return m_db.query(name(table[0]), projection, selection, selectionArgs, null, null, sortOrder);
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
