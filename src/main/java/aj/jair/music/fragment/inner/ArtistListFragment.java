/*
 * Hosts an artist's screen as two tabs, albums and songs, using a pager and a tab bar that live in
 * the hosting activity's layout. onActivityCreated sets the action bar title from the
 * "artist_name" argument and then builds the pager. The pager's adapter creates each tab's
 * fragment from this fragment's own artist id and name.
 */
package aj.jair.music.fragment.inner;

import aj.jair.music.R;
import aj.jair.music.fragment.base.ThemableFragment;
import aj.jair.music.utils.ViewUtils;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ArtistListFragment extends ThemableFragment {
	
	/**
	 * The id is stored with putLong, so a null artistID fails on unboxing.
	 */
	public static ArtistListFragment newInstance(Long artistID,
			String artistName) {
		ArtistListFragment fragment = new ArtistListFragment();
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
				.inflate(R.layout.fragment_recent, container, false);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(getArguments().getString("artist_name"));
		loadPages();
	}

	private void loadPages() {
		// Using the child fragment manager ties the tab fragments to this fragment's lifetime.
		ArtistPager mPagerAdapter = new ArtistPager(getChildFragmentManager());
		// The pager and tabs are looked up in the activity, not in this fragment's view, so the
		// host layout must contain R.id.pager and android.R.id.tabs.
		ViewPager mPager = (ViewPager) getActivity().findViewById(R.id.pager);
		mPager.setAdapter(mPagerAdapter);
		TabLayout mTabLayout = (TabLayout) getActivity().findViewById(android.R.id.tabs);
		mTabLayout.setVisibility(View.VISIBLE);
		// Unselected tabs use the subtitle color and the selected tab uses the title color. Both
		// are derived from the primary color, which also fills the bar.
		mTabLayout.setTabTextColors(
				ViewUtils.getSubtitleTextColor(getActivity() ,getPrimaryColor()),
				ViewUtils.getTitleTextColor(getActivity(), getPrimaryColor())
				);
		mTabLayout.setBackgroundColor(getPrimaryColor());
		mTabLayout.setupWithViewPager(mPager);
		mTabLayout.setSelectedTabIndicatorColor(getSecondaryColor());
	}

	private class ArtistPager extends FragmentPagerAdapter {

		public ArtistPager(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Only positions 0 and 1 have titles, and any other position returns null. getCount of
			// 2 keeps other positions from being asked.
			String title = null;
			switch (position) {
			case 0:
				title = getString(R.string.album_title);
				break;
			case 1:
				title = getString(R.string.songs_title);
				break;
			}
			return title;
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public Fragment getItem(int i) {
			// Starts with the songs tab, and the switch replaces it with the albums tab for
			// position 0. getArguments() here is the outer fragment's, and a missing id falls back
			// to 0.
			Fragment fragment = ArtistSongListFragment.newInstance(
					getArguments().getLong("artist_id", 0),
					getArguments().getString("artist_name"));
			switch (i) {
			case 0:
				fragment = ArtistAlbumListFragment.newInstance(
						getArguments().getLong("artist_id", 0), getArguments()
								.getString("artist_name"));
				break;
			case 1:
				fragment = ArtistSongListFragment.newInstance(
						getArguments().getLong("artist_id", 0), getArguments()
								.getString("artist_name"));
				break;
			}
			return fragment;
		}

	}
}
