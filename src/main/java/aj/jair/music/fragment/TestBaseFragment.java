package aj.jair.music.fragment;

import aj.jair.music.R;
import aj.jair.music.adapters.MaterialNoAvatarListAdapter;
import aj.jair.music.fragment.innerlist.FlexibleImageFragment;
import aj.jair.music.model.Song;
import aj.jair.music.receiver.OnClickPopupMenuListener;
import aj.jair.music.widgets.view.ObservableListView;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;

import java.util.ArrayList;

/**
 * Fragment with a flexible image header over a list of 100 generated songs.
 */
public class TestBaseFragment extends FlexibleImageFragment {

    private ObservableListView mCardsList;

    /**
     * Create a new instance of the fragment with the details of the album
     */
    public static TestBaseFragment newInstance(Long albumID, String albumName, int songNumber, int songYear) {
        TestBaseFragment testBaseFragment = new TestBaseFragment();
        // These keys are the contract with any code that reads this fragment's arguments. Note
        // that songYear is stored as "year".
        Bundle args = new Bundle();

        //Add the data to the bundle and pass it to the actual fragment to use
        args.putLong("album_id", albumID);
        args.putString("album_name", albumName);
        args.putInt("songNumber", songNumber);
        args.putInt("year", songYear);

        testBaseFragment.setArguments(args);
        return testBaseFragment;
    }

    /**
     * After the activity is ready start to load the data
     *
     * @param savedInstanceState Saved Instance State
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        //Find the list view
        mCardsList = (ObservableListView) getView().findViewById(android.R.id.list);


        //Add a padding header at the top of the list
        addHeader();


        // 100 generated rows titled "Item + 0" to "Item + 99" with albums "A - 0" to "A - 99".
        ArrayList<Song> mList = new ArrayList<>();
        for (int i = 0; i < 100; i++) {
            Song s = new Song();
            s.setSongTitle("Item + " + i);
            s.setSongAlbum("A - " + i);
            mList.add(s);
        }


        MaterialNoAvatarListAdapter materialListAdapter = new MaterialNoAvatarListAdapter(getActivity(), mList);
        mCardsList.setAdapter(materialListAdapter);
        // Scroll events go to this fragment, which FlexibleImageFragment uses for its header
        // effects.
        mCardsList.setScrollViewCallbacks(this);
        materialListAdapter.setPopupMenuListener(R.menu.song_popup, new OnClickPopupMenuListener() {
            @Override
            public void onMenuItemClick(int position, MenuItem item, Song song, View view) {

            }
        });
    }

    /**
     * Add a clickable padding view as the header of the list
     */
    private void addHeader() {

        //Add a padding to the list view
        View paddingView = new View(getActivity());
        // Header height is twice flexible_space_show_fab_offset; for example, a 100 px dimension
        // gives a 200 px header.
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.flexible_space_show_fab_offset) * 2);
        paddingView.setLayoutParams(lp);
        // Being clickable, the padding view takes taps on the header area itself.
        paddingView.setClickable(true);

        // Called before setAdapter, which older ListView versions require. The header takes list
        // position 0, so ListView positions run one ahead of adapter indexes.
        mCardsList.addHeaderView(paddingView);
    }

}
