/*
 * Collects column values for one TvContract watch-next program in a ContentValues map through
 * chained setters, and build copies that map into an Entry whose toContentValues returns a new
 * copy on each call. Setters may run in any order and may repeat; a later call to the same setter
 * overwrites the earlier value. Because build copies the map, the builder can be changed and built
 * again without touching entries it already made.
 */
package media;

import android.content.ContentValues;
import android.content.Intent;
import android.media.tv.TvContract;
import android.net.Uri;

/**
 * Builds the app's Android TV "watch next" row for TvContract.WatchNextPrograms.CONTENT_URI.
 */
public final class WatchNextProgramBuilder {

    private final ContentValues values = new ContentValues();

    /** The entry is a clip. */
    public WatchNextProgramBuilder setTypeClip() {
        values.put(TvContract.WatchNextPrograms.COLUMN_TYPE, TvContract.WatchNextPrograms.TYPE_CLIP);
        return this;
    }

    /** The entry sits under "continue watching". */
    public WatchNextProgramBuilder setWatchNextTypeContinue() {
        values.put(TvContract.WatchNextPrograms.COLUMN_WATCH_NEXT_TYPE, TvContract.WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE);
        return this;
    }

    public WatchNextProgramBuilder setTimestamp(long timeUtcMillis) {
        values.put(TvContract.WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS, timeUtcMillis);
        return this;
    }

    public WatchNextProgramBuilder setTitle(String title) {
        values.put(TvContract.WatchNextPrograms.COLUMN_TITLE, title);
        return this;
    }

    public WatchNextProgramBuilder setImageUri(Uri imageUri) {
        // A null Uri still writes the poster-art column, as null, so it also clears a value set by
        // an earlier call.
        values.put(TvContract.WatchNextPrograms.COLUMN_POSTER_ART_URI, imageUri == null ? null : imageUri.toString());
        return this;
    }

    /** The intent the TV launcher starts when the entry is chosen. */
    public WatchNextProgramBuilder setIntent(Intent intent) {
        // The intent is stored as its intent-scheme URI string; a null intent writes a null column
        // instead of leaving the column out.
        values.put(TvContract.WatchNextPrograms.COLUMN_INTENT_URI, intent == null ? null : intent.toUri(Intent.URI_INTENT_SCHEME));
        return this;
    }

    public Entry build() {
        return new Entry(new ContentValues(values));
    }

    /** One built row. */
    public static final class Entry {

        private final ContentValues values;

        Entry(ContentValues values) {
            this.values = values;
        }

        public ContentValues toContentValues() {
            return new ContentValues(values);
        }
    }
}
