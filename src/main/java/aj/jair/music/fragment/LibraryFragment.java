/*
 * Hosts the library screen: a four-page ViewPager of songs, albums, artists and genres, tied to
 * the activity's tab strip, app bar and floating shuffle button. initTabs runs from
 * onActivityCreated. It finds these shared views on the activity, colors them from the theme and
 * picks the starting page from saved state or the stored default tab. While the fragment lives, it
 * pads the pager as the app bar moves and shows the shuffle button only on the songs page.
 * onDestroyView hides the shared views and unregisters the app bar listener.
 */
package aj.jair.music.fragment;

import aj.jair.music.R;
import aj.jair.music.fragment.base.ScrollableFragment;
import aj.jair.music.fragment.base.ThemableBaseFragment;
import aj.jair.music.utils.PrefUtils;
import aj.jair.music.utils.ViewUtils;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class LibraryFragment extends ThemableBaseFragment implements AppBarLayout.OnOffsetChangedListener, ViewPager.OnPageChangeListener {

    private static final String TAG = "LibraryFragment";

    /**
     * Bundle key under which onSaveInstanceState stores the current pager page for initTabs to
     * read back.
     */
    private static final String SELECTED_TAB = "SELECTED_TAB";

    private ViewPager mPager;
    private FloatingActionButton mShuffle;
    private AppBarLayout mAppBarLayout;
    private TabLayout mTabLayout;


    public static LibraryFragment newInstance() {
        return new LibraryFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recent, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initTabs(savedInstanceState);
    }

    private void initTabs(Bundle savedInstanceState) {
        // The child fragment manager is used because the pages are fragments nested inside this
        // one.
        final QuickAdapter mPagerAdapter = new QuickAdapter(getChildFragmentManager());
        mPager = (ViewPager) getActivity().findViewById(R.id.pager);
        mPager.setAdapter(mPagerAdapter);
        // With four pages the limit is 3, so every page stays created while the user swipes
        // between them.
        mPager.setOffscreenPageLimit(mPagerAdapter.getCount() - 1);
        mPager.addOnPageChangeListener(this);
        mTabLayout = (TabLayout) getActivity().findViewById(android.R.id.tabs);
        // set the color of the title of the tabs so that they look good
        // on every theme and primary color combination
        mTabLayout.setTabTextColors(ViewUtils.getSubtitleTextColor(getActivity(), getPrimaryColor()), ViewUtils.getTitleTextColor(getActivity(), getPrimaryColor()));
        mTabLayout.setVisibility(View.VISIBLE);
        mTabLayout.setBackgroundColor(getPrimaryColor());
        mTabLayout.setupWithViewPager(mPager);
        mTabLayout.setSelectedTabIndicatorColor(getSecondaryColor());
        // A saved page wins over the preference, so a recreated fragment returns to the page the
        // user was on; only a fresh start uses the default tab from PrefUtils.
        if (savedInstanceState != null && savedInstanceState.containsKey(SELECTED_TAB)) {
            mPager.setCurrentItem(savedInstanceState.getInt(SELECTED_TAB, 0));
        } else {
            mPager.setCurrentItem(PrefUtils.getDefaultLibraryTab(getActivity()));
        }
        mAppBarLayout = (AppBarLayout) getActivity().findViewById(R.id.app_bar_layout);
        mAppBarLayout.addOnOffsetChangedListener(this);
        // The FAB belongs to the activity and is reused here as a shuffle button, tinted with the
        // secondary color and given an icon color readable on it.
        mShuffle = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        mShuffle.setImageResource(R.drawable.ic_shuffle);
        ViewUtils.setIconTint(mShuffle, ViewUtils.getTitleTextColor(getActivity(), getSecondaryColor()));
        mShuffle.setBackgroundTintList(ColorStateList.valueOf(getSecondaryColor()));
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // The bottom padding equals how far the app bar can still collapse. With a scroll range of
        // 56 px, an expanded bar (offset 0) gives 56 px of padding and a fully collapsed bar
        // (offset -56) gives 0.
        mPager.setPadding(mPager.getPaddingLeft(), mPager.getPaddingTop(),
                mPager.getPaddingRight(), appBarLayout.getTotalScrollRange() + verticalOffset);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    /**
     * Shows the shuffle button on the first page and hides it, if it's visible,
     * on every other page.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // only toggle the shuffle button when the storage permission is granted
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Only the first page (songs) shows the shuffle button.
            if (position == 0) {
                mShuffle.show();
            } else if (mShuffle.isShown()) {
                mShuffle.hide();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the current page index under SELECTED_TAB; initTabs restores it when the fragment
        // is recreated.
        outState.putInt(SELECTED_TAB, mPager.getCurrentItem());
        super.onSaveInstanceState(outState);
    }

    @Override
    public int getTitle() {
        return R.string.categoryLibrary;
    }


    @Override
    public void onDestroyView() {
        // The FAB, tab strip and app bar belong to the activity and outlive this view, so they are
        // hidden and the offset listener is removed; otherwise later app bar moves would keep
        // calling onOffsetChanged on this fragment's pager.
        mShuffle.setVisibility(View.GONE);
        super.onDestroyView();
        mAppBarLayout.removeOnOffsetChangedListener(this);
        mTabLayout.setVisibility(View.GONE);
    }

    /**
     * Fixed adapter of four pages, where the order in getPageTitle and getItem must match.
     * Positions outside 0 to 3 yield null, and getCount keeps the pager from asking for them.
     */
    private class QuickAdapter extends FragmentPagerAdapter {

        public QuickAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.songs_title);
                case 1:
                    return getString(R.string.album_title);
                case 2:
                    return getString(R.string.artist_title);
                case 3:
                    return getString(R.string.genre_title);
            }
            return null;
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public Fragment getItem(int i) {
            ScrollableFragment fragment = null;
            switch (i) {
                case 0:
                    fragment = new SongsFragment();
                    break;
                case 1:
                    fragment = new AlbumFragment();
                    break;
                case 2:
                    fragment = new ArtistFragment();
                    break;
                case 3:
                    fragment = new GenreFragment();
                    break;
            }
            return fragment;
        }
    }
}
