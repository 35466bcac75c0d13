package aj.jair.music.adapters;

import aj.jair.music.adapters.search.SearchArtistListAdapter;
import aj.jair.music.model.Artist;

import android.content.Context;
import android.text.Spannable;

import java.util.ArrayList;

/**
 * RecyclerView adapter for the artist tab: the search results' rows without the highlight, since
 * there is no query; the scrollbar letter comes from the artist name.
 */
public class ArtistListAdapter extends SearchArtistListAdapter {

    public ArtistListAdapter(Context context, ArrayList<Artist> artists) {
        super(context, artists);
    }

    @Override
    protected void highlightTheText(Spannable wordToSpan) {
    }
}
