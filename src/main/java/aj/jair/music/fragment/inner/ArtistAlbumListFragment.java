/*
 * Shows one artist's albums as a two-column grid. The artist id travels from newInstance's
 * arguments through initLoader to onCreateLoader, and the loaded songs become both mSongs and the
 * data of a new grid adapter. mSongs is kept so that a tap, which arrives only as a position, can
 * be mapped back to its song. That song is then opened in the album's song list with a
 * shared-element transition on the artwork. Each grid item also has a popup menu for playlist,
 * queue and edit actions on its album.
 */
package aj.jair.music.fragment.inner;

import aj.jair.music.R;
import aj.jair.music.activity.EditAlbumDetails;
import aj.jair.music.activity.ListSongs;
import aj.jair.music.activity.base.ThemableActivity;
import aj.jair.music.adapters.AlbumGridAdapter;
import aj.jair.music.dialog.PlaylistDialog;
import aj.jair.music.fragment.base.ThemableFragment;
import aj.jair.music.loaders.inner.ArtistAlbumsLoader;
import aj.jair.music.model.Song;
import aj.jair.music.receiver.OnClickPopupMenuListener;
import aj.jair.music.utils.MusicUtils;
import aj.jair.music.utils.PrefUtils;
import aj.jair.music.widgets.CompleteRecyclerView;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.ArrayList;

public class ArtistAlbumListFragment extends ThemableFragment implements
		AdapterView.OnItemClickListener,
		LoaderManager.LoaderCallbacks<ArrayList<Song>> {

	/**
	 * Songs from the last non-null load, one per grid item. onItemClick indexes into it by
	 * position, so it must stay the same list that was given to the adapter.
	 */
	private ArrayList<Song> mSongs;
	private CompleteRecyclerView mRecyclerView;

	/**
	 * onCreateLoader reads the id back from this bundle under the same "artist_id" key, so the two
	 * key strings must match. A null artistID fails when it is unboxed for putLong.
	 */
	public static ArtistAlbumListFragment newInstance(Long artistID,
			String artistName) {
		ArtistAlbumListFragment fragment = new ArtistAlbumListFragment();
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
				.inflate(R.layout.fragment_albums, container, false);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// setID needs getView(), which exists only after onCreateView. It must also run before
		// initLoader, because a cached result can be delivered at once and onLoadFinished uses
		// mRecyclerView.
		setID();
		// The fragment arguments are passed as the loader's args so that onCreateLoader can read
		// the artist id. On a configuration change, initLoader reuses loader 21 and redelivers its
		// last result instead of loading again.
		getLoaderManager().initLoader(21, getArguments(), this);
	}

	/**
	 * Looks up the grid in this fragment's own view and hands it the empty message, icon and empty
	 * view to use when there are no albums, plus a progress view tinted with the secondary color.
	 */
	private void setID() {
		mRecyclerView = (CompleteRecyclerView) getView().findViewById(
				R.id.songs_card_grid);
		mRecyclerView.setEmptyMessage(R.string.no_albums);
		mRecyclerView.setEmptyIcon(R.drawable.ic_empty_album);
		mRecyclerView.setEmptyView(getView().findViewById(android.R.id.empty));
		mRecyclerView.setProgressView(getView().findViewById(android.R.id.progress), getSecondaryColor());
	}

	@Override
	public Loader<ArrayList<Song>> onCreateLoader(int id, Bundle args) {
		// args is the bundle given to initLoader. A missing "artist_id" yields getLong's default
		// of 0.
		return new ArtistAlbumsLoader(getActivity(), args.getLong("artist_id"));
	}

	@Override
	public void onLoadFinished(Loader<ArrayList<Song>> loader,
			ArrayList<Song> songs) {
		// Only a null result switches to the empty state. A non-null empty list still goes through
		// the adapter path below.
		if(songs == null) {
			mRecyclerView.startEmptyView();
		} else {
			mSongs = songs;
			AlbumGridAdapter albumGridAdapter = new AlbumGridAdapter(getActivity(), mSongs);
			// Placeholder art stays on unless the "usePlaceholder" preference has been set to
			// false.
			albumGridAdapter.setPlaceholder(PrefUtils.getBoolean(getActivity(), "usePlaceholder", true));
			albumGridAdapter.setPopupMenuListener(R.menu.album_popup, new OnClickPopupMenuListener() {
				@Override
				public void onMenuItemClick(int position, MenuItem item, Song song, View relativeView) {
					switch (item.getItemId()) {
					case R.id.add_to_playlist:
						// The dialog gets the audio ids looked up for the item's album id, not a
						// single song id.
						PlaylistDialog.newInstance(MusicUtils
								.getAudioIdsFromAlbum(getActivity(), song.getAlbumID())).show(
										getFragmentManager(), "A");
						break;
					case R.id.add_to_queue:
						// The two queue actions differ only in the last flag: false here, true for
						// add_next_queue. Both pass 1, the album id, and the activity's
						// android.R.id.home view.
						MusicUtils
						.addToQueue((ThemableActivity) getActivity(),
								getActivity().findViewById(android.R.id.home), 1,
								song.getAlbumID(), false);
						break;
					case R.id.add_next_queue:
						MusicUtils
						.addToQueue((ThemableActivity) getActivity(),
								getActivity().findViewById(android.R.id.home), 1,
								song.getAlbumID(), true);
						break;

					case R.id.edit_details:
						Intent edit_album = new Intent(getActivity(),
								EditAlbumDetails.class);
						edit_album.putExtra("album_id", song.getAlbumID());
						edit_album.putExtra("album_name", song.getSongAlbum());
						edit_album.putExtra("artist_name", song.getSongArtist());
						edit_album.putExtra("year", song.getSongYear());
						startActivity(edit_album);
						break;
					}
				}
			});
			mRecyclerView.setAdapter(albumGridAdapter);
			// The adapter is rebuilt on every delivered result, so the click listener and layout
			// manager are applied again each time.
			albumGridAdapter.setOnItemClickListener(this);
			mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
		}
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<Song>> loader) {

	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position indexes mSongs directly, which matches because the adapter was built from this
		// same list.
		Song song = mSongs.get(position);
		Intent songPlayer = new Intent(getActivity(),
				ListSongs.class);
		songPlayer.putExtra("album_id", song.getAlbumID());
		songPlayer.putExtra("album_name", song.getSongAlbum());
		songPlayer.putExtra("artist_name", song.getSongArtist());
		songPlayer.putExtra("songNumber", song.getSongNumber());
		songPlayer.putExtra("year", song.getSongYear());
		// The artwork gets the same transition name that is passed to
		// makeSceneTransitionAnimation, so the started activity can match it with its own view of
		// that name.
		ViewCompat.setTransitionName(view.findViewById(android.R.id.icon),
				getString(R.string.transitionAlbumArt));
		ActivityOptionsCompat options;
		options = ActivityOptionsCompat.makeSceneTransitionAnimation(
				getActivity(),
				(View) view.findViewById(android.R.id.icon),
				getString(R.string.transitionAlbumArt));
		ActivityCompat.startActivity(getActivity(), songPlayer,
				options.toBundle());
	}
	
}
