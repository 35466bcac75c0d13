/*
 * Shows the lyrics string passed to newInstance in a TextView, styled with the user's saved font
 * style and white text, and logs an analytics event each time the fragment's activity is created.
 */
package aj.jair.music.fragment.player;

import aj.jair.music.R;
import aj.jair.music.utils.PrefUtils;
import aj.jair.music.utils.Utilities;
import aj.jair.music.utils.ViewUtils;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

public class LyricsFragment extends Fragment {

    /**
     * The argument key shared by newInstance and setUI.
     */
    public static final String LYRICS = "lyrics";

    public static LyricsFragment newInstance(String lyrics) {
        LyricsFragment fragment = new LyricsFragment();
        Bundle args = new Bundle();
        args.putString(LYRICS,lyrics);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_lyrics,container,false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // setUI looks its views up through the activity, so it needs this fragment's layout to be
        // attached, which holds once onActivityCreated runs.
        setUI();
        // Track lyrics view
        FirebaseAnalytics.getInstance(getActivity()).logEvent("showed_lyrics", null);
    }

    private void setUI() {
        ViewUtils.autoScrollActionBar(getActivity(),getActivity().findViewById(android.R.id.background));
        TextView lyrics = (TextView) getActivity().findViewById(R.id.lyrics);
        // setTextAppearance(int) exists only from API 23 on; older versions need the overload that
        // also takes a Context.
        if(Utilities.hasMarshmallowApi()) {
            lyrics.setTextAppearance(PrefUtils.getLyricsFontStyle(getActivity())); // Set saved font style

        } else {
            lyrics.setTextAppearance(getActivity(),PrefUtils.getLyricsFontStyle(getActivity()));
        }
        lyrics.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.white)); // Set white color for readability
        // A missing argument yields null, which leaves the TextView empty.
        lyrics.setText(getArguments().getString(LYRICS)); // Set lyrics from argument
    }
}
