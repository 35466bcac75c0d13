/*
 * Shows a two-item list of album-art actions, a web source and removal, and forwards the tapped
 * item to a MaterialDialog.ListCallback. That callback is the one given to setOnItemClickListener
 * or, if none was set, the host activity.
 */
package aj.jair.music.dialog;

import aj.jair.music.R;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class FetchCoverDialog extends DialogFragment {
    /**
     * The list reports position 0 for the web item and 1 for the removal item, the same values as
     * these two constants.
     */
    public static final int MODE_LAST_FM = 0;
    public static final int MODE_EMPTY = 1;
    private MaterialDialog.ListCallback onItemClickListener;

    public FetchCoverDialog() {
    }

    @NonNull
    public static FetchCoverDialog newInstance() {
        return new FetchCoverDialog();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new MaterialDialog.Builder(getActivity())
                .title(R.string.fetchArt)
                .items(getString(R.string.albumSourceWeb), getString(R.string.albumSourceRemove))
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog materialDialog, View view, int position, CharSequence charSequence) {
                        // A dialog recreated with its screen (after a rotation) has no listener
                        // set: the host activity, which set it, is the listener then.
                        if (onItemClickListener == null)
                            onItemClickListener = (MaterialDialog.ListCallback) getActivity();
                        onItemClickListener.onSelection(materialDialog, view, position, charSequence);
                    }
                })
                .show();
    }

    public void setOnItemClickListener(MaterialDialog.ListCallback onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Lint limits ints annotated with CoverFetchMode to these two values. SOURCE retention leaves
     * no trace at runtime.
     */
    @IntDef(value = {MODE_EMPTY, MODE_LAST_FM})
    @Retention(RetentionPolicy.SOURCE)
    public @interface CoverFetchMode {
    }
}
