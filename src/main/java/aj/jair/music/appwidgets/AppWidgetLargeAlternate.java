/*
 * Drives the large alternate widget, which adds shuffle and repeat buttons to the track text,
 * cover art and transport controls of the large layout. onUpdate paints a default layout whose
 * shuffle and repeat icons come from saved preferences, then broadcasts the widget ids so a
 * receiver registered at runtime can request live content. notifyChange on the shared getInstance
 * object checks for placed widgets, and performUpdate then rebuilds every view from the service's
 * playback, shuffle and repeat state plus this widget's own preference keys. Every path ends in
 * linkButtons and then pushUpdate, since each push replaces all of the widget's views.
 */
package aj.jair.music.appwidgets;

import aj.jair.music.MusicPlaybackService;
import aj.jair.music.R;
import aj.jair.music.utils.MediaNotificationHelper;
import aj.jair.music.utils.PrefUtils;
import aj.jair.music.utils.RepeatUtils;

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

public class AppWidgetLargeAlternate extends AppWidgetProvider {
    /**
     * Lazily created shared object used by callers outside the system's widget broadcasts; the
     * class keeps no other state.
     */
    private static AppWidgetLargeAlternate mInstance;

    /**
     * Synchronized so concurrent first calls cannot leave two different shared objects behind.
     */
    public static synchronized AppWidgetLargeAlternate getInstance() {
        if (mInstance == null)
            mInstance = new AppWidgetLargeAlternate();
        return mInstance;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Default views first, so a fresh widget has usable controls and the right shuffle and
        // repeat icons before live data comes in.
        defaultAppWidget(context, appWidgetIds);
        Intent updateIntent = new Intent("aj.jair.music.AppWidgetLargeAlt.update");
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        updateIntent.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        // FLAG_RECEIVER_REGISTERED_ONLY limits delivery to receivers registered at runtime;
        // manifest receivers, including widget providers, never see this action.
        context.sendBroadcast(updateIntent);
    }

    /**
     * Initialize given widgets to default state, with default icons and
     * click actions.
     */

    private void defaultAppWidget(Context context, int[] appWidgetIds) {
        // Icons are drawn uninverted here because the invert preference is only applied in
        // performUpdate.
        final RemoteViews appWidgetViews = new RemoteViews(context.getPackageName(), R.layout.app_widget_large_alternate);
        appWidgetViews.setImageViewBitmap(R.id.app_widget_large_alternate_play, vectorToBitmap(context, R.drawable.ic_play, false));
        appWidgetViews.setImageViewBitmap(R.id.app_widget_large_alternate_previous, vectorToBitmap(context, R.drawable.ic_skip_previous, false));
        appWidgetViews.setImageViewBitmap(R.id.app_widget_large_alternate_next, vectorToBitmap(context, R.drawable.ic_skip_next, false));

        // No service is at hand on this path, so the shuffle icon follows the saved shuffle
        // preference; performUpdate asks the running service instead.
        appWidgetViews.setImageViewBitmap(R.id.app_widget_large_alternate_shuffle, vectorToBitmap(context, PrefUtils.isShuffle(context) ? R.drawable.ic_shuffle: R.drawable.ic_shuffle_disabled, false));

        // 2 = repeat all, 1 = repeat one
        switch (RepeatUtils.getState(context)) {
            case RepeatUtils.STATE_REPEAT:
                appWidgetViews.setImageViewBitmap(R.id.app_widget_large_alternate_repeat, vectorToBitmap(context, R.drawable.ic_repeat, false));
                break;

            case RepeatUtils.STATE_REPEAT_ONE:
                appWidgetViews.setImageViewBitmap(R.id.app_widget_large_alternate_repeat, vectorToBitmap(context, R.drawable.ic_repeat_one, false));
                break;

            // Any state other than the two repeat constants, including an unknown stored value,
            // falls through to the repeat-off icon.
            default:
                appWidgetViews.setImageViewBitmap(R.id.app_widget_large_alternate_repeat, vectorToBitmap(context, R.drawable.ic_repeat_off, false));
                break;
        }

        // Click actions go on every push because the new views replace the old ones as a whole,
        // intents included.
        linkButtons(context, appWidgetViews);
        pushUpdate(context, appWidgetIds, appWidgetViews);
    }

    /**
     * Update all active widget instances by pushing changes
     */
    private void pushUpdate(Context context, int[] appWidgetIds, RemoteViews views) {
        final AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance(context);
        // Null ids, as sent by notifyChange, update every placed widget of this provider; an
        // explicit array limits the push to those widgets.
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
        // An empty id array means no alternate widget is placed, so notifyChange can skip all
        // drawing.
        return (mAppWidgetIds.length > 0);
    }

    /**
     * Handle a change notification coming over from {@link MusicPlaybackService}
     */
    public void notifyChange(MusicPlaybackService service, @NonNull String what) {
        // Avoids building bitmaps and pushing views when nobody can see them.
        if (hasInstances(service)) {
            performUpdate(service, null, what);
        }
    }

