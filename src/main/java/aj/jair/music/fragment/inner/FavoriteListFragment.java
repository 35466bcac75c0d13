/*
 * Shows the favorite songs as a vertical list with a shuffle button. onActivityCreated titles the
 * action bar, wires the list and button, then starts a loader that needs no arguments. When the
 * loader delivers, its list becomes mSongs, which both the shuffle button and row taps read, and a
 * new adapter is built from it. Row taps pass the list and position to the host activity through
 * OnSongPlayed, and each row's popup menu acts on that row's song.
 */
package aj.jair.music.fragment.inner;

import aj.jair.music.R;
import aj.jair.music.activity.EditSongDetails;
import aj.jair.music.adapters.SongsListAdapter;
import aj.jair.music.dialog.DeleteDialog;
import aj.jair.music.dialog.PlaylistDialog;
import aj.jair.music.fragment.base.ThemableBaseFragment;
import aj.jair.music.loaders.inner.FavoriteSongsLoader;
import aj.jair.music.model.Song;
import aj.jair.music.receiver.OnClickPopupMenuListener;
import aj.jair.music.receiver.OnDeleteListener;
import aj.jair.music.receiver.OnSongPlayed;
import aj.jair.music.utils.MusicUtils;
import aj.jair.music.utils.PrefUtils;
import aj.jair.music.utils.QueueManager;
import aj.jair.music.utils.ViewUtils;
import aj.jair.music.widgets.CompleteRecyclerView;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.ArrayList;

public class FavoriteListFragment extends ThemableBaseFragment implements
		AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<ArrayList<Song>> {

	private CompleteRecyclerView mRecyclerView;
	private SongsListAdapter mSongsListAdapter;
	/**
	 * Stays null until the first non-null load, so a shuffle tap before then passes null to
	 * shuffleAndPlaySong.
	 */
	private ArrayList<Song> mSongs = null;

	public static FavoriteListFragment newInstance() {
		return new FavoriteListFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		return inflater
				.inflate(R.layout.fragment_songs_fab, container, false);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActionBar().setTitle(R.string.favorite);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setID();
		// No arguments are passed because FavoriteSongsLoader is built from the activity alone.
		// setID has already run, since a cached result can arrive at once and onLoadFinished uses
		// mRecyclerView.
		getLoaderManager().initLoader(23, null, this);
	}

	private void setID() {
		// The list and button are looked up through the activity rather than this fragment's view,
		// so they must be in the activity's hierarchy once this layout is attached.
		mRecyclerView = (CompleteRecyclerView) getActivity().findViewById(R.id.songs_list);
		FloatingActionButton mShuffle = (FloatingActionButton) getActivity().findViewById(R.id.fab);
		mShuffle.show();
		// The icon gets the title color derived from the secondary color, so it contrasts with the
		// secondary-colored background set next.
		ViewUtils.setIconTint(mShuffle, ViewUtils.getTitleTextColor(getActivity(), getSecondaryColor()));
		mShuffle.setBackgroundTintList(ColorStateList
				.valueOf(getSecondaryColor()));
		mShuffle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// mSongs is read at tap time, so the shuffle uses whatever the latest load
				// delivered.
				MusicUtils.shuffleAndPlaySong(getActivity(), mSongs);
			}
		});
		mRecyclerView.setEmptyView(getActivity().findViewById(android.R.id.empty));
		mRecyclerView.setEmptyMessage(R.string.empty_favorite);
		mRecyclerView.setEmptyIcon(R.drawable.ic_empty_songs);
		mRecyclerView.setProgressView(getActivity().findViewById(android.R.id.progress), getSecondaryColor());
		// The shuffle button is registered with the list as its floating view.
		mRecyclerView.setFloatingView(mShuffle);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The cast throws ClassCastException if the host activity does not implement OnSongPlayed.
		OnSongPlayed onSongPlayed = (OnSongPlayed) getActivity();
		onSongPlayed.initPlayback(mSongs, position);
		mSongsListAdapter.notifyDataSetChanged();
	}

	@Override
	public Loader<ArrayList<Song>> onCreateLoader(int id, Bundle args) {
		return new FavoriteSongsLoader(getActivity());
	}

	@Override
	public void onLoadFinished(Loader<ArrayList<Song>> loader,
			ArrayList<Song> songs) {
		// Only null shows the empty state. An empty favorites list still gets an adapter.
		if(songs == null) {
			mRecyclerView.startEmptyView();
		} else {
			mSongs = songs;
			mSongsListAdapter = new SongsListAdapter(getActivity(), mSongs);
			mSongsListAdapter.setHighlightColor(getSecondaryColor());
			// Placeholder art stays on unless the "usePlaceholder" preference has been set to
			// false.
			mSongsListAdapter.setPlaceholder(PrefUtils.getBoolean(getActivity(), "usePlaceholder", true));
			mSongsListAdapter.setPopupMenuListener(R.menu.song_popup, new OnClickPopupMenuListener() {
				@Override
				public void onMenuItemClick(int position, MenuItem item,
						Song song, View relativeView) {
					switch (item.getItemId()) {
					case R.id.delete:
						DeleteDialog deleteDialog = DeleteDialog.newInstance(song);
						// Runs once the dialog reports the deletion, and drops the song's row
						// through the adapter.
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
						PlaylistDialog.newInstance(song.getSongID()).show(
								getFragmentManager(), "Playlist");
						break;
					case R.id.add_to_queue:
						QueueManager.getInstance().addToQueue(getActivity(), song);
						break;
					case R.id.add_next_queue:
						// The extra true argument is the only difference from add_to_queue above.
						QueueManager.getInstance()
								.addToQueue(getActivity(), song, true);
						break;
					case R.id.edit_details:
						Intent song_editor = new Intent(getActivity(),
								EditSongDetails.class);
						// The whole Song goes in one extra under "songs", which putExtra accepts
						// only for Parcelable or Serializable types.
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
			// Because the adapter is rebuilt on each delivered result, the click listener and
			// layout manager are reapplied each time.
			mSongsListAdapter.setOnItemClickListener(this);
			mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		}
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<Song>> loader) {

	}


	/**
	 * Returns the same string resource that onActivityCreated puts in the action bar.
	 */
	@Override
	public int getTitle() {
		return R.string.favorite;
	}

}
