/*
 * create stores the title resource and the asset name as fragment arguments, so onCreateDialog can
 * rebuild the same dialog after the fragment is recreated. The work itself is done in build.
 */
package aj.jair.music.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.webkit.WebView;

/**
 * Shows a bundled HTML asset in a WebView under the given title; OK closes it.
 */
public class AssetDialog extends DialogFragment {

    private static final String TITLE = "title";
    private static final String ASSET_FILE = "asset_file";

    public static AssetDialog create(@StringRes int title, String assetFile) {
        AssetDialog dialog = new AssetDialog();
        Bundle args = new Bundle();
        args.putInt(TITLE, title);
        args.putString(ASSET_FILE, assetFile);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return build(getActivity(), getArguments().getInt(TITLE), getArguments().getString(ASSET_FILE));
    }

    /**
     * Also used by DialogCreator, which shows the same dialog without a fragment.
     */
    static AlertDialog build(Context context, @StringRes int title, String assetFile) {
        WebView webView = new WebView(context);
        webView.loadUrl("file:///android_asset/" + assetFile);
        // With a null listener, the OK button only dismisses the dialog.
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(webView)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
