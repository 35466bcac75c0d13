/*
 * Drives the small home-screen widget, which shows track and artist on two lines beside the cover
 * art, with previous, play/pause and next buttons. onUpdate paints default icons and click
 * actions, then broadcasts the widget ids so a receiver registered at runtime can ask for live
 * content. Playback changes come through notifyChange on the shared getInstance object, which
 * checks for placed widgets before performUpdate rebuilds the views from the service and the small
 * widget's preferences. Every path ends in linkButtons and then pushUpdate, and each method logs
 * its call and arguments at debug level under TAG.
 */
package aj.jair.music.appwidgets;

import aj.jair.music.MusicPlaybackService;
import aj.jair.music.R;
import aj.jair.music.utils.MediaNotificationHelper;
import aj.jair.music.utils.PrefUtils;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.widget.RemoteViews;

import static aj.jair.music.utils.ViewUtils.vectorToBitmap;

public class AppWidgetSmall extends AppWidgetProvider {

    /**
     * Lazily created shared object for callers outside the system's widget broadcasts; it holds no
     * widget state.
     */
    private static AppWidgetSmall mInstance;
    /**
     * Tag for the debug line that each method in this class writes on entry.
     */
    public static final String TAG = "AppWidgetSmall";

    /**
     * Synchronized so concurrent first calls still share one object.
     */
    public static synchronized AppWidgetSmall getInstance() {
        if (mInstance == null) {
            mInstance = new AppWidgetSmall();
        }
        return mInstance;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d(TAG, "onUpdate() called with: context = [" + context + "], appWidgetManager = [" + appWidgetManager + "], appWidgetIds = [" + appWidgetIds + "]");
        // Default views go out before the broadcast, so a new widget shows usable controls even
        // before live data arrives.
        defaultAppWidget(context, appWidgetIds);
        Intent updateIntent = new Intent("aj.jair.music.AppWidgetSmall.update");
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        // Restricts delivery to receivers registered at runtime, so manifest-declared receivers do
        // not get this update request.
        updateIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        context.sendBroadcast(updateIntent);
    }

    private void defaultAppWidget(Context context, int[] appWidgetIds) {
        Log.d(TAG, "defaultAppWidget() called with: context = [" + context + "], appWidgetIds = [" + appWidgetIds + "]");
        final RemoteViews appWidgetView = new RemoteViews(context.getPackageName(), R.layout.app_widget_small);
        // No preferences are read here, so the icons are never inverted in the default state.
        appWidgetView.setImageViewBitmap(R.id.app_widget_small_play, vectorToBitmap(context, R.drawable.ic_play, false));
        appWidgetView.setImageViewBitmap(R.id.app_widget_small_previous, vectorToBitmap(context, R.drawable.ic_skip_previous, false));
        appWidgetView.setImageViewBitmap(R.id.app_widget_small_next, vectorToBitmap(context, R.drawable.ic_skip_next, false));
        // Click intents belong to the pushed views and would be lost with the next push, so they
        // are attached on every path.
        linkButtons(context, appWidgetView);

        pushUpdate(context, appWidgetIds, appWidgetView);
    }

    private void pushUpdate(Context context, int[] appWidgetIds, RemoteViews views) {
        Log.d(TAG, "pushUpdate() called with: context = [" + context + "], appWidgetIds = [" + appWidgetIds + "], views = [" + views + "]");
        final AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance(context);
        if (appWidgetIds != null) {
            // Explicit ids update just those widgets, while null, as passed by notifyChange,
            // updates every placed small widget.
            mAppWidgetManager.updateAppWidget(appWidgetIds, views);
        } else {
            mAppWidgetManager.updateAppWidget(new ComponentName(context, this.getClass()), views);
        }
    }

    private boolean hasInstances(Context context) {
        Log.d(TAG, "hasInstances() called with: context = [" + context + "]");
        final AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName mComponentName = new ComponentName(context, this.getClass());
        int[] mAppWidgetIds = mAppWidgetManager.getAppWidgetIds(mComponentName);
        // An empty id array means no small widget is placed on any home screen.
        return (mAppWidgetIds.length > 0);
    }

    public void notifyChange(MusicPlaybackService service, @NonNull String what) {
        Log.d(TAG, "notifyChange() called with: service = [" + service + "], what = [" + what + "]");
        // Skips all drawing and pushing when no small widget exists.
        if (hasInstances(service)) {
            performUpdate(service, null, what);
        }
    }

