/*
 * Holds the one shared play queue: the songs in their set order, an optional shuffled copy and a
 * position into whichever list the shuffle flag selects. getQueue and the position-based methods
 * all read that selected list. setQueue replaces the set order, and switchShuffleAndOriginalQueue
 * builds or drops the shuffled copy, moving the position by finding the playing song in the other
 * list. The addToQueue overloads append songs or put them after the playing song and offer an undo
 * snackbar, or start playback through the PlayableActivity when no queue exists yet. move, insert
 * and remove look the playing song up again afterwards so the position stays on it.
 */
package aj.jair.music.utils;

import aj.jair.music.R;
import aj.jair.music.activity.base.PlayableActivity;
import aj.jair.music.model.Song;

import android.app.Activity;
import android.support.design.widget.Snackbar;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;

public class QueueManager {

    /**
     * Created on the first getInstance call and reused after that, so every caller shares the same
     * queue state.
     */
    private static QueueManager sQueueManager;
    /**
     * mShuffledQueue is null after setQueue, after clear and after shuffle is switched off.
     */
    private ArrayList<Song> mQueue, mShuffledQueue;
    /**
     * Indexes the list getQueue returns; nothing here checks it against that list's size.
     */
    private int currentPosition;
    private boolean useShuffledQueue = false;

    // Empty constructor
    private QueueManager() {

    }

    public static QueueManager getInstance() {
        if (sQueueManager == null) {
            sQueueManager = new QueueManager();
        }

        return sQueueManager;
    }

    /**
     * The list is copied, so later changes to the caller's list do not reach the queue.
     */
    public void setQueue(ArrayList<Song> queue) {
        mQueue = new ArrayList<>(queue);
        // Setting a queue turns shuffle off, drops the old shuffled list and leaves
        // currentPosition as it is.
        useShuffledQueue = false;
        mShuffledQueue = null;
    }

    /**
     * Returns the live list, not a copy, so callers that change it change the queue; gives null
     * when the selected list does not exist.
     */
    public ArrayList<Song> getQueue() {
        return useShuffledQueue ? mShuffledQueue : mQueue;
    }

    /**
     * Switching on builds a fresh shuffled order each time it is called, even if shuffle is
     * already on.
     */
    public void switchShuffleAndOriginalQueue(boolean useShuffledQueue) {

        if (useShuffledQueue) {
            this.useShuffledQueue = true;
            makeShuffledQueue();
        } else {
            this.useShuffledQueue = false;

            if (mShuffledQueue != null) {
                Song shuffle_song = mShuffledQueue.get(currentPosition);
                // Example: order [A,B,C], shuffled [C,A,B], position 0 (C) gives position 2; with
                // duplicate songs, indexOf picks the first equal one.
                currentPosition = mQueue.indexOf(shuffle_song);
                // Dropped, so turning shuffle off again finds no list to map back from.
                mShuffledQueue = null;
            }

        }
    }

    private void makeShuffledQueue() {
        // With no queue yet there is nothing to shuffle. The queue set later is shuffled then.
        if (mQueue == null)
            return;

        // The song is read from the original list so the position can follow it into the new
        // order. The copy is shuffled even when the position is invalid.
        mShuffledQueue = new ArrayList<>(mQueue);
        // Uses the default random source of Collections.shuffle.
        Collections.shuffle(mShuffledQueue);

        try {
            Song original_song = mQueue.get(currentPosition);
            // Example: order [A,B,C], position 1 (B), shuffled [B,C,A] gives position 0.
            currentPosition = mShuffledQueue.indexOf(original_song);
        } catch (IndexOutOfBoundsException e) {
            // On an out-of-range position the trace is printed and the position is left unchanged.
            e.printStackTrace();
        }
    }

    /**
     * Appends at the end of the queue.
     */
    public void addToQueue(Activity base, Song song) throws IllegalArgumentException {
        addToQueue(base, song, false);
    }

