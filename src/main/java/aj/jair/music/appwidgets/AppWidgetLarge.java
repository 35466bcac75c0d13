/*
 * Drives the large home-screen widget that shows the current track, artist, album and cover art,
 * with previous, play/pause and next buttons. When the system asks for an update, onUpdate paints
 * a default layout with plain icons and click actions, then broadcasts the widget ids so a
 * receiver registered at runtime can ask for live content. Playback changes arrive through
 * notifyChange on the shared object from getInstance. That method checks that a widget is placed
 * before performUpdate reads preferences and playback state from the service. Both paths end with
 * linkButtons and then pushUpdate, because each push replaces the widget's whole view set.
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
import android.widget.RemoteViews;

import static aj.jair.music.utils.ViewUtils.vectorToBitmap;

public class AppWidgetLarge extends AppWidgetProvider {
    /**
     * Lazily created shared object for calls made outside the system's own widget broadcasts; the
     * class keeps no other fields, so it carries no widget state between calls.
     */
    private static AppWidgetLarge mInstance;

    /**
     * Synchronized so that two threads asking at the same moment still end up sharing one object.
     */
    public static synchronized AppWidgetLarge getInstance() {
        if (mInstance == null) {
            mInstance = new AppWidgetLarge();
        }
        return mInstance;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Default views go out first, so a newly placed widget shows working controls before any
        // live refresh arrives.
        defaultAppWidget(context, appWidgetIds);
        Intent updateIntent = new Intent("aj.jair.music.AppWidgetLarge.update");
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        // FLAG_RECEIVER_REGISTERED_ONLY keeps receivers declared in the manifest from getting this
        // broadcast, so only a receiver registered at runtime can answer it with live playback
        // data.
        updateIntent.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        context.sendBroadcast(updateIntent);
    }

    /**
     * Initialize given widgets to default state, with default icons and
     * click actions.
     */
    private void defaultAppWidget(Context context, int[] appWidgetIds) {
        // Icons here are never inverted, because the invert preference is only read in
        // performUpdate.
        final RemoteViews appWidgetViews = new RemoteViews(context.getPackageName(), R.layout.app_widget_large);
        appWidgetViews.setImageViewBitmap(R.id.app_widget_large_play, vectorToBitmap(context, R.drawable.ic_play, false));
        appWidgetViews.setImageViewBitmap(R.id.app_widget_large_previous, vectorToBitmap(context, R.drawable.ic_skip_previous, false));
        appWidgetViews.setImageViewBitmap(R.id.app_widget_large_next, vectorToBitmap(context, R.drawable.ic_skip_next, false));
        // Click actions must be attached here too, since these views replace everything the widget
        // held before.
        linkButtons(context, appWidgetViews);

        pushUpdate(context, appWidgetIds, appWidgetViews);
    }

    /**
     * Update all active widget instances by pushing changes
     */
    private void pushUpdate(Context context, int[] appWidgetIds, RemoteViews views) {
        // A null id array updates every placed widget of this provider, which is what notifyChange
        // relies on when it passes null.
        final AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance(context);
        if (appWidgetIds != null) {
            mAppWidgetManager.updateAppWidget(appWidgetIds, views);
        } else {
            mAppWidgetManager.updateAppWidget(new ComponentName(context, this.getClass()), views);
        }
    }

    /**
     * Check against {@link AppWidgetManager} if there are any instances of this widget.
     */
    private boolean hasInstances(Context context) {
        //noinspection ConstantConditions
        final AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName mComponentName = new ComponentName(context, this.getClass());
        int[] mAppWidgetIds = mAppWidgetManager.getAppWidgetIds(mComponentName);
        // getAppWidgetIds returns the ids placed for this provider; an empty array means no such
        // widget is on any home screen.
        return (mAppWidgetIds.length > 0);
    }

    /**
     * Handle a change notification coming over from {@link MusicPlaybackService}
     */
    public void notifyChange(MusicPlaybackService service, @NonNull String what) {
        // Skips building bitmaps and views entirely when no large widget is placed.
        if (hasInstances(service)) {
            performUpdate(service, null, what);
        }
    }

    /**
     * Update all active widget instances by pushing changes
     */
    public void performUpdate(MusicPlaybackService service, int[] appWidgetIds, @NonNull String action) {
        // A fresh RemoteViews is built on every call, so every icon, text, color and click action
        // has to be set again below.
        final RemoteViews appWidgetView = new RemoteViews(service.getPackageName(), R.layout.app_widget_large);
        Context context = service.getBaseContext();
        boolean mInvertIcons = PrefUtils.getBoolean(context, "widgetLargeInvertIcons", false);
        boolean isPlaying = service.isPlaying();
        // -127 is passed as the fallback value, and the checks below treat it as no saved color,
        // so the layout's own background and text colors stay untouched.
        int widgetBackgroundColor = PrefUtils.getInt(context, "widgetLargeBackgroundColor", -127);
        int widgetTextColor = PrefUtils.getInt(context, "widgetLargeTextColor", -127);

        // The play slot shows the pause icon while playing, for example isPlaying true gives
        // ic_pause, so the button shows what a tap will do.
        appWidgetView.setImageViewBitmap(R.id.app_widget_large_play, vectorToBitmap(service, isPlaying ? R.drawable.ic_pause: R.drawable.ic_play, mInvertIcons));
        appWidgetView.setImageViewBitmap(R.id.app_widget_large_previous, vectorToBitmap(service, R.drawable.ic_skip_previous, mInvertIcons));
        appWidgetView.setImageViewBitmap(R.id.app_widget_large_next, vectorToBitmap(service, R.drawable.ic_skip_next, mInvertIcons));

        if(widgetTextColor != -127) {
            appWidgetView.setTextColor(R.id.app_widget_large_line_one, widgetTextColor);
            appWidgetView.setTextColor(R.id.app_widget_large_line_two, widgetTextColor);
            appWidgetView.setTextColor(R.id.app_widget_large_line_three, widgetTextColor);
        }

        if(widgetBackgroundColor != -127) {
            // RemoteViews can only invoke a named one-argument setter on the view, here
            // setBackgroundColor with the packed color int.
            appWidgetView.setInt(R.id.background, "setBackgroundColor", widgetBackgroundColor);
        }

        // A String switch throws NullPointerException on null, so action must be set. Every action
        // refreshes the three text lines and the album art, since these views replace the
        // widget's views as a whole.
        switch (action) {
            case "aj.jair.music.playstatechanged":
            case "aj.jair.music.metachanged":
            default:
                CharSequence trackName = service.getTrackName();
                CharSequence artistName = service.getArtistName();
                CharSequence albumName = service.getAlbumName();
                Bitmap bitmap = service.getAlbumArt();
                appWidgetView.setTextViewText(R.id.app_widget_large_line_one, trackName);
                appWidgetView.setTextViewText(R.id.app_widget_large_line_two, artistName);
                appWidgetView.setTextViewText(R.id.app_widget_large_line_three, albumName);
                appWidgetView.setImageViewBitmap(R.id.app_widget_large_image, bitmap);
                break;
        }
        appWidgetView.setImageViewBitmap(R.id.app_widget_large_play, vectorToBitmap(service, isPlaying ? R.drawable.ic_pause: R.drawable.ic_play, mInvertIcons));

        linkButtons(service, appWidgetView);
        pushUpdate(service, appWidgetIds, appWidgetView);
    }

    /**
     * Link up various button actions using {@link PendingIntent}.
     */
    private void linkButtons(Context context, RemoteViews views) {
        // The cover art and the text area open the same content intent, while the three transport
        // buttons below send media session actions through MediaButtonReceiver.
        PendingIntent pendingIntent = MediaNotificationHelper.getContentIntent(context);
        views.setOnClickPendingIntent(R.id.app_widget_large_info_container, pendingIntent);
        views.setOnClickPendingIntent(R.id.app_widget_large_image, pendingIntent);

        views.setOnClickPendingIntent(R.id.app_widget_large_play, MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PLAY_PAUSE));
        views.setOnClickPendingIntent(R.id.app_widget_large_next, MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_SKIP_TO_NEXT));
        views.setOnClickPendingIntent(R.id.app_widget_large_previous, MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS));
    }
}
