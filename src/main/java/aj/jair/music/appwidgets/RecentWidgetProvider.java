package aj.jair.music.appwidgets;

import aj.jair.music.MusicPlaybackService;
import aj.jair.music.R;
import aj.jair.music.database.RecentStore;
import aj.jair.music.database.RecentStore.RecentStoreColumns;
import aj.jair.music.utils.MediaNotificationHelper;
import aj.jair.music.utils.MusicUtils;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.RemoteViews;

/**
 * Widget provider for the recently played albums: the cover of the last one and the names and
 * artists of the last three, newest first, read from the album history. Tapping it opens the app.
 * The service reaches it through getInstance().
 */
public class RecentWidgetProvider extends AppWidgetProvider {

    private static RecentWidgetProvider mInstance;

    private static final int[] ALBUM_VIEWS = {R.id.app_widget_recent_album_one,
            R.id.app_widget_recent_album_two, R.id.app_widget_recent_album_three};
    private static final int[] ARTIST_VIEWS = {R.id.app_widget_recent_artist_one,
            R.id.app_widget_recent_artist_two, R.id.app_widget_recent_artist_three};

    public static synchronized RecentWidgetProvider getInstance() {
        if (mInstance == null) {
            mInstance = new RecentWidgetProvider();
        }
        return mInstance;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The history is in a local database, so no service is needed to fill a new widget.
        appWidgetManager.updateAppWidget(appWidgetIds, buildViews(context));
    }

    private boolean hasInstances(Context context) {
        final AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance(context);
        int[] mAppWidgetIds = mAppWidgetManager.getAppWidgetIds(new ComponentName(context, this.getClass()));
        return (mAppWidgetIds.length > 0);
    }

    /**
     * Play state changes leave the album history as it is, so only other changes refresh the
     * widget.
     */
    public void notifyChange(MusicPlaybackService service, @NonNull String what) {
        if (!MusicPlaybackService.PLAY_STATE_CHANGED.equals(what) && hasInstances(service)) {
            AppWidgetManager.getInstance(service).updateAppWidget(
                    new ComponentName(service, this.getClass()), buildViews(service));
        }
    }

    private RemoteViews buildViews(Context context) {
        final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.app_widget_recent);
        Cursor cursor = RecentStore.getInstance(context).getReadableDatabase().query(
                RecentStoreColumns.NAME,
                new String[]{RecentStoreColumns.ID, RecentStoreColumns.ALBUM_NAME, RecentStoreColumns.ARTIST_NAME},
                null, null, null, null,
                RecentStoreColumns.TIME_PLAYED + " DESC",
                String.valueOf(ALBUM_VIEWS.length));
        views.setTextViewText(R.id.app_widget_recent_title,
                context.getString(cursor.getCount() == 0 ? R.string.empty_recent : R.string.recent_played));
        // Rows with no album behind them are hidden.
        for (int i = 0; i < ALBUM_VIEWS.length; i++) {
            boolean hasAlbum = cursor.moveToPosition(i);
            views.setViewVisibility(ALBUM_VIEWS[i], hasAlbum ? View.VISIBLE : View.GONE);
            views.setViewVisibility(ARTIST_VIEWS[i], hasAlbum ? View.VISIBLE : View.GONE);
            if (hasAlbum) {
                views.setTextViewText(ALBUM_VIEWS[i], cursor.getString(1));
                views.setTextViewText(ARTIST_VIEWS[i], cursor.getString(2));
            }
        }
        if (cursor.moveToFirst()) {
            views.setImageViewBitmap(R.id.app_widget_recent_image,
                    MusicUtils.getArtwork(context, cursor.getLong(0), false));
        }
        cursor.close();
        views.setOnClickPendingIntent(R.id.background, MediaNotificationHelper.getContentIntent(context));
        return views;
    }
}
