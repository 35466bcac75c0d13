/*
 * Persists the playback queue and its position in a private preferences file named by MUSIC_DATA,
 * which every method here opens anew on each call. The queue is turned into JSON by Gson and
 * written on a background AsyncTask. Reading runs another task and blocks the caller until it
 * returns. The song number, progress and NO_LOSS flag are plain primitive entries stored beside
 * it, and writes go through apply(), so they are visible in memory at once and reach disk later.
 */
package aj.jair.music.utils;

import aj.jair.music.model.Song;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

public class DiskQueueHelper {
    private static final String QUEUE_NAME = "queue";
    private static final String NO_LOSS = "noloss";

    private static final String MUSIC_DATA = "music";
    private static final String SONG_NUMBER = "songNumber";
    private static final String SONG_PROGRESS = "progress";

    /**
     * The list is handed to the task without a copy and is only serialized when doInBackground
     * runs, so changes the caller makes to it before then end up in the saved JSON.
     */
    public static void saveQueue(Context context, ArrayList<Song> songs) {
        new SaveQueue(songs).execute(context);
    }

    /**
     * Blocks the calling thread on get() until the background read finishes; if the wait is
     * interrupted or the task throws, the stack trace is printed and null is returned.
     */
    public static ArrayList<Song> getQueue(Context context) {
        ArrayList<Song> songs = null;
        try {
            songs = new RetrieveQueue().execute(context).get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
        return songs;
    }

    /**
     * Deletes only the queue JSON; the stored song number, progress and NO_LOSS flag are left in
     * place.
     */
    public static void removeQueue(Context context) {
        SharedPreferences mPrefs = context.getSharedPreferences(MUSIC_DATA, Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mPrefs.edit();
        mEditor.remove(QUEUE_NAME);
        mEditor.apply();
    }

    /**
     * Returns 0 when no progress was ever stored.
     */
    public static int getSongProgress(Context context) {
        SharedPreferences mPrefs = context.getSharedPreferences(MUSIC_DATA, Context.MODE_PRIVATE);
        return mPrefs.getInt(SONG_PROGRESS, 0);
    }

    public static void setSongProgress(Context context, int songProgress) {
        SharedPreferences mPrefs = context.getSharedPreferences(MUSIC_DATA, Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mPrefs.edit();
        mEditor.putInt(SONG_PROGRESS, songProgress);
        mEditor.apply();
    }

    /**
     * Returns 0 when no song number was stored.
     */
    public static int getSongNumber(Context context) {
        SharedPreferences mPrefs = context.getSharedPreferences(MUSIC_DATA, Context.MODE_PRIVATE);
        return mPrefs.getInt(SONG_NUMBER, 0);
    }

    public static void setSongNumber(Context context, int songNumber) {
        SharedPreferences mPrefs = context.getSharedPreferences(MUSIC_DATA, Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mPrefs.edit();
        mEditor.putInt(SONG_NUMBER, songNumber);
        mEditor.apply();
    }

    /**
     * Reads the NO_LOSS flag written by setQueueStatus, which is false until it is first set.
     */
    public static boolean isQueue(Context context) {
        SharedPreferences mPrefs = context.getSharedPreferences(MUSIC_DATA, Context.MODE_PRIVATE);
        return mPrefs.getBoolean(NO_LOSS, false);
    }

    public static void setQueueStatus(Context context, boolean readyQueue) {
        SharedPreferences mPrefs = context.getSharedPreferences(MUSIC_DATA, Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mPrefs.edit();
        mEditor.putBoolean(NO_LOSS, readyQueue);
        mEditor.apply();
    }

    private static class SaveQueue extends AsyncTask<Context, Void, Void> {
        private ArrayList<Song> songs;

        public SaveQueue(ArrayList<Song> songs) {
            this.songs = songs;
        }

        @Override
        protected Void doInBackground(Context... params) {
            SharedPreferences mPrefs = params[0].getSharedPreferences(MUSIC_DATA, Context.MODE_PRIVATE);
            SharedPreferences.Editor mEditor = mPrefs.edit();
            Gson gson = new Gson();
            String json = gson.toJson(songs);
            mEditor.putString(QUEUE_NAME, json);
            mEditor.apply();
            return null;
        }
    }

    private static class RetrieveQueue extends AsyncTask<Context, Void, ArrayList<Song>> {
        @Override
        protected ArrayList<Song> doInBackground(Context... params) {
            SharedPreferences mPrefs = params[0].getSharedPreferences(MUSIC_DATA, Context.MODE_PRIVATE);
            // When no queue was ever saved, the empty default string is what gets parsed.
            String json = mPrefs.getString(QUEUE_NAME, "");
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds Song
            // objects rather than generic maps.
            Type type = new TypeToken<ArrayList<Song>>() {
            }.getType();
            Gson gson = new Gson();
            return gson.fromJson(json, type);
        }
    }
}