    public void performUpdate(MusicPlaybackService service, int[] appWidgetIds, @NonNull String action) {
        Log.d(TAG, "performUpdate() called with: service = [" + service + "], appWidgetIds = [" + appWidgetIds + "], action = [" + action + "]");
        // A fresh RemoteViews replaces the widget's views in full, so everything below is set
        // again on each call.
        final RemoteViews appWidgetView = new RemoteViews(service.getPackageName(), R.layout.app_widget_small);
        Context context = service.getBaseContext();
        boolean mInvertIcons = PrefUtils.getBoolean(context, "widgetSmallInvertIcons", false);
        boolean isPlaying = service.isPlaying();
        // Both colors fall back to -127, which the checks below read as no saved color, keeping
        // the layout's own background and text colors.
        int widgetBackgroundColor = PrefUtils.getInt(context, "widgetSmallBackgroundColor", -127);
        int widgetTextColor = PrefUtils.getInt(context, "widgetSmallTextColor", -127);

        // Pause is shown while playing and play while paused, with inversion taken from the small
        // widget's preference.
        appWidgetView.setImageViewBitmap(R.id.app_widget_small_play, vectorToBitmap(service, isPlaying ? R.drawable.ic_pause: R.drawable.ic_play, mInvertIcons));
        appWidgetView.setImageViewBitmap(R.id.app_widget_small_previous, vectorToBitmap(service, R.drawable.ic_skip_previous, mInvertIcons));
        appWidgetView.setImageViewBitmap(R.id.app_widget_small_next, vectorToBitmap(service, R.drawable.ic_skip_next, mInvertIcons));


        if(widgetTextColor != -127) {
            appWidgetView.setTextColor(R.id.app_widget_small_line_one, widgetTextColor);
            appWidgetView.setTextColor(R.id.app_widget_small_line_two, widgetTextColor);
            // The separator between the two text lines takes the same color, so the whole row uses
            // one color.
            appWidgetView.setTextColor(R.id.app_widget_small_text_separator, widgetTextColor);
        }

        if(widgetBackgroundColor != -127) {
            // RemoteViews can only call a named one-argument setter, here setBackgroundColor with
            // the packed color int.
            appWidgetView.setInt(R.id.background, "setBackgroundColor", widgetBackgroundColor);
        }

        // A String switch throws NullPointerException on null, so action must be set. Every action
        // refreshes track, artist and album art, since these views replace the widget's views as a
        // whole.
        switch (action) {
            case "aj.jair.music.playstatechanged":
            case "aj.jair.music.metachanged":
            default:
                // The small layout has no album line, so only track and artist are read.
                CharSequence trackName = service.getTrackName();
                CharSequence artistName = service.getArtistName();
                Bitmap bitmap = service.getAlbumArt();
                appWidgetView.setTextViewText(R.id.app_widget_small_line_one, trackName);
                appWidgetView.setTextViewText(R.id.app_widget_small_line_two, artistName);
                appWidgetView.setImageViewBitmap(R.id.app_widget_small_image, bitmap);
                break;
        }
        appWidgetView.setImageViewBitmap(R.id.app_widget_small_play, vectorToBitmap(service, isPlaying ? R.drawable.ic_pause: R.drawable.ic_play, mInvertIcons));

        linkButtons(service, appWidgetView);
        pushUpdate(service, appWidgetIds, appWidgetView);
    }

    private void linkButtons(Context context, RemoteViews views) {
        // Tapping the text area or the cover art opens the content intent, while the transport
        // buttons send media session actions through MediaButtonReceiver.
        PendingIntent pendingIntent = MediaNotificationHelper.getContentIntent(context);
        views.setOnClickPendingIntent(R.id.app_widget_small_info_container, pendingIntent);
        views.setOnClickPendingIntent(R.id.app_widget_small_image, pendingIntent);

        views.setOnClickPendingIntent(R.id.app_widget_small_play, MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PLAY_PAUSE));
        views.setOnClickPendingIntent(R.id.app_widget_small_next, MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_SKIP_TO_NEXT));
        views.setOnClickPendingIntent(R.id.app_widget_small_previous, MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS));
    }
}
