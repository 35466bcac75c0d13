package aj.jair.music.dialog;

import aj.jair.music.R;

import android.content.Context;

/**
 * Shows the changelog, the same dialog as the About screen's AssetDialog.
 */
public class DialogCreator {

    private final Context mContext;

    public DialogCreator(Context context) {
        mContext = context;
    }

    public void show() {
        AssetDialog.build(mContext, R.string.changelog_title, "changelog.html").show();
    }
}
