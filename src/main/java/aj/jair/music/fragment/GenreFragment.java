/*
 * Shows the device's music genres in a scrollable list and lets the user open, queue, add to a
 * playlist, or rename each one. onActivityCreated binds the list view and starts a GenreLoader.
 * onLoadFinished then stores the result in mGenreLists and builds a fresh adapter with a popup
 * menu and a drag scroll bar. Row clicks and popup actions find the genre by its adapter position
 * in mGenreLists, so that list and the adapter must keep the same order. Renaming writes the new
 * name directly into the MediaStore genres table.
 */
package aj.jair.music.fragment;

import aj.jair.music.R;
import aj.jair.music.activity.InnerList;
import aj.jair.music.activity.Search;
import aj.jair.music.activity.base.ThemableActivity;
import aj.jair.music.adapters.GenreListAdapter;
import aj.jair.music.dialog.PlaylistDialog;
import aj.jair.music.fragment.base.ScrollableFragment;
import aj.jair.music.loaders.GenreLoader;
import aj.jair.music.model.Genre;
import aj.jair.music.model.Song;
import aj.jair.music.receiver.OnClickPopupMenuListener;
import aj.jair.music.utils.MusicUtils;
import aj.jair.music.utils.ViewUtils;
import aj.jair.music.widgets.CompleteRecyclerView;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.turingtechnologies.materialscrollbar.AlphabetIndicator;
import com.turingtechnologies.materialscrollbar.DragScrollBar;

import java.util.ArrayList;

