/*
 * Lets the user rename one MediaStore playlist. The factory stores the playlist id and current
 * name; onCreateDialog shows a text input prefilled with that name, and confirming passes the
 * entered text to renamePlaylist, which writes the NAME column of the matching playlist row and
 * confirms with a toast.
 */
package aj.jair.music.dialog;

import aj.jair.music.R;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.Locale;

public class RenamePlaylistDialog extends DialogFragment {

    public final String LOG_TAG = "RenamePlaylistDialog";

    public static RenamePlaylistDialog newInstance(long id, String playlistName) {

        RenamePlaylistDialog fragment = new RenamePlaylistDialog();

        Bundle args = new Bundle();

        args.putLong("playlist_id", id);
        args.putString("playlist_name", playlistName);
        fragment.setArguments(args);

        return fragment;

    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Log.d(LOG_TAG, "Rename Playlist Dialog");

        return new MaterialDialog.Builder(getActivity())
                .title(R.string.rename_playlist)
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .input(getString(R.string.playlist_title), getArguments().getString("playlist_name"), false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(@NonNull MaterialDialog materialDialog, CharSequence charSequence) {
                        renamePlaylist(charSequence);
                    }
                })
                .show();

    }

    private void renamePlaylist(CharSequence value) {

        String newName = value.toString();

        ContentResolver resolver = getActivity().getContentResolver();

        ContentValues values = new ContentValues(1);

        values.put(MediaStore.Audio.Playlists.NAME, newName);

        // The selection is built by appending the stored id to "_ID = ", so id 12 gives "_ID = 12"
        // and only the row with that id is matched; no selection arguments are passed.
        resolver.update(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values,
                MediaStore.Audio.Playlists._ID + " = " + getArguments().getLong("playlist_id"), null);

        // The toast reports the new name without looking at the row count returned by update.
        Toast.makeText(getActivity(), String.format(Locale.getDefault(), getString(R.string.renamed_to_playlist), newName), Toast.LENGTH_SHORT).show();

    }

}
