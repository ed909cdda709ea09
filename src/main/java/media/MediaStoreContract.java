package media;

import android.media.tv.TvContract;
import android.net.Uri;

/**
 * Where the app's Android TV "watch next" row is stored (API 26+).
 */
public final class MediaStoreContract {

    /** The TV provider's watch-next programs table. */
    public static final Uri CONTENT_URI = TvContract.WatchNextPrograms.CONTENT_URI;
}
