/*
 * Turns the emulated device into a TV for the app. input sets the television UI mode, the
 * "+television" qualifier and the leanback and television features, and creates TvProvider under
 * the TV contract authority. It then prints the launcher's leanback entry with its banner.
 * TvProvider keeps the watch-next rows in memory, prints every insert and delete as "[tv] ...",
 * and answers queries from those rows. input never reads its phone, name or value arguments, so
 * any --tv= value sets up the same device.
 */
package com.torvofen;

import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.Drawable;
import android.media.tv.TvContract;
import android.net.Uri;
import java.util.Map;
import java.util.TreeMap;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part for a TV device (--tv=): the system reports the television UI mode and the leanback
 * feature, the TV launcher shows the app's leanback entry with its banner, and the TV provider keeps the
 * watch-next rows that apps put on the home screen. What the launcher shows is printed as "[tv] ...".
 */
final class HostTv {

	private HostTv() {
	}

	static void input(Phone phone, String name, String value) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE))
				.setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
		// The leading '+' adds television to the current qualifiers, so resources resolve their
		// television variants.
		RuntimeEnvironment.setQualifiers("+television");
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEVISION, true);
		ProviderInfo provider = new ProviderInfo();
		provider.authority = TvContract.AUTHORITY;
		// Creating the provider with this ProviderInfo registers it for TvContract.AUTHORITY, so
		// the app's resolver calls on TV URIs reach TvProvider.
		Robolectric.buildContentProvider(TvProvider.class).create(provider);

		// the TV launcher's row of apps: the leanback entry, shown with its banner
		PackageManager pm = app.getPackageManager();
		Intent entry = pm.getLeanbackLaunchIntentForPackage(app.getPackageName());
		// Without a leanback launcher activity only a note is printed; the mode, features and
		// provider are already set up.
		if (entry == null) {
			System.out.println("[tv] no leanback launcher entry");
			return;
		}
		ActivityInfo activity = pm.resolveActivity(entry, 0).activityInfo;
		int banner = activity.getBannerResource();
		// A banner resource of 0 means none; otherwise its entry name and intrinsic size are
		// printed, e.g. "banner tv_banner 320x180".
		Drawable drawable = banner != 0 ? app.getDrawable(banner) : null;
		System.out.println("[tv] launcher entry " + activity.name + " \"" + activity.loadLabel(pm) + "\" banner "
				+ (banner != 0 ? app.getResources().getResourceEntryName(banner) + " " + drawable.getIntrinsicWidth()
						+ "x" + drawable.getIntrinsicHeight() : "none"));
	}

	/** The TV provider's watch-next table, as the TV home screen reads it. */
	public static final class TvProvider extends ContentProvider {
		/**
		 * A TreeMap returns query rows in ascending id order; ids come from nextId, start at 1 and
		 * are not reused after a delete.
		 */
		private final Map<Long, ContentValues> rows = new TreeMap<>();
		private long nextId = 1;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Only the watch-next table is accepted; an insert into any other URI throws.
			if (!uri.equals(TvContract.WatchNextPrograms.CONTENT_URI))
				throw new IllegalArgumentException("unknown table " + uri);
			long id = nextId++;
			// The values are copied, so later changes to the caller's ContentValues do not alter
			// the stored row.
			rows.put(id, new ContentValues(values));
			System.out.println("[tv] watch-next row " + id + " added: "
					+ values.getAsString(TvContract.WatchNextPrograms.COLUMN_TITLE) + ", poster "
					+ values.getAsString(TvContract.WatchNextPrograms.COLUMN_POSTER_ART_URI) + ", intent "
					+ values.getAsString(TvContract.WatchNextPrograms.COLUMN_INTENT_URI));
			return ContentUris.withAppendedId(TvContract.WatchNextPrograms.CONTENT_URI, id);
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			// The id is the URI's last path segment and the selection is ignored; an unknown id
			// removes nothing, prints nothing and returns 0.
			long id = ContentUris.parseId(uri);
			if (rows.remove(id) == null)
				return 0;
			System.out.println("[tv] watch-next row " + id + " removed");
			return 1;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Only the id, title and intent URI are returned; the projection, selection and sort
			// order are ignored, and the stored poster URI is not a column.
			MatrixCursor cursor = new MatrixCursor(new String[] { TvContract.WatchNextPrograms._ID,
					TvContract.WatchNextPrograms.COLUMN_TITLE, TvContract.WatchNextPrograms.COLUMN_INTENT_URI });
			for (Map.Entry<Long, ContentValues> row : rows.entrySet())
				cursor.addRow(new Object[] { row.getKey(), row.getValue().get(TvContract.WatchNextPrograms.COLUMN_TITLE),
						row.getValue().get(TvContract.WatchNextPrograms.COLUMN_INTENT_URI) });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			// Updates change nothing and report 0 rows.
			return 0;
		}
	}
}
