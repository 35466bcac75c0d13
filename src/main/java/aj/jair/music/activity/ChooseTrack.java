/*
 * Lets the user pick one song and hands it back to the caller as a result. onCreate sets up the
 * toolbar and the list with its empty and progress views, then starts loader 1, whose
 * ChooseTrackLoader supplies the songs. onLoadFinished builds the adapter and a drag scroll bar
 * once data arrives. Tapping a row returns that song's path, parsed as a Uri, with RESULT_OK and
 * closes the activity. The toolbar's navigation button closes it without setting a result.
 */
package aj.jair.music.activity;

import aj.jair.music.R;
import aj.jair.music.activity.base.ThemableActivity;
import aj.jair.music.adapters.ChooseTrackAdapter;
import aj.jair.music.loaders.ChooseTrackLoader;
import aj.jair.music.model.Song;
import aj.jair.music.utils.ViewUtils;
import aj.jair.music.widgets.CompleteRecyclerView;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;

import com.turingtechnologies.materialscrollbar.AlphabetIndicator;
import com.turingtechnologies.materialscrollbar.DragScrollBar;

import java.util.ArrayList;

public class ChooseTrack extends ThemableActivity implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<ArrayList<Song>> {

    private static final String TAG = "ChooseTrack";
    private CompleteRecyclerView mList;
    /**
     * Set only in onLoadFinished; onItemClick indexes into it by position, which matches because
     * the adapter is built from this same list.
     */
    private ArrayList<Song> mSongs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_choose_track);
        setupActionBar();
        setID();
        // setID must run before this, since onLoadFinished works on mList.
        this.getSupportLoaderManager().initLoader(1, null, this);
    }

    private void setupActionBar() {
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setBackgroundColor(getPrimaryColor());
        ViewCompat.setElevation(mToolbar, getResources().getDimensionPixelSize(R.dimen.actionBarElevation));
        ViewUtils.colorToolbar(this, mToolbar, getPrimaryColor());
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void setID() {
        mList = (CompleteRecyclerView) findViewById(R.id.songs_list);
        mList.setEmptyView(findViewById(android.R.id.empty));
        mList.setEmptyMessage(R.string.no_songs);
        mList.setEmptyIcon(R.drawable.ic_empty_songs);
        mList.setProgressView(findViewById(android.R.id.progress), getSecondaryColor());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The song path goes back as the result intent's data Uri, for example a file path parsed
        // with Uri.parse.
        setResult(RESULT_OK, new Intent().setData(Uri.parse(mSongs.get(position).getSongPath())));
        finish();
    }

    @Override
    public Loader<ArrayList<Song>> onCreateLoader(int id, Bundle args) {
        return new ChooseTrackLoader(getBaseContext());
    }


    @Override
    public void onLoadFinished(Loader<ArrayList<Song>> loader, ArrayList<Song> data) {
        if (data == null) {
            // A null result shows the empty view with the no-songs message and icon, and no
            // adapter is set.
            mList.startEmptyView();
        } else {
            mSongs = data;
            ChooseTrackAdapter mSongsListAdapter = new ChooseTrackAdapter(this, mSongs);
            mList.setAdapter(mSongsListAdapter);
            mSongsListAdapter.setOnItemClickListener(this);
            // The adapter, layout manager and scroll bar are created anew on each delivery of
            // data.
            mList.setLayoutManager(new LinearLayoutManager(getBaseContext()));
            DragScrollBar mDragScrollBar = new DragScrollBar(getBaseContext(), mList, false);
            mDragScrollBar.setHandleColour(getSecondaryColor());
            mDragScrollBar.setTextColour(ViewUtils.getTitleTextColor(getBaseContext(), getSecondaryColor()));
            mDragScrollBar.setDraggableFromAnywhere(true);
            // The alphabet indicator shows a letter beside the handle while the list is dragged
            // from anywhere.
            mDragScrollBar.addIndicator(new AlphabetIndicator(getBaseContext()), true);
        }
    }


    @Override
    public void onLoaderReset(Loader<ArrayList<Song>> loader) {

    }
}