    public void addToQueue(Activity base, Song song, boolean addNext) throws IllegalArgumentException {

        // The activity supplies the snackbar colour and initPlayback, so only a PlayableActivity
        // is accepted.
        if (!(base instanceof PlayableActivity)) {
            throw new IllegalArgumentException("Activity should be of PlayableActivity type");
        }

        final PlayableActivity activity = (PlayableActivity) base;
        final ArrayList<Song> queue = getQueue();

        if (queue != null) {
            // Where the song goes, so that undo takes out this entry and not another of the song.
            final int index = addNext ? currentPosition + 1 : queue.size();
            if (addNext) {
                // Goes right after the playing song.
                queue.add(currentPosition + 1, song);
            } else {
                queue.add(song);
            }
            // While shuffled, the original list takes the song at its end too, so it stays when
            // shuffle is turned off.
            final ArrayList<Song> original = useShuffledQueue ? mQueue : null;
            if (original != null) {
                original.add(song);
            }

            // The snackbar is anchored to the view with the android.R.id.home id in this activity.
            View view = activity.findViewById(android.R.id.home);
            Snackbar.make(view, (addNext ? R.string.added_next : R.string.added_to_queue), Snackbar.LENGTH_SHORT)
                    .setActionTextColor(activity.getSecondaryColor())
                    .setAction(R.string.undo, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Removes whatever entry sits at the index captured when the song was
                            // added.
                            queue.remove(index);
                            if (original != null) {
                                // The song went onto the end of the original list, so the last
                                // equal entry is taken out.
                                original.remove(original.lastIndexOf(song));
                            }
                        }
                    }).show();
        } else {
            // With no queue yet, playback starts on a one-song list at position 0 and no snackbar
            // is shown.
            ArrayList<Song> new_queue = new ArrayList<>(1);
            new_queue.add(song);
            activity.initPlayback(new_queue, 0);
        }
    }

    public void addToQueue(Activity base, ArrayList<Song> songs) throws IllegalArgumentException {
        addToQueue(base, songs, false);
    }

    /**
     * Works like the single-song version, with a block of songs in place of one.
     */
    public void addToQueue(Activity base, ArrayList<Song> songs, boolean addNext) throws IllegalArgumentException {

        if (!(base instanceof PlayableActivity)) {
            throw new IllegalArgumentException("Activity should be of PlayableActivity type");
        }

        final PlayableActivity activity = (PlayableActivity) base;
        final ArrayList<Song> queue = getQueue();

        if (queue != null) {
            // Where the songs go and how many they are: the caller may empty its list later.
            final int index = addNext ? currentPosition + 1 : queue.size();
            final int count = songs.size();

            if (addNext) {
                queue.addAll(currentPosition + 1, songs);
            } else {
                queue.addAll(songs);
            }
            // While shuffled, the original list takes the songs at its end too.
            final ArrayList<Song> original = useShuffledQueue ? mQueue : null;
            if (original != null) {
                original.addAll(songs);
            }

            View view = activity.findViewById(android.R.id.home);
            Snackbar.make(view, (addNext ? R.string.added_next : R.string.added_to_queue), Snackbar.LENGTH_SHORT)
                    .setActionTextColor(activity.getSecondaryColor())
                    .setAction(R.string.undo, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Only the entries just added, not equal songs already queued.
                            queue.subList(index, index + count).clear();
                            if (original != null) {
                                // Example: the original list had 5 songs and 3 were added, so size
                                // 8 and entries 5 to 7 are cleared.
                                original.subList(original.size() - count, original.size()).clear();
                            }
                        }
                    }).show();
        } else {
            // Copied so the caller's list is not itself the playback queue.
            ArrayList<Song> new_queue = new ArrayList<>(songs);
            activity.initPlayback(new_queue, 0);
        }
    }

    public void setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
    }

    public int getCurrentPosition() {
        return this.currentPosition;
    }

    /**
     * Returns null instead of throwing when the selected list is null or the position is out of
     * range.
     */
    public Song getCurrentSong() {
        Song song;

        try {
            song = useShuffledQueue ? mShuffledQueue.get(currentPosition) : mQueue.get(currentPosition);
        } catch (NullPointerException | IndexOutOfBoundsException e) {
            song = null;
        }

        return song;
    }

    public String getCurrentSongTitle() {
        String title = "";
        try {
            // getCurrentSong gives null when there is no current song, which lands in the catch
            // and leaves the empty string.
            title = getCurrentSong().getSongTitle();
        } catch (NullPointerException e) {
            // Do nothing
        }

        return title;
    }

    public String getCurrentSongArtist() {
        String artist = "";
        try {
            artist = getCurrentSong().getSongArtist();
        } catch (NullPointerException e) {
            // Do nothing
        }

        return artist;
    }

    public String getCurrentSongAlbum() {
        String album = "";
        try {
            album = getCurrentSong().getSongAlbum();
        } catch (NullPointerException e) {
            // Do nothing
        }

        return album;
    }

    public long getCurrentSongID() {
        Song song = getCurrentSong();
        // -1 stands for no current song.
        return song != null ? song.getSongID() : -1;
    }

    public long getCurrentAlbumID() {
        Song song = getCurrentSong();
        return song != null ? song.getAlbumID() : -1;
    }

    public int getCurrentSongYear() {
        Song song = getCurrentSong();
        return song != null ? song.getSongYear() : -1;
    }

    public void setCurrentSongPath(String path) {
        // Needs a current song; with none, getCurrentSong returns null and this call throws
        // NullPointerException.
        getCurrentSong().setSongPath(path);
    }

    public String getCurrentSongPath() {
        return getCurrentSong().getSongPath();
    }

    /**
     * Example: [A,B,C,D] at position 1 (B), move(3,0) gives [D,A,B,C] and position 2;
     * remove(Object) takes the first equal entry, which is not index from if an equal song comes
     * before it.
     */
    public void move(int from, int to) {
        final ArrayList<Song> queue = getQueue();

        Song song = queue.get(currentPosition);
        Song move_song = queue.get(from);
        queue.remove(move_song);
        queue.add(to, move_song);
        currentPosition = queue.indexOf(song);
    }

    public void insert(Song song, int which) {
        final ArrayList<Song> queue = getQueue();

        // Read before the insert, since the insert shifts indices: [A,B] at position 1,
        // insert(X,0) gives [X,A,B] and position 2.
        Song play_song = queue.get(currentPosition);
        queue.add(which, song);
        currentPosition = queue.indexOf(play_song);
    }

    public void remove(int which) {
        final ArrayList<Song> queue = getQueue();

        Song song = queue.get(currentPosition);
        queue.remove(which);
        // If the playing song itself was removed and no equal song is left, indexOf gives -1.
        currentPosition = queue.indexOf(song);
    }

    public boolean isShuffle() {
        return useShuffledQueue;
    }

    public boolean isLast() {
        // True when the position is the last index; e.g. size 4 and position 3.
        return currentPosition == (useShuffledQueue ? mShuffledQueue.size() : mQueue.size()) - 1;
    }

    public int size() {
        return useShuffledQueue ? mShuffledQueue.size() : mQueue.size();
    }

    /**
     * Both lists are emptied before being dropped, so anyone still holding a list from getQueue
     * sees it empty; the shuffle flag and position are left as they are.
     */
    public void clear() {
        if (mShuffledQueue != null) {
            mShuffledQueue.clear();
        }

        if (mQueue != null) {
            mQueue.clear();
        }

        mShuffledQueue = null;
        mQueue = null;
    }
}
