/*
 * Themable header that colours the first occurrence of a stored search query inside a spannable
 * title.
 */
package aj.jair.music.widgets.headers.base;

import android.content.Context;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.util.Log;

public class HighlightTextHeader extends ThemableHeader{

	private String mQuery;
	
	public HighlightTextHeader(Context context) {
		super(context);
	}
	
	/**
	 * The text is lower-cased but the query is not, so only a lower-case query can match. For
	 * example, "Hello World" with "wor" spans 6 to 9. If the query is absent, pos is -1, setSpan
	 * throws and the failure is only logged.
	 */
	protected void highlightTheText(Spannable text){
		String subject = text.toString().toLowerCase();
		int pos = subject.indexOf(mQuery);
		try{
			text.setSpan(
				    new ForegroundColorSpan(getColor()),
				    pos, 
				    mQuery.length() + pos, 
				    Spannable.SPAN_INTERMEDIATE);
		}catch(Exception e){
			Log.d("AJ", "Result highlighting failed due to position failure");
		}
	}

	public String getQuery() {
		return mQuery;
	}

	public void setQuery(String mQuery) {
		this.mQuery = mQuery;
	}
}
