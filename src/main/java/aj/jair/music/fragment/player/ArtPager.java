/*
 * Shows album art for a list of songs in a swipeable pager and keeps it in step with playback. The
 * songs arrive through the fragment arguments and are read back once the activity exists. An
 * AlbumPager adapter is then attached to the activity's songPager view and opened at the service's
 * current song index. Swiping to a page asks the playback service to play the song at that
 * position. Each page loads its art asynchronously and, on success, hands the bitmap to Palette,
 * whose result goes to the hosting activity if it implements OnColorExtracted.
 */
package aj.jair.music.fragment.player;

import aj.jair.music.MusicPlaybackService;
import aj.jair.music.R;
import aj.jair.music.model.Song;
import aj.jair.music.receiver.OnColorExtracted;
import aj.jair.music.utils.Utilities;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.graphics.Palette;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ArtPager extends Fragment implements Palette.PaletteAsyncListener{
    private OnColorExtracted onColorExtracted;
    private ArrayList<Song> mSongs;

    /**
     * Returns a new instance of this fragment for the given songs.
     */
    public static ArtPager newInstance(ArrayList<Song> songs){
        ArtPager fragment = new ArtPager();
        Bundle args = new Bundle();
        // The key "songs" must match the one read back in onActivityCreated.
        args.putParcelableArrayList("songs",songs);
        fragment.setArguments(args);
        return fragment;
    }

    public ArtPager() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState){
        return inflater.inflate(R.layout.album_viewpager, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // setID looks the pager up through the activity, so it runs here, once the activity has
        // been created, after the song list it needs is restored.
        mSongs = getArguments().getParcelableArrayList("songs");
        setID();

    }

    private void setID(){
        // The pager is found in the activity's view hierarchy, not only in this fragment's
        // inflated layout.
        ViewPager viewPager = (ViewPager)getActivity().findViewById(R.id.songPager);
        AlbumPager albumPager = new AlbumPager();
        viewPager.setAdapter(albumPager);
        // The pager ignores the current item until an adapter is set
        viewPager.setCurrentItem(MusicPlaybackService.mSongNumber);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
            @Override
            public void onPageScrolled(int position,float positionOffset,int positionOffsetPixels){
            }

            @Override
            public void onPageSelected(int position){
                // Without a service the swipe only moves the art; with one, the page position is
                // used directly as the song index, so page i must correspond to mSongs.get(i) in
                // the service's list.
                if (Utilities.getMusicService() != null){
                    final MusicPlaybackService musicPlaybackService = Utilities.getMusicService().get();
                    musicPlaybackService.playNext(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state){
            }
        });
    }

    @Override
    public void onGenerated(Palette palette) {
        // The listener stays null when the host does not implement OnColorExtracted, and palettes
        // are then dropped.
        if(onColorExtracted != null)
            onColorExtracted.setExtractedColors(palette);
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        try{
            // A host that does not implement OnColorExtracted causes a ClassCastException that is
            // only printed, leaving onColorExtracted null.
            onColorExtracted = (OnColorExtracted) getActivity();
        }catch(ClassCastException e){
            e.printStackTrace();
        }
    }

    private class SongPager extends FragmentPagerAdapter{
        public SongPager(FragmentManager fm){
            super(fm);
        }

        @Override
        public Fragment getItem(int i){
            // Each page fragment gets only the song's album ID and file path, both taken from the
            // same index i.
            return ArtFragment.newInstance(mSongs.get(i).getAlbumID(),mSongs.get(i).getSongPath());
        }

        @Override
        public void destroyItem(ViewGroup container,int position,Object object){
            super.destroyItem(container,position,object);
        }

        @Override
        public int getCount(){
            return mSongs.size();
        }
    }

    /**
     * Pages are plain views rather than fragments, and each view is its own page key, which is why
     * isViewFromObject compares by identity.
     */
    private class AlbumPager extends PagerAdapter {

        @Override
        public int getCount() {
            return mSongs.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent; it is attached to the container at index 0 further down.
            View rootView = inflater.inflate(R.layout.fragment_album, null);
            final ImageView imageView = (ImageView) rootView.findViewById(R.id.album_art);
            // Loaded off the main thread, where Picasso's synchronous get() is not allowed.
            Picasso.with(getActivity()).load(ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), mSongs.get(position).getAlbumID())).noFade().error(R.drawable.default_album_art).placeholder(R.drawable.default_album_art).into(imageView, new Callback(){
                @Override
                public void onSuccess(){
                    // After a successful load the ImageView holds a BitmapDrawable; Palette runs
                    // in the background and calls back onGenerated on this fragment. Pages the
                    // pager creates ahead of view also reach this point, so the last palette to
                    // finish is what the host receives.
                    Palette.generateAsync(((BitmapDrawable) imageView.getDrawable()).getBitmap(), ArtPager.this);
                }

                @Override
                public void onError(){
                    // On an error the error image is shown and no palette is generated for this
                    // page.
                }
            });
            container.addView(rootView, 0);
            return rootView;
        }

        /**
         * Removes the same view that instantiateItem added, since that view was returned as the
         * page object.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == ((View) object);
        }
    }

}
