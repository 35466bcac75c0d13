/*
 * Shows the songs of one MediaStore playlist in a drag-sortable list and keeps the playlist in
 * MediaStore in step with edits made on screen. The playlist id and name come from the arguments
 * set by newInstance. Once the activity exists, the list view and empty layout are wired first,
 * then an AsyncTask reads the members off the main thread. When loading finishes, the adapter is
 * attached along with the listeners: drag to reorder, fling or popup delete with an undo snackbar,
 * popup actions, and tap to play. The field mList, the adapter and mPlaylistID are shared by the
 * task, the listeners and the click handler.
 */
package aj.jair.music.fragment.innerlist;

import aj.jair.music.R;
import aj.jair.music.activity.EditSongDetails;
import aj.jair.music.adapters.PlaylistSongsListAdapter;
import aj.jair.music.dialog.PlaylistDialog;
import aj.jair.music.fragment.base.ThemableFragment;
import aj.jair.music.model.Song;
import aj.jair.music.receiver.OnClickPopupMenuListener;
import aj.jair.music.receiver.OnSongPlayed;
import aj.jair.music.utils.MusicUtils;
import aj.jair.music.utils.QueueHandle;
import aj.jair.music.utils.ViewUtils;
import aj.jair.music.widgets.dslv.DragSortController;
import aj.jair.music.widgets.dslv.DragSortListView;
import aj.jair.music.widgets.empty.EmptyLayout;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Taps on rows come back through onItemClick, which the load task registers once songs are loaded.
 */
