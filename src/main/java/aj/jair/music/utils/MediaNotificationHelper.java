/*
 * Builds and maintains the single media-style playback notification for MusicPlaybackService.
 * startNotification reads the session's metadata and playback state, creates the builder kept in
 * mNotifications, posts the notification and puts the service in the foreground.
 * updateNotification later edits that same builder and reposts it, so startNotification has to run
 * first. Both post under NOTIFICATION_ID, so each post replaces the previous notification; the
 * stop and cancel paths send an intent back to the service, and tapping the notification opens
 * Main.
 */
package aj.jair.music.utils;

import aj.jair.music.MusicPlaybackService;
import aj.jair.music.R;
import aj.jair.music.activity.Main;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

/**
 * Helper utility for updating/showing/canceling playback notifications.
 */
public class MediaNotificationHelper {
    private static final String TAG = "MediaNotificationHelper";

    private static final int NOTIFICATION_ID = 12427;

    private final MusicPlaybackService mService;

    /**
     * Created by startNotification and reused by updateNotification; it is null before the first
     * start, so an update at that point would throw.
     */
    private NotificationCompat.Builder mNotifications;
    private NotificationManagerCompat mNotificationManager;

    /**
     * Clears every notification the app has already posted before this helper posts its own.
     */
    public MediaNotificationHelper(MusicPlaybackService context) {
        Log.d(TAG, "MediaNotificationHelper() called with: context = [" + context + "]");
        mService = context;
        mNotificationManager = NotificationManagerCompat.from(mService);
        mNotificationManager.cancelAll();
    }

    public void startNotification(MediaSessionCompat mediaSessionCompat) {
        Log.d(TAG, "startNotification() called with: mediaSessionCompat = [" + mediaSessionCompat + "]");

        mNotifications = new NotificationCompat.Builder(mService);

        MediaControllerCompat mediaController = mediaSessionCompat.getController();

        MediaMetadataCompat mediaMetadata = mediaController.getMetadata();
        MediaDescriptionCompat mDescription = mediaMetadata.getDescription();
        PlaybackStateCompat mPlaybackState = mediaSessionCompat.getController().getPlaybackState();

        // The add order fixes the action indices: previous at 0, play/pause at 1 and next at 2.
        // Both setShowActionsInCompactView and updateNotification rely on these positions.
        mNotifications.addAction(
                R.drawable.ic_skip_previous,
                mService.getString(R.string.previous),
                MediaButtonReceiver.buildMediaButtonPendingIntent(mService, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS));
        mNotifications.addAction(getPlayAction(mPlaybackState));
        mNotifications.addAction(
                R.drawable.ic_skip_next,
                mService.getString(R.string.next),
                MediaButtonReceiver.buildMediaButtonPendingIntent(mService, PlaybackStateCompat.ACTION_SKIP_TO_NEXT));

        mNotifications.setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                .setShowCancelButton(true)
                .setCancelButtonIntent(getExtraMediaIntent(mService, "aj.jair.music.stop"))
                        // The indices in the setShowActionsInCompactView() are the positions in
                        // the array of actions, in this case the 0, 1 and 2 indicate that the
                        // first 3 actions are "previous", "play/pause" and "next".
                .setShowActionsInCompactView(0, 1, 2)
                .setMediaSession(mediaSessionCompat.getSessionToken()));

        mNotifications.setColor(ContextCompat.getColor(mService, R.color.cardview_dark_background));
        mNotifications.setContentTitle(mDescription.getTitle());
        mNotifications.setContentText(mDescription.getDescription());
        mNotifications.setSubText(mDescription.getSubtitle());
        mNotifications.setContentIntent(getContentIntent(mService));
        mNotifications.setSmallIcon(R.drawable.ic_stat_headphone);
        mNotifications.setLargeIcon(getAlbumArt(mDescription));
        mNotifications.setOngoing(true);
        // Hides the timestamp, and the when value is zeroed so that no time is shown.
        mNotifications.setShowWhen(false);
        mNotifications.setWhen(0);

        mNotifications.setVisibility(Notification.VISIBILITY_PUBLIC);
        mNotifications.setCategory(Notification.CATEGORY_TRANSPORT);

        // Swiping the notification away sends the same stop action as the cancel button.
        mNotifications.setDeleteIntent(getExtraMediaIntent(mService, "aj.jair.music.stop"));

