/*
 * Lists one artist's songs vertically. The artist id from the arguments reaches ArtistSongsLoader
 * through onCreateLoader, and the result becomes both mSongs and the data of a new list adapter.
 * Tapping a row hands the whole list and the tapped position to the hosting activity, which must
 * implement OnSongPlayed, and then redraws the rows. Each row's popup menu offers delete,
 * playlist, queue, edit, send and ringtone actions on that single song.
 */
package aj.jair.music.fragment.inner;

import aj.jair.music.R;
import aj.jair.music.activity.EditSongDetails;
import aj.jair.music.adapters.inner.ArtistSongsListAdapter;
import aj.jair.music.dialog.DeleteDialog;
import aj.jair.music.dialog.PlaylistDialog;
import aj.jair.music.fragment.base.ThemableFragment;
import aj.jair.music.loaders.inner.ArtistSongsLoader;
import aj.jair.music.model.Song;
import aj.jair.music.receiver.OnClickPopupMenuListener;
import aj.jair.music.receiver.OnDeleteListener;
import aj.jair.music.receiver.OnSongPlayed;
import aj.jair.music.utils.MusicUtils;
import aj.jair.music.utils.QueueManager;
import aj.jair.music.widgets.CompleteRecyclerView;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.ArrayList;

public class ArtistSongListFragment extends ThemableFragment implements
		AdapterView.OnItemClickListener,
		LoaderManager.LoaderCallbacks<ArrayList<Song>> {

	/**
	 * Created in onLoadFinished. Both the row-tap and delete callbacks use it, so both depend on a
	 * non-null load having finished.
	 */
	private ArtistSongsListAdapter mSongsListAdapter;
	private ArrayList<Song> mSongs;
	private CompleteRecyclerView mRecyclerView;

	/**
	 * onCreateLoader reads "artist_id" back from these arguments. A null artistID fails when
	 * unboxed for putLong.
	 */
	public static ArtistSongListFragment newInstance(Long artistID, String artistName) {
		ArtistSongListFragment fragment = new ArtistSongListFragment();
		Bundle args = new Bundle();
		args.putLong("artist_id", artistID);
		args.putString("artist_name", artistName);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater
				.inflate(R.layout.fragment_songs, container, false);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Must precede initLoader, since a cached result may be delivered immediately and
		// onLoadFinished uses mRecyclerView.
		setID();
		getLoaderManager().initLoader(24, getArguments(), this);	
	}

	private void setID() {
		mRecyclerView = (CompleteRecyclerView) getView().findViewById(
				R.id.songs_list);
		mRecyclerView.setEmptyMessage(R.string.no_songs);
		mRecyclerView.setEmptyIcon(R.drawable.ic_empty_songs);
		mRecyclerView.setEmptyView(getView().findViewById(android.R.id.empty));
		mRecyclerView.setProgressView(getView().findViewById(android.R.id.progress), getSecondaryColor());
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The cast throws ClassCastException if the host activity does not implement OnSongPlayed.
		OnSongPlayed onSongPlayed = (OnSongPlayed) getActivity();
		onSongPlayed.initPlayback(mSongs, position);
		// Redraws every row after playback has been handed to the activity.
		mSongsListAdapter.notifyDataSetChanged();
	}

	@Override
	public Loader<ArrayList<Song>> onCreateLoader(int id, Bundle args) {
		// A missing "artist_id" in args gives getLong's default of 0.
		return new ArtistSongsLoader(getActivity(), args.getLong("artist_id"));
	}

	@Override
	public void onLoadFinished(Loader<ArrayList<Song>> loader,
			ArrayList<Song> songs) {
		// Only null shows the empty state. An empty list still gets an adapter.
		if(songs == null) {
			mRecyclerView.startEmptyView();
		} else {
			mSongs = songs;
			// The dark-theme flag is read once here, so the adapter keeps the theme in effect when
			// the data arrived.
			mSongsListAdapter = new ArtistSongsListAdapter(getActivity(), mSongs, isDarkTheme());
			mSongsListAdapter.setHighlightColor(getSecondaryColor());
			mSongsListAdapter
					.setPopupMenuListener(R.menu.song_popup, new OnClickPopupMenuListener() {
						@Override
						public void onMenuItemClick(int position, MenuItem item,
								Song song, View relativeView) {
							switch (item.getItemId()) {
							case R.id.delete:
								DeleteDialog deleteDialog = DeleteDialog.newInstance(song);
								// Runs once the dialog reports the song as deleted, and removes
								// that row through the adapter.
								deleteDialog.setOnDeleteListener(new OnDeleteListener() {
									@Override
									public void onDeleted(Song song) {
										mSongsListAdapter.remove(song);
									}
								});
								deleteDialog
										.show(getFragmentManager(), "DeleteDialog");
								break;
							case R.id.add_to_playlist:
								// Unlike the album grid, the playlist and queue actions here act
								// on the single song of the row.
								PlaylistDialog.newInstance(song.getSongID()).show(
										getFragmentManager(), "Playlist");
								break;
							case R.id.add_to_queue:
								QueueManager.getInstance().addToQueue(getActivity(), song);
								break;
							case R.id.add_next_queue:
								// The extra true argument is the only difference from add_to_queue
								// above.
								QueueManager.getInstance()
										.addToQueue(getActivity(), song, true);
								break;
							case R.id.edit_details:
								Intent song_editor = new Intent(getActivity(),
										EditSongDetails.class);
								// The whole Song goes in one extra under "songs", which putExtra
								// accepts only for Parcelable or Serializable types.
								song_editor.putExtra("songs", song);
								startActivity(song_editor);
								break;
							case R.id.send:
								MusicUtils.sendFile(getActivity(), song.getSongPath());
								break;
							case R.id.set_ringtone:
								MusicUtils.setRingtone(getActivity(), song.getSongID());
								break;
							}
						}
					});
			mRecyclerView.setAdapter(mSongsListAdapter);
			mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
			mSongsListAdapter.setOnItemClickListener(this);
		}
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<Song>> loader) {

	}

}