public class PlaylistListFragment extends ThemableFragment implements
		AdapterView.OnItemClickListener {

	/**
	 * Kept so onDestroy can cancel a load that is still running.
	 */
	private LoadPlaylistSongs mLoadPlaylistSongs;
	private DragSortListView mPlaylistView;
	private PlaylistSongsListAdapter mPlaylistSongsListAdapter;
	/**
	 * Filled on the background thread and read in onPostExecute and onItemClick. It stays null
	 * until loading finishes, and also when the query returns no cursor.
	 */
	private ArrayList<Song> mList = null;
	private EmptyLayout emptyLayout;
	/**
	 * Read from the arguments in initPlaylistMode, then used by the drop, remove and undo paths to
	 * address this playlist's member rows.
	 */
	private long mPlaylistID;

	/**
	 * Stores the id and name under "playlist_id" and "playlist_name". onActivityCreated and
	 * initPlaylistMode read them back with the same keys.
	 */
	public static PlaylistListFragment newInstance(long playlistID,
			String playlistName) {
		PlaylistListFragment playlistFragment = new PlaylistListFragment();
		Bundle args = new Bundle();
		args.putLong("playlist_id", playlistID);
		args.putString("playlist_name", playlistName);
		playlistFragment.setArguments(args);
		return playlistFragment;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// setID has to run before initPlaylistMode. execute() calls onPreExecute on this thread
		// straight away, and that uses emptyLayout, which setID creates; in the other order it
		// would still be null.
		setID();
		initPlaylistMode();
		setActionBarTitle(getArguments().getString("playlist_name"));
	}

	private void initPlaylistMode() {
		mPlaylistID = getArguments().getLong("playlist_id");
		mLoadPlaylistSongs = new LoadPlaylistSongs();
		mLoadPlaylistSongs.execute(mPlaylistID);
	}

	private void setID() {
		// Finds the list through the activity by the framework id android.R.id.list, after the
		// view from onCreateView has been attached.
		mPlaylistView = (DragSortListView) getActivity().findViewById(
				android.R.id.list);
		emptyLayout = new EmptyLayout(getActivity(), mPlaylistView);
		ViewUtils.autoScrollActionBar(getActivity(), mPlaylistView);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_inner_playlist, container, false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// With cancel(true) the framework skips onPostExecute, so a load that finishes late does
		// not touch the views of a destroyed fragment.
		if (mLoadPlaylistSongs != null) {
			mLoadPlaylistSongs.cancel(true);
			mLoadPlaylistSongs = null;
		}
	}

	/**
	 * Writes the move to MediaStore first, then mirrors it in the adapter. For example, dragging A
	 * from 0 to 2 in [A,B,C] removes A to get [B,C], and inserting at 2 gives [B,C,A]. A drop on
	 * the same position does nothing.
	 */
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		public void drop(int from, int to) {
			if (from != to) {
				MediaStore.Audio.Playlists.Members.moveItem(getActivity()
						.getContentResolver(), mPlaylistID, from, to);
				Song item = mPlaylistSongsListAdapter.getItem(from);
				mPlaylistSongsListAdapter.remove(item);
				mPlaylistSongsListAdapter.insert(item, to);
				mPlaylistSongsListAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Runs both for a fling on a row and for the popup menu's delete item, so both share the
	 * delete and undo behaviour.
	 */
	private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
		public void remove(final int which) {
			final Song song = mPlaylistSongsListAdapter.getItem(which);
			Log.d("AJ", "Removed");
			final Uri uri = MediaStore.Audio.Playlists.Members.getContentUri(
					"external", mPlaylistID);
			final String where = MediaStore.Audio.Playlists.Members.AUDIO_ID
					+ " = ?";
			final String[] whereVal = { Long.toString(song.getSongID()) };
			final ContentResolver resolver = getActivity()
					.getContentResolver();
			// The where clause matches on the audio id alone, so every row for that song in this
			// playlist is deleted.
			final int deletedRows = resolver.delete(uri, where, whereVal);
			// The adapter drops the row only when the provider reports at least one deleted row.
			// The snackbar is shown either way.
			if (deletedRows > 0) {
				mPlaylistSongsListAdapter.remove(song);
				mPlaylistSongsListAdapter.notifyDataSetChanged();
			}
			Snackbar.make(getView(),
                    String.format(getString(R.string.removeSongFromPlaylist_toast), song.getSongTitle()),
                    Snackbar.LENGTH_LONG)
                    .setActionTextColor(getSecondaryColor())
                    .setAction(R.string.undo, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Undo writes the song back with its old index as the play order and
                            // puts it at that same adapter position.
                            PlaylistListFragment.this.addToPlaylist(which, song.getSongID(), mPlaylistID);
                            mPlaylistSongsListAdapter.insert(song, which);
                            mPlaylistSongsListAdapter.notifyDataSetChanged();
                        }
                    })
                    .show();

		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The hosting activity must implement OnSongPlayed, or this cast throws
		// ClassCastException. It receives the whole loaded list and the tapped position, and the
		// rows are redrawn afterwards.
		OnSongPlayed onSongPlayed = (OnSongPlayed) getActivity();
		onSongPlayed.playSong(mList, position);
		mPlaylistSongsListAdapter.notifyDataSetChanged();
	}

	/**
	 * Add a song to a playlist
	 *
	 * @param position
	 *            The position of the song in the playlist
	 * @param audioId
	 *            The id of the audio file to add
	 * @param playlistId
	 *            The id of the playlist
	 */
	private void addToPlaylist(int position, long audioId, long playlistId) {
		// Inserts one member row whose PLAY_ORDER is the given position and whose AUDIO_ID is the
		// song. The undo action is the only caller.
		final Uri uri = MediaStore.Audio.Playlists.Members.getContentUri(
				"external", playlistId);
		final ContentValues contentvalues = new ContentValues();
		contentvalues.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER,
				position);
		contentvalues.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, audioId);
		getActivity().getContentResolver().insert(uri, contentvalues);
	}

	/**
	 * Takes the playlist id as its single parameter. It shows the loading state, builds mList in
	 * the background, then either shows the empty layout or wires the list on the main thread.
	 */
	private class LoadPlaylistSongs extends AsyncTask<Long, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			emptyLayout.showLoading();
		}

		@Override
		protected Void doInBackground(Long... params) {
			Cursor mMusicCursor = null;
			String[] projection = { MediaStore.Audio.Playlists.Members.TITLE,
					MediaStore.Audio.Playlists.Members.ALBUM,
					MediaStore.Audio.Playlists.Members.ALBUM_ID,
					MediaStore.Audio.Playlists.Members.DATA,
					MediaStore.Audio.Playlists.Members.AUDIO_ID,
					MediaStore.Audio.Playlists.Members.ARTIST,
					MediaStore.Audio.AudioColumns.ARTIST_KEY,
					MediaStore.Audio.AudioColumns.YEAR };
			// Ascending play order makes list positions follow the playlist's order, and the drop
			// and undo paths depend on that.
			String order = "play_order COLLATE LOCALIZED ASC";
			try {
				Uri uri = MediaStore.Audio.Playlists.Members.getContentUri(
						"external", params[0]);
				mMusicCursor = getActivity().getContentResolver().query(uri, projection, null,
						null, order);
				// With a null cursor, mList stays null, and onPostExecute then shows the empty
				// layout.
				if (mMusicCursor != null) {
					mList = new ArrayList<>();
					// On an empty cursor, moveToFirst leaves isAfterLast true, so the loop is
					// skipped and mList ends up empty rather than null.
					mMusicCursor.moveToFirst();
					while (!mMusicCursor.isAfterLast()) {
						Song song = new Song();
						song.setSongTitle(mMusicCursor
								.getString(mMusicCursor
										.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.TITLE)));
						song.setSongAlbum(mMusicCursor
								.getString(mMusicCursor
										.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.ALBUM)));
						song.setAlbumID(mMusicCursor
								.getLong(mMusicCursor
										.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.ALBUM_ID)));
						song.setSongPath(mMusicCursor
								.getString(mMusicCursor
										.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.DATA)));
						song.setSongID(mMusicCursor
								.getLong(mMusicCursor
										.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.AUDIO_ID)));
						song.setSongArtist(mMusicCursor
								.getString(mMusicCursor
										.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.ARTIST)));
						song.setArtistKey(mMusicCursor
								.getString(mMusicCursor
										.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ARTIST_KEY)));
						mList.add(song);
						mMusicCursor.moveToNext();
					}
				}
			} catch (Exception ex) {
				// Any failure, such as getColumnIndexOrThrow not finding a column, is only
				// printed. mList keeps whatever rows were added before it.
				ex.printStackTrace();
			} finally {
				if (mMusicCursor != null) {
					// The cursor is closed on every path, including after an exception.
					mMusicCursor.close();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The adapter, drag and drop, and removal are set up only when there is at least one
			// song. An empty playlist, or one whose query failed (null list), just shows the empty
			// layout.
			if (mList == null || mList.isEmpty()) {
				emptyLayout.setEmptyMessage(getString(R.string.no_songs));
				emptyLayout.setEmptyImage(isDarkTheme() ? R.drawable.empty_songs_dark : R.drawable.empty_songs);
				emptyLayout.showEmpty();
			} else {
				mPlaylistSongsListAdapter = new PlaylistSongsListAdapter(getActivity(), mList, isDarkTheme());
                mPlaylistSongsListAdapter.setHighlightColor(getSecondaryColor());
				// The adapter passes the row position, the menu item and its song. Delete goes
				// through onRemove, so it gets the same provider delete and undo snackbar as a
				// fling.
				mPlaylistSongsListAdapter.setPopupMenuListener(R.menu.playlist_song_popup, new OnClickPopupMenuListener() {
                    @Override
                    public void onMenuItemClick(int position, MenuItem item, final Song song, View view) {
                        switch (item.getItemId()) {
                            case R.id.delete:
                                onRemove.remove(position);
                                break;

                            case R.id.add_to_playlist:
                                // Opens the playlist picker for this song's id, using the fragment
                                // tag "Queue".
                                PlaylistDialog.newInstance(song.getSongID())
                                        .show(PlaylistListFragment.this.getFragmentManager(), "Queue");
                                break;

                            case R.id.add_to_queue:
                                // Appends the song to the play queue and confirms with a short
                                // toast. add_next_queue below does the same through nextSong.
                                QueueHandle.addSong(PlaylistListFragment.this
                                        .getActivity(), song);
                                Toast.makeText(PlaylistListFragment.this.getActivity(),
                                        R.string.added_to_queue,
                                        Toast.LENGTH_SHORT).show();
                                break;
                            case R.id.add_next_queue:
                                QueueHandle.nextSong(PlaylistListFragment.this
                                        .getActivity(), song);
                                Toast.makeText(PlaylistListFragment.this.getActivity(),
                                        R.string.added_next,
                                        Toast.LENGTH_SHORT).show();
                                break;
                            case R.id.send:
                                MusicUtils
                                        .sendFile(PlaylistListFragment.this
                                                .getActivity(), song.getSongPath());
                                break;
                            case R.id.set_ringtone:
                                MusicUtils.setRingtone(
                                        PlaylistListFragment.this.getActivity(),
                                        song.getSongID());
                                break;
                            case R.id.edit_details:
                                // The editor receives only the file path, under the extra
                                // "song_path".
                                Intent song_editor = new Intent(
                                        PlaylistListFragment.this
                                                .getActivity(),
                                        EditSongDetails.class);
                                song_editor.putExtra("song_path",
                                        song.getSongPath());
                                PlaylistListFragment.this
                                        .startActivity(song_editor);
                                break;
                        }
                    }
                });
				mPlaylistView.setAdapter(mPlaylistSongsListAdapter);
				mPlaylistView.setDropListener(onDrop);
				mPlaylistView.setRemoveListener(onRemove);
				mPlaylistView.setOnItemClickListener(PlaylistListFragment.this);
				// One controller serves as both the float view manager and the touch listener.
				// Drags start from the row view with id R.id.image.
				DragSortController controller = new DragSortController(
						mPlaylistView);
				controller.setDragHandleId(R.id.image);
				controller.setRemoveEnabled(true);
				controller.setSortEnabled(true);
				// remove by flinging the row away
				controller.setRemoveMode(DragSortController.FLING_REMOVE);
				// start dragging on a drag gesture
				controller
						.setDragInitMode(DragSortController.ON_DRAG);
				mPlaylistView.setFloatViewManager(controller);
				mPlaylistView.setOnTouchListener(controller);
				// Dragging is switched on only after the adapter, listeners and controller are in
				// place.
				mPlaylistView.setDragEnabled(true);
			}
		}
	}
}
