/*
 * Card header for a song. Its title is themed light or dark, then recoloured with the header
 * colour when its unique ID equals the playback service's current song ID.
 */
package aj.jair.music.widgets.headers;

import aj.jair.music.MusicPlaybackService;
import aj.jair.music.R;
import aj.jair.music.utils.Utilities;
import aj.jair.music.widgets.headers.base.ThemableHeader;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SongHeader extends ThemableHeader {

	public SongHeader(Context context) {
		super(context);
	}

	@Override
	public void setupInnerViewElements(ViewGroup parent, View view) {
		super.setupInnerViewElements(parent, view);
		if(view != null){
			TextView mTitle = (TextView) view.findViewById(R.id.card_header_inner_simple_title);
			if(mTitle != null){
				themeTitle(mTitle);
				// This comes after themeTitle so the highlight colour overrides the theme colour;
				// a missing service leaves the theme colour in place.
				colorTitle(mTitle);
			}
		}
	}
	
	private void colorTitle(TextView mTitle){
		try{
			MusicPlaybackService s = Utilities.getMusicService().get();
			if(getUniqueID() == s.getSongID())
				mTitle.setTextColor(getColor());
		}catch(NullPointerException npe){
			//Cant color
		}
	}

}
