/*
 * Card header built on a shared inner layout. It holds three values for subclasses: a dark-theme
 * flag, a highlight colour and an ID that is matched against the playing item.
 */
package aj.jair.music.widgets.headers.base;

import aj.jair.music.R;

import android.content.Context;
import android.widget.TextView;

import it.gmariotti.cardslib.library.internal.CardHeader;

public class ThemableHeader extends CardHeader{

	private boolean isDark;
	private int mColor;
	private long mUniqueID;
	
	public ThemableHeader(Context context) {
		super(context, R.layout.native_inner_base_header);
	}

	/**
	 * When the dark flag is set, the text takes the platform's light background colour, otherwise
	 * the dark one. The flag stays false until setTheme(true) is called.
	 */
	protected void themeTitle(TextView view){
		if(isDark())
			view.setTextColor(getContext().getResources().getColor(android.R.color.background_light));
		else
			view.setTextColor(getContext().getResources().getColor(android.R.color.background_dark));
	}

	public long getUniqueID() {
		return mUniqueID;
	}

	public void setUniqueID(long mUniqueID) {
		this.mUniqueID = mUniqueID;
	}

	public boolean isDark() {
		return isDark;
	}

	public void setTheme(boolean isDark) {
		this.isDark = isDark;
	}

	public int getColor() {
		return mColor;
	}

	public void setColor(int mColor) {
		this.mColor = mColor;
	}
}