public class GenreFragment extends ScrollableFragment implements AdapterView.OnItemClickListener,
        LoaderManager.LoaderCallbacks<ArrayList<Genre>> {
    /**
     * Null until setID runs in onActivityCreated; getRecyclerView hands out this same reference.
     */
    private CompleteRecyclerView mRecyclerView;
    /**
     * Holds the last non-null loader result and is shared by the adapter, row clicks and popup
     * callbacks; it stays null until the first load finishes.
     */
    private ArrayList<Genre> mGenreLists = null;

    private static final String TAG = "GenreFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_songs,
                container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // The views are bound before the loader starts so that mRecyclerView exists when
        // onLoadFinished delivers data, which can happen at once if the loader already holds a
        // result.
        setID();
        // Id 4 names this fragment's loader; initLoader reuses an existing loader with that id
        // instead of starting a new one.
        getLoaderManager().initLoader(4, null, this);
    }

    private void setID() {
        mRecyclerView = (CompleteRecyclerView) getView().findViewById(R.id.songs_list);
        mRecyclerView.setEmptyView(getView().findViewById(android.R.id.empty));
        mRecyclerView.setEmptyMessage(R.string.no_genre);
        mRecyclerView.setEmptyIcon(R.drawable.ic_empty_songs);
        mRecyclerView.setProgressView(getView().findViewById(android.R.id.progress), getSecondaryColor());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.recent_items, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the search item is handled here; every item, handled or not, still goes on to the
        // superclass, and its result is returned.
        switch (item.getItemId()) {
            case R.id.search:
                startActivity(new Intent(getActivity(), Search.class));
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Opens InnerList in genre mode; the genre is looked up by the clicked position in
        // mGenreLists, and its id and display name travel as extras.
        Intent songPlayer = new Intent(getActivity(), InnerList.class);
        songPlayer.putExtra("mode", "genre");
        songPlayer.putExtra("genre_id", mGenreLists.get(position).getGenreID());
        songPlayer.putExtra("genre_name", mGenreLists.get(position).getGenreName());
        startActivity(songPlayer);

    }

    @Override
    public int getTitle() {
        return R.string.genre_title;
    }

    /**
     * Creates a new {@link GenreLoader}
     */
    @Override
    public Loader<ArrayList<Genre>> onCreateLoader(int id, Bundle args) {
        return new GenreLoader(getActivity());
    }

    /**
     * Sets the loaded genres in a new adapter.
     * If the data is null, the empty view is shown
     */
    @Override
    public void onLoadFinished(Loader<ArrayList<Genre>> loader, final ArrayList<Genre> data) {
        // Results that arrive after the fragment is detached are dropped, because getActivity and
        // the views would no longer be usable.
        if (isAdded()) {
            // A null result shows the empty view with the no-genre message and icon set in setID;
            // an empty but non-null list still builds an adapter.
            if (data == null) {
                mRecyclerView.startEmptyView();
            } else {
                mGenreLists = data;
                // Each load builds a new adapter over the same list object kept in mGenreLists, so
                // positions in the adapter and in the field stay in step.
                final GenreListAdapter genreListAdapter = new GenreListAdapter(getActivity(), mGenreLists);

                genreListAdapter.setPopupMenuListener(R.menu.genre_popup, new OnClickPopupMenuListener() {
                    @Override
                    public void onMenuItemClick(final int position, MenuItem item,Song obj,View view) {
                        // Each action reads the genre from mGenreLists by position at click time.
                        // The two queue items differ only in the last argument, false for
                        // add_to_queue and true for add_next_queue.
                        switch (item.getItemId()){
                            case R.id.add_to_playlist:
                                PlaylistDialog.newInstance(
                                        MusicUtils.getAudioIdsFromGenre(getActivity(), mGenreLists.get(position)
                                                .getGenreID()))
                                        .show(getFragmentManager(), "GenreFragment");
                                break;
                            case R.id.add_to_queue:
                                MusicUtils.addToQueue((ThemableActivity) getActivity(),
                                        getActivity().findViewById(android.R.id.home), 3,
                                        mGenreLists.get(position).getGenreID(), false);
                                break;
                            case R.id.add_next_queue:
                                MusicUtils.addToQueue((ThemableActivity) getActivity(),
                                        getActivity().findViewById(android.R.id.home), 3,
                                        mGenreLists.get(position).getGenreID(), true);
                                break;
                            case R.id.rename:
                                // The input is prefilled with the genre's current name, and with
                                // allowEmptyInput set to false the OK button stays disabled while
                                // the field is empty.
                                new MaterialDialog.Builder(getActivity())
                                        .title(R.string.rename_playlist)
                                        .positiveText(android.R.string.ok)
                                        .negativeText(android.R.string.cancel)
                                        .input(getString(R.string.genre_title), mGenreLists.get(position).getGenreName(), false, new MaterialDialog.InputCallback() {
                                            @Override
                                            public void onInput(@NonNull MaterialDialog materialDialog, CharSequence charSequence) {
                                                // The entered text is written to the genre found at
                                                // the same position the popup was opened for.
                                                updateGenreColumn(mGenreLists.get(position).getGenreID(),charSequence.toString());
                                            }
                                        }).show();
                                break;

                        }
                    }
                });

                mRecyclerView.setHasFixedSize(false);
                mRecyclerView.setAdapter(genreListAdapter);
                genreListAdapter.setOnItemClickListener(this);
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                // The scroll bar is bound to the list with a handle in the secondary color, text
                // colored to stay readable on it, and an alphabet indicator.
                DragScrollBar mDragScrollBar = new DragScrollBar(getActivity(), mRecyclerView, false);
                mDragScrollBar.setHandleColour(getSecondaryColor());
                mDragScrollBar.setTextColour(ViewUtils.getTitleTextColor(getActivity(), getSecondaryColor()));
                mDragScrollBar.addIndicator(new AlphabetIndicator(getActivity()), true);
                mDragScrollBar.setDraggableFromAnywhere(true);
            }
        }
    }

    /**
     * Updates the NAME column of the MediaStore genre row whose _ID matches. For genreID 12 the
     * selection is "_id=?" with args {"12"}, so the id is bound as a selection argument instead of
     * being written into the clause.
     */
    private void updateGenreColumn(final long genreID, final String genreName) {
        Log.d(TAG, "updateGenreColumn() called with: " + "genreID = [" + genreID + "], genreName = [" + genreName + "]");
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.Audio.Genres.NAME, genreName);
        String selection = MediaStore.Audio.Genres._ID + "=?";
        String[] args = new String[]{String.valueOf(genreID)};
        getActivity().getContentResolver().update(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, contentValues, selection, args);

    }

    /**
     * Nothing is released here; the adapter keeps referring to the last list it was given.
     */
    @Override
    public void onLoaderReset(Loader<ArrayList<Genre>> loader) {

    }

    /**
     * Returns null until onActivityCreated has run setID.
     */
    @Override
    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

}
