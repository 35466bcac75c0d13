/*
 * Finds every music file in the device's external media store, sorted by title key, and starts one
 * background tag read per file while a progress bar tracks the reads. onActivityCreated sets the
 * action bar title, finds the bar, then runs the query, so the bar exists before getSongs uses it.
 * The query and its loop run on the calling thread; only the tag reads run in SaveDetails tasks.
 * The tasks share currentProgress, which each one increments and then shows on the bar.
 */
package aj.jair.music.fragment;

import aj.jair.music.R;
import aj.jair.music.fragment.base.ThemableBaseFragment;

import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.io.File;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

public class MoodsFragment extends ThemableBaseFragment {

    private static final String LOG_TAG = "MoodsFragment";


    private ProgressBar mProgressBar;
    /**
     * Counts the tag reads that have begun; it starts at zero in the constructor and is never
     * reset.
     */
    private int currentProgress;

    private Cursor mMusicCursor;

    public MoodsFragment() {
        currentProgress = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return setContentView(inflater, container);
    }

    private View setContentView(LayoutInflater inflater, ViewGroup container) {

        return inflater.inflate(R.layout.fragment_moods, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setupActionBar();

        setUI();

        getSongs();
    }

    private void setupActionBar() {
        getActivity().getActionBar().setTitle(R.string.mood_title);

        //Tell the fragment that it has an action bar for this fragment
        setHasOptionsMenu(true);
    }

    private void setUI() {
        mProgressBar = (ProgressBar) getActivity().findViewById(R.id.analyze_song);
    }

    private void getSongs() {
        final String where = MediaStore.Audio.Media.IS_MUSIC + " != 0";
        final String[] mSongCursorProjection = new String[]{
                MediaStore.Audio.Media.DATA,

        };

        try {

            //Get the external storage for the songs
            final Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // The projection has only DATA, so column 0 of each row is a file path.
            mMusicCursor = getActivity().getContentResolver().query(uri, mSongCursorProjection, where, null, MediaStore.Audio.Media.TITLE_KEY);

            if (mMusicCursor != null) {

                //Set the progress of the bar
                mProgressBar.setMax(mMusicCursor.getCount());

                //Loop through the list and analyse each file
                mMusicCursor.moveToFirst();
                while (!mMusicCursor.isAfterLast()) {

                    //Read the tags of the file in the background
                    new SaveDetails().execute(mMusicCursor.getString(0));
                    mMusicCursor.moveToNext();
                }
            }

        } catch (Exception e) {
            Log.d(LOG_TAG, "Problems getting all songs " + e.getMessage());
        } finally {
            // The cursor is closed even when the query or loop throws, because the tasks were
            // handed plain strings and not the cursor.
            if (mMusicCursor != null) {
                mMusicCursor.close();
            }
        }

    }

    @Override
    public int getTitle() {
        return R.string.mood_title;
    }


    private class SaveDetails extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Each task sets the bar back to 0 before it runs, and its onPostExecute later sets it
            // to the shared count.
            mProgressBar.setProgress(0);
        }

        @Override
        protected Void doInBackground(String... paths) {

            try {
                // Incremented before the read, so a file whose tags fail to load still counts
                // toward the progress.
                currentProgress++;

                AudioFile audioFile = AudioFileIO.read(new File(paths[0]));

                Tag tag = audioFile.getTag();

                String mood = tag.getFirst(FieldKey.MOOD);
                if (mood != null && !mood.isEmpty()) {
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Shows the shared count, so the bar reflects how many reads have begun, not which
            // task just ended.
            mProgressBar.setProgress(currentProgress);

            Log.w(LOG_TAG, "Completed BPM");
        }
    }
}