        Notification notification = mNotifications.build();

        mNotificationManager.notify(NOTIFICATION_ID, notification);

        // Uses the same ID as notify, so the foreground notification is the one just posted rather
        // than a second one.
        mService.startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * Chooses the icon and label from the current state: while playing it offers pause, and in
     * every other state it offers play. Both send ACTION_PLAY_PAUSE, so only the look differs.
     */
    private NotificationCompat.Action getPlayAction(PlaybackStateCompat state) {
        LogHelper.d(TAG, "updatePlayPauseAction");
        if (state.getState() == PlaybackStateCompat.STATE_PLAYING) {
            return new NotificationCompat.Action(
                    R.drawable.ic_pause,
                    mService.getString(R.string.pause),
                    MediaButtonReceiver.buildMediaButtonPendingIntent(mService, PlaybackStateCompat.ACTION_PLAY_PAUSE));
        } else {
            return new NotificationCompat.Action(
                    R.drawable.ic_play,
                    mService.getString(R.string.play),
                    MediaButtonReceiver.buildMediaButtonPendingIntent(mService, PlaybackStateCompat.ACTION_PLAY_PAUSE));
        }
    }

    /**
     * action must not be null, because a switch on a null String throws. An unrecognised action
     * skips both cases and just reposts the builder unchanged.
     */
    public void updateNotification(MediaSessionCompat mediaSessionCompat, String action) {
        LogHelper.d(TAG, mediaSessionCompat);

        MediaControllerCompat controller = mediaSessionCompat.getController();
        switch (action) {
            case "aj.jair.music.metachanged":
                MediaMetadataCompat mediaMetadata = controller.getMetadata();
                MediaDescriptionCompat mDescription = mediaMetadata.getDescription();

                mNotifications.setContentTitle(mDescription.getTitle());
                mNotifications.setContentText(mDescription.getDescription());
                mNotifications.setSubText(mDescription.getSubtitle());
                mNotifications.setLargeIcon(getAlbumArt(mDescription));
                // falls through to also refresh the play state
            case "aj.jair.music.playstatechanged":
                PlaybackStateCompat state = controller.getPlaybackState();
                int playbackState = state.getState();
                // Playing swaps slot 1 to the pause icon, keeps the notification ongoing and
                // re-enters the foreground. Paused swaps it to the play icon, makes the
                // notification dismissible and leaves the foreground with stopForeground(false),
                // which keeps the notification shown. Other states only repost, and only the icon
                // of slot 1 changes, never its label.
                switch (playbackState) {
                    case PlaybackStateCompat.STATE_PLAYING:
                        mNotifications.mActions.get(1).icon = R.drawable.ic_pause;
                        mNotifications.setOngoing(true);
                        mService.startForeground(NOTIFICATION_ID, mNotifications.build());
                        break;
                    case PlaybackStateCompat.STATE_PAUSED:
                        mNotifications.mActions.get(1).icon = R.drawable.ic_play;
                        mNotifications.setOngoing(false);
                        mService.stopForeground(false);
                        break;
                    default:
                        break;
                }
                break;
        }
        // Reposting under the same ID applies the builder's edits to the visible notification.
        mNotificationManager.notify(NOTIFICATION_ID, mNotifications.build());
    }

    /**
     * Removes the notification only; it makes no stopForeground call.
     */
    public void stopNotification() {
        Log.d(TAG, "stopNotification() called");
        mNotificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * Ignores the description and returns the service's current album art, so start and update
     * both show whatever art the service holds at that moment.
     */
    private Bitmap getAlbumArt(MediaDescriptionCompat mDescription) {
        return mService.getAlbumArt();
    }

    /**
     * Targets the service explicitly, and the request code and flags are both 0, so PendingIntents
     * from this method differ only by their action string.
     */
    public static PendingIntent getExtraMediaIntent(Context context, String action) {
        Intent intent = new Intent(action);
        intent.setComponent(new ComponentName(context, aj.jair.music.MusicPlaybackService.class));
        return PendingIntent.getService(context, 0, intent, 0);
    }

    /**
     * FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take this intent's extras, so
     * the nowPlaying extra set here replaces any older ones.
     */
    public static PendingIntent getContentIntent(Context context) {
        Intent intent = new Intent(context, Main.class);
        intent.putExtra("nowPlaying", true);
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