    /**
     * Update all active widget instances by pushing changes
     */
    public void performUpdate(MusicPlaybackService service, int[] appWidgetIds, @NonNull String action) {
        // A new RemoteViews on each call means none of the earlier icons, colors or intents carry
        // over, so each one is set again below.
        final RemoteViews appWidgetView = new RemoteViews(service.getPackageName(), R.layout.app_widget_large_alternate);
        Context context = service.getBaseContext();
        // The LargeAlt prefix keeps this widget's icon inversion and colors apart from the plain
        // large widget's preferences.
        boolean mInvertIcons = PrefUtils.getBoolean(context, "widgetLargeAltInvertIcons", false);
        boolean isPlaying = service.isPlaying();
        // With the -127 fallback, a missing preference skips setBackgroundColor below and leaves
        // the layout's own background.
        int widgetBackgroundColor = PrefUtils.getInt(context, "widgetLargeAltBackgroundColor", -127); //-127 is our magic number

        // Pause is shown while playing and play while paused, so the icon matches what a tap on it
        // will do.
        appWidgetView.setImageViewBitmap(R.id.app_widget_large_alternate_play, vectorToBitmap(service, isPlaying ? R.drawable.ic_pause: R.drawable.ic_play, mInvertIcons));
        appWidgetView.setImageViewBitmap(R.id.app_widget_large_alternate_previous, vectorToBitmap(service, R.drawable.ic_skip_previous, mInvertIcons));
        appWidgetView.setImageViewBitmap(R.id.app_widget_large_alternate_next, vectorToBitmap(service, R.drawable.ic_skip_next, mInvertIcons));

        // Unlike the default path, shuffle here comes from the running service, and the icon
        // honours the invert preference.
        appWidgetView.setImageViewBitmap(R.id.app_widget_large_alternate_shuffle, vectorToBitmap(service, service.isShuffle() ? R.drawable.ic_shuffle: R.drawable.ic_shuffle_disabled, mInvertIcons));

        // 2 = repeat all, 1 = repeat one
        switch (service.getRepeatState()) {
            case RepeatUtils.STATE_REPEAT:
                appWidgetView.setImageViewBitmap(R.id.app_widget_large_alternate_repeat, vectorToBitmap(service, R.drawable.ic_repeat, mInvertIcons));
                break;

            case RepeatUtils.STATE_REPEAT_ONE:
                appWidgetView.setImageViewBitmap(R.id.app_widget_large_alternate_repeat, vectorToBitmap(service, R.drawable.ic_repeat_one, mInvertIcons));
                break;

            default:
                // An unknown or off repeat state shows the repeat-off icon, inverted like the rest
                // when the preference is set.
                appWidgetView.setImageViewBitmap(R.id.app_widget_large_alternate_repeat, vectorToBitmap(service, R.drawable.ic_repeat_off, mInvertIcons));
                break;
        }

        // Same -127 fallback: when no text color is saved, all three text lines keep the layout's
        // colors.
        int widgetTextColor = PrefUtils.getInt(context, "widgetLargeAltTextColor", -127); //-127 is our magic number

        if(widgetTextColor != -127) {
            appWidgetView.setTextColor(R.id.app_widget_large_alternate_line_one, widgetTextColor);
            appWidgetView.setTextColor(R.id.app_widget_large_alternate_line_two, widgetTextColor);
            appWidgetView.setTextColor(R.id.app_widget_large_alternate_line_three, widgetTextColor);
        }

        if(widgetBackgroundColor != -127) {
            // RemoteViews reaches the view only through a named one-argument setter, here
            // setBackgroundColor with the color int.
            appWidgetView.setInt(R.id.background, "setBackgroundColor", widgetBackgroundColor);
        }

        // A String switch throws NullPointerException on null, so action must be set. Every action
        // refreshes the text lines and the album art, since these views replace the widget's views
        // as a whole.
        switch (action) {
            case "aj.jair.music.playstatechanged":
            case "aj.jair.music.metachanged":
            default:
                CharSequence trackName = service.getTrackName();
                CharSequence artistName = service.getArtistName();
                CharSequence albumName = service.getAlbumName();
                Bitmap bitmap = service.getAlbumArt();
                appWidgetView.setTextViewText(R.id.app_widget_large_alternate_line_one, trackName);
                appWidgetView.setTextViewText(R.id.app_widget_large_alternate_line_two, artistName);
                appWidgetView.setTextViewText(R.id.app_widget_large_alternate_line_three, albumName);
                appWidgetView.setImageViewBitmap(R.id.app_widget_large_alternate_image, bitmap);
                break;
        }
        appWidgetView.setImageViewBitmap(R.id.app_widget_large_alternate_play, vectorToBitmap(service, isPlaying ? R.drawable.ic_pause: R.drawable.ic_play, mInvertIcons));

        linkButtons(service, appWidgetView);
        pushUpdate(service, appWidgetIds, appWidgetView);
    }

    /**
     * Link up various button actions using {@link PendingIntent}.
     */
    private void linkButtons(Context context, RemoteViews views) {
        // The text area and cover art both open the same content intent.
        PendingIntent pendingIntent = MediaNotificationHelper.getContentIntent(context);
        views.setOnClickPendingIntent(R.id.app_widget_large_alternate_info_container, pendingIntent);
        views.setOnClickPendingIntent(R.id.app_widget_large_alternate_image, pendingIntent);


        // Shuffle and repeat use getExtraMediaIntent with this app's own action strings, while
        // previous, play/pause and next go through MediaButtonReceiver as media session actions.
        views.setOnClickPendingIntent(R.id.app_widget_large_alternate_shuffle, MediaNotificationHelper.getExtraMediaIntent(context, "aj.jair.music.shuffle"));
        views.setOnClickPendingIntent(R.id.app_widget_large_alternate_previous, MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS));
        views.setOnClickPendingIntent(R.id.app_widget_large_alternate_play, MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PLAY_PAUSE));
        views.setOnClickPendingIntent(R.id.app_widget_large_alternate_next, MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_SKIP_TO_NEXT));
        views.setOnClickPendingIntent(R.id.app_widget_large_alternate_repeat, MediaNotificationHelper.getExtraMediaIntent(context, "aj.jair.music.repeat"));

    }

}
