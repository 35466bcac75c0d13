package aj.jair.music.widgets.headers;

import aj.jair.music.MusicPlaybackService;
import aj.jair.music.R;
import aj.jair.music.utils.Utilities;
import aj.jair.music.widgets.headers.base.HighlightTextHeader;

import android.content.Context;
import android.text.Spannable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * This class extends the inner elements view of the HighlightTextHeader class to adapt it to suit
 * the needs of search queries
 */
public class SearchSongHeader extends HighlightTextHeader{
    
    /**
     * Inits the class
     *
     * @param context The context to use
     */
    public SearchSongHeader(Context context){
        super(context);
    }

    @Override
    public void setupInnerViewElements(ViewGroup parent, View view){
        super.setupInnerViewElements(parent,view);
        if (view != null){
            TextView mTitle = (TextView) view.findViewById(R.id.card_header_inner_simple_title);
            if (mTitle != null){
                // Run before colorTitle so that a match color is the last color set.
                themeTitle(mTitle);
                colorTitle(mTitle);
                // Assumes the title text is Spannable.
                highlightTheText((Spannable)mTitle.getText());
            }
        }
    }
    
    private void colorTitle(TextView mTitle){
        try{
            // Colors the title only when this header's ID equals the playing song's ID. A
            // NullPointerException, such as when no service is available, leaves the themed color.
            MusicPlaybackService playbackService = Utilities.getMusicService().get();
            if(getUniqueID() == playbackService.getSongID()){
            mTitle.setTextColor(getColor());
        }
        }catch(NullPointerException n){}

    }
}
