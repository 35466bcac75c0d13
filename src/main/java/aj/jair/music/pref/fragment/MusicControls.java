/*
 * Sets up the music control settings and holds a bulk job that fills missing lyrics in audio file
 * tags. setUI enables the gapless and scrobbling options by platform level and by whether one
 * package is installed, picks a themed scrobble icon, and stores the lockscreen choice itself. For
 * the bulk job, showLyricsProgress must run before getSongs, which sets the dialog's maximum and
 * starts one RetrieveLyrics task per music track. Tasks share the progress and found counters and
 * the isCancelled flag with the fragment, and the dialog closes when progress reaches the track
 * count.
 */
package aj.jair.music.pref.fragment;

import aj.jair.music.R;
import aj.jair.music.lyrics.LyricsProvider;
import aj.jair.music.lyrics.LyricsWikiProvider;
import aj.jair.music.utils.PrefUtils;
import aj.jair.music.utils.ThemeUtils;
import aj.jair.music.utils.Utilities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

/**
 * Fragment for music control preferences.
 */
public class MusicControls extends PreferenceFragment {

    /**
     * Created by showLyricsProgress; getSongs later sets its maximum to the number of tracks.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Incremented by each task that starts work and compared with the dialog maximum after each
     * task finishes.
     */
    private int mProgress = 0;
    /**
     * Counts files whose tags were written with fetched lyrics; shown in the toast on dismiss.
     */
    private int mLyricsCount = 0;
    /**
     * Set when the dialog is dismissed; tasks that have not begun check it and do nothing.
     */
    private boolean isCancelled = false;
    /**
     * Each new task overwrites this, so it refers to the most recently launched one.
     */
    private RetrieveLyrics retrieveLyrics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_music_control);
        setUI();
    }

    private void setUI() {
        final CheckBoxPreference useGapless = (CheckBoxPreference) findPreference("useGapless");
        CheckBoxPreference useScrobbling = (CheckBoxPreference) findPreference("useScrobbling");
        final CheckBoxPreference useLockscreen = (CheckBoxPreference) findPreference("useLockscreen");

        // Gapless playback can be turned on only when Utilities.hasJellyBeanApi() reports true.
        if (Utilities.hasJellyBeanApi()) {
            useGapless.setEnabled(true);
        } else {
            useGapless.setEnabled(false);
        }
        // Scrobbling is enabled only when that package is installed on the device.
        if (PrefUtils.isAppInstalled(getActivity(), "com.adam.aslfms")) {
            useScrobbling.setEnabled(true);
        } else {
            useScrobbling.setEnabled(false);
        }
        if (new ThemeUtils(getActivity()).isDarkTheme()) {
            useScrobbling.setIcon(R.drawable.ic_scrobble_dark);
        } else {
            useScrobbling.setIcon(R.drawable.ic_scrobble);
        }


        // Returning false tells the framework not to apply the change; the value is stored through
        // PrefUtils under the same key and the box is checked by hand.
        useLockscreen.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean value = (boolean) newValue;

                PrefUtils.setBoolean(getActivity(), "useLockscreen", value);
                useLockscreen.setChecked(value);
                return false;
            }
        });


    }


    private void getSongs() {
        Cursor mMusicCursor = null;
        // IS_MUSIC != 0 leaves out media entries not flagged as music.
        String mSelection = MediaStore.Audio.Media.IS_MUSIC + " != 0";
        // The getString indices used below depend on this column order.
        final String[] mProjection = new String[]{
                MediaStore.Audio.Media.DATA,               // index 0
                MediaStore.Audio.Media.TITLE,              // index 1
                MediaStore.Audio.Media.ARTIST             // index 2
        };


        try {
            Uri mMusicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            mMusicCursor = getActivity().getContentResolver().query(mMusicUri,
                    mProjection, mSelection, null,
                    MediaStore.Audio.Media.TITLE_KEY);

            if (mMusicCursor != null) {

                // With 250 tracks the maximum becomes 250, and the dialog dismisses itself once
                // mProgress reaches 250.
                mProgressDialog.setMax(mMusicCursor.getCount());

                mMusicCursor.moveToFirst();
                while (!mMusicCursor.isAfterLast()) {

                    // Artist and title go to the constructor while the file path is the execute
                    // parameter.
                    retrieveLyrics = (RetrieveLyrics) new RetrieveLyrics(mMusicCursor.getString(2),
                            mMusicCursor.getString(1)).execute(mMusicCursor.getString(0));

                    mMusicCursor.moveToNext();
                }


            }

        } catch (final Exception ex) {
            ex.printStackTrace();
        } finally {
            // The cursor is closed in finally whether the loop completes or throws.
            if (mMusicCursor != null) {
                mMusicCursor.close();
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void showLyricsProgress() {


        // The placeholder maximum of 100 is replaced by the track count in getSongs.
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMax(100);
        mProgressDialog.setMessage(getString(R.string.fetchingLyrics));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Dismissal, whether from reaching the maximum or by the user, shows the found count,
        // stops tasks yet to start and cancels the last launched task.
        mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                String alert_message = String.format(getString(R.string.foundLyrics), mLyricsCount);
                Toast.makeText(getActivity(), alert_message, Toast.LENGTH_SHORT).show();

                isCancelled = true;
                retrieveLyrics.cancel(true);

            }
        });
        mProgressDialog.show();


    }


    private final class RetrieveLyrics extends AsyncTask<String, Void, Void> {
        private final String mArtist, mSong;

        public RetrieveLyrics(String mArtist, String mSong) {
            this.mArtist = mArtist;
            this.mSong = mSong;
        }

        @Override
        protected Void doInBackground(String... params) {

            // A task that starts after cancellation returns at once without touching the counters.
            if (!isCancelled) {

                try {

                    // Progress is counted before the file is read, so files that fail still move
                    // the bar toward its maximum.
                    mProgress++;
                    String path = params[0];

                    AudioFile audioFile;

                    audioFile = AudioFileIO.read(new File(path));

                    final Tag tag = audioFile.getTag();

                    String embedded_lyrics = tag.getFirst(FieldKey.LYRICS);
                    // Fetching happens when embedded lyrics are empty or longer than 100
                    // characters; a 40-character entry is kept, a 150-character one is replaced.
                    if (embedded_lyrics.isEmpty() || embedded_lyrics.length() > 100) {
                        LyricsProvider provider = new LyricsWikiProvider();
                        String lyrics = provider.getLyrics(mArtist, mSong);

                        if (lyrics != null && !lyrics.isEmpty()) {
                            // Only non-empty fetched lyrics are written, and commit saves the
                            // changed tag back into the file.
                            tag.setField(FieldKey.LYRICS, lyrics);
                            audioFile.commit();
                            mLyricsCount++;

                        }
                    }


                } catch (Exception e) {
                    // Any failure for one file is logged and the task still finishes normally, so
                    // progress keeps advancing.
                    Log.w("LyricsFetch", "Error in fetching lyrics = " + e.getMessage());
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Runs on the UI thread after each task; the equality check triggers the dismiss
            // listener once the final track is counted.
            if (mProgressDialog != null) {
                mProgressDialog.setProgress(mProgress);
                if (mProgress == mProgressDialog.getMax()) {
                    mProgressDialog.dismiss();
                }
            }

        }
    }
}
