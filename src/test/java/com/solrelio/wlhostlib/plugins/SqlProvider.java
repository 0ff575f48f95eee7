package com.solrelio.wlhostlib.plugins;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;

/**
 * A phone's content provider (contacts, SMS, calendar, media) as far as the tests need one: each table is named by
 * the first segment of the URI path (or by the authority when there is none), and queries run in SQLite as they are
 * asked. A table given a lookup column is filtered by the second segment of a longer path (as phone_lookup/NUMBER or
 * contacts/ID/photo are).
 */
public class SqlProvider extends ContentProvider {
	private final SQLiteDatabase m_db = SQLiteDatabase.create(null);
	private final Map<String, String> m_lookupColumns = new HashMap<String, String>();

	/** Registers a provider for the authority. */
	static SqlProvider register(String authority) {
		ProviderInfo info = new ProviderInfo();
		info.authority = authority;
		return Robolectric.buildContentProvider(SqlProvider.class).create(info).get();
	}

	SqlProvider table(String name, String lookupColumn, String... columns) {
		// numeric affinity: numbers given as text are stored, and compared with query arguments, as numbers
		return sql("CREATE TABLE " + name + " (" + String.join(" NUMERIC, ", columns) + " NUMERIC)").lookup(name, lookupColumn);
	}

	SqlProvider sql(String statement) {
		m_db.execSQL(statement);
		return this;
	}

	SqlProvider lookup(String table, String column) {
		if (column != null) {
			m_lookupColumns.put(table, column);
		}
		return this;
	}

	SqlProvider row(String table, Object... columnsAndValues) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			Object value = columnsAndValues[i + 1];
			if (value instanceof byte[]) {
				values.put((String) columnsAndValues[i], (byte[]) value);
			} else {
				values.put((String) columnsAndValues[i], String.valueOf(value));
			}
		}
		m_db.insert(table, null, values);
		return this;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> path = uri.getPathSegments();
		String table = path.isEmpty() ? uri.getAuthority() : path.get(0);
		String lookup = m_lookupColumns.get(table);
		if (lookup != null && path.size() > 1) {
			selection = lookup + " = ?";
			selectionArgs = new String[] { path.get(1) };
		}
		return m_db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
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
