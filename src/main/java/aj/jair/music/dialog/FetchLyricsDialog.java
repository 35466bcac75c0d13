/*
 * Lets the user correct a song's title and artist, choose a lyrics source from a spinner, and
 * fetch lyrics off the UI thread. onCreateDialog builds the dialog; setID then binds and tints the
 * form views, and initUI fills them from the arguments. The positive button starts a FetchLyrics
 * AsyncTask with the spinner position. The task swaps the form for a progress bar and asks the
 * chosen provider. On success it passes the text to the LyricsFoundListener and closes the dialog;
 * otherwise it restores the form. Cancelling the dialog stops any running task.
 */
package aj.jair.music.dialog;

import aj.jair.music.R;
import aj.jair.music.lyrics.AZLyricsProvider;
import aj.jair.music.lyrics.DirectLyricsProvider;
import aj.jair.music.lyrics.HindiLyricsProvider;
import aj.jair.music.lyrics.LyricsManiaProvider;
import aj.jair.music.lyrics.LyricsModeProvider;
import aj.jair.music.lyrics.LyricsProvider;
import aj.jair.music.lyrics.LyricsWikiProvider;
import aj.jair.music.lyrics.MarathiLyricsProvider;
import aj.jair.music.lyrics.SongLyricsProvider;
import aj.jair.music.receiver.LyricsFoundListener;
import aj.jair.music.utils.Utilities;
import aj.jair.music.utils.ViewUtils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.AppCompatSpinner;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.internal.MDTintHelper;
import com.afollestad.materialdialogs.internal.ThemeSingleton;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class FetchLyricsDialog extends DialogFragment {

    private static final String TAG = "FetchLyricsDialog";

    /**
     * These are spinner positions. doInBackground switches on getSelectedItemPosition directly, so
     * the spinner's entries must stay in this exact order.
     */
    private static final int AZ_LYRICS = 0;
    private static final int SONG_LYRICS = 1;
    private static final int DIRECT_LYRICS = 2;
    private static final int LYRICS_MANIA = 3;
    private static final int LYRICS_MODE = 4;
    private static final int LYRICS_WIKI = 5;
    private static final int HINDI_LYRICS = 6;
    private static final int MARATHI_LYRICS = 7;

    private TextInputEditText mSongTitle;
    private TextInputEditText mSongArtist;
    private TextInputLayout mSongArtistLayout;
    private AppCompatSpinner mLyricsProvider;
    /**
     * Optional; when it is null, found lyrics are dropped and the dialog still closes.
     */
    private LyricsFoundListener mLyricsFoundListener;
    private ProgressBar mProgress;
    /**
     * Holds the running task so a cancel can stop it; it is null when no task was started or after
     * a cancel.
     */
    private FetchLyrics fetchLyricsTask;

    public FetchLyricsDialog() {
    }

    /**
     * Stores the title and artist under the keys that initUI reads.
     */
    public static FetchLyricsDialog newInstance(String songTitle, String songAlbum, String songArtist) {
        FetchLyricsDialog fetchLyricsDialog = new FetchLyricsDialog();
        Bundle bundle = new Bundle();
        bundle.putString("song_name", songTitle);
        bundle.putString("artist_name", songArtist);
        fetchLyricsDialog.setArguments(bundle);
        return fetchLyricsDialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .title(R.string.fetch_lyrics)
                .autoDismiss(false)
                .positiveText(R.string.fetch_lyrics)
                .negativeText(android.R.string.cancel)
                .customView(R.layout.dialog_lyrics_fetch, true)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        Log.d(TAG, "Finding lyrics on " + mLyricsProvider.getSelectedItem().toString());
                        // A fresh task is made on every tap because an AsyncTask can execute only
                        // once. Its constructor copies the current text of the fields.
                        fetchLyricsTask = new FetchLyrics();
                        fetchLyricsTask.execute(mLyricsProvider.getSelectedItemPosition());
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        if (fetchLyricsTask != null) {
                            // The field is nulled before dialog.cancel() fires the cancel listener
                            // below, so that listener finds nothing left to cancel.
                            fetchLyricsTask.cancel(true);
                            fetchLyricsTask = null;
                        }
                        dialog.cancel();
                    }
                })
                .cancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Log.d(TAG, "Cancel");
                        // This listener also runs on a back press or an outside touch, which never
                        // reach the negative button.
                        if (fetchLyricsTask != null) {
                            fetchLyricsTask.cancel(true);
                            fetchLyricsTask = null;
                        }
                    }
                })
                .build();

        // The custom views exist once build() returns, so they can be bound before the dialog is
        // handed back.
        View view = dialog.getCustomView();
        setID(view);
        // Must follow setID, because it uses the fields that setID assigns.
        initUI();
        return dialog;
    }

    private void setID(View root) {
        mSongTitle = (TextInputEditText) root.findViewById(R.id.editTitle);
        mSongArtist = (TextInputEditText) root.findViewById(R.id.editArtist);
        mSongArtistLayout = (TextInputLayout) root.findViewById(R.id.editArtistLayout);
        mLyricsProvider = (AppCompatSpinner) root.findViewById(R.id.selectLyricsProvider);
        mProgress = (ProgressBar) root.findViewById(android.R.id.progress);

        // Tints the progress bar and both input layouts with the theme's widget color, so the form
        // matches the dialog's accent.
        ThemeSingleton themeSingleton = ThemeSingleton.get();
        MDTintHelper.setTint(mProgress, themeSingleton.widgetColor);
        ViewUtils.setInputTextLayoutColor((TextInputLayout) root.findViewById(R.id.editTitleLayout), themeSingleton.widgetColor);
        ViewUtils.setInputTextLayoutColor((TextInputLayout) root.findViewById(R.id.editArtistLayout), themeSingleton.widgetColor);
    }

    private void initUI() {
        // When the dialog was made without newInstance, getArguments() is null and the NPE is
        // caught; the fields are then cleared.
        try {
            mSongTitle.setText(getArguments().getString("song_name"));
            mSongArtist.setText(getArguments().getString("artist_name"));
        } catch (NullPointerException e) {
            mSongTitle.setText("");
            mSongArtist.setText("");
        }

        mLyricsProvider.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The Hindi and Marathi providers take only the title (see doInBackground), so the
                // artist field is hidden for them.
                switch (position) {
                    case FetchLyricsDialog.HINDI_LYRICS:
                    case FetchLyricsDialog.MARATHI_LYRICS:
                        mSongArtistLayout.setVisibility(View.GONE);
                        break;
                    default:
                        mSongArtistLayout.setVisibility(View.VISIBLE);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                mSongArtistLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Returns this so the call can be chained right after newInstance.
     */
    public FetchLyricsDialog setLyricsFoundListener(LyricsFoundListener mLyricsFoundListener) {
        this.mLyricsFoundListener = mLyricsFoundListener;
        return this;
    }

    @IntDef(value = {
            AZ_LYRICS,          // 0
            SONG_LYRICS,        // 1
            DIRECT_LYRICS,      // 2
            LYRICS_MANIA,       // 3
            LYRICS_MODE,        // 4
            LYRICS_WIKI,        // 5
            HINDI_LYRICS,       // 6
            MARATHI_LYRICS,     // 7
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface LyricProvider {
    }

    /**
     * Takes the spinner position as its input. The result is the lyrics, the "not_online" marker,
     * or null when a provider failed.
     */
    private final class FetchLyrics extends AsyncTask<Integer, Void, String> {
        private final String mArtist;
        private final String mSong;

        /**
         * Runs on the UI thread when the button is tapped. The background thread then reads these
         * copies rather than touching the views.
         */
        public FetchLyrics() {
            super();
            mArtist = mSongArtist.getText().toString();
            mSong = mSongTitle.getText().toString();
        }

        @Override
        protected void onPreExecute() {
            // Hides the form container and shows the progress bar; onPostExecute reverses this
            // when the fetch fails.
            getDialog().findViewById(android.R.id.background).setVisibility(View.GONE);
            mProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(@LyricProvider final Integer... switchLyric) {
            String lyrics = null;

            // When offline, it returns the marker without calling any provider.
            if (Utilities.isOnline(getActivity())) {
                @LyricProvider
                int lyricsProvider = switchLyric[0];
                switch (lyricsProvider) {
                    case FetchLyricsDialog.AZ_LYRICS:
                        Log.d(TAG, "Using Lyrics Wiki");
                        try {
                            // Every provider call is wrapped the same way: any exception is logged
                            // and leaves lyrics null, which later shows the fetch-error toast.
                            lyrics = AZLyricsProvider.fromMetaData(mArtist, mSong).getText();
                        } catch (Exception e) {
                            Log.d(TAG, "Issue in finding lyrics = " + e.getMessage());
                        }
                        break;

                    case FetchLyricsDialog.DIRECT_LYRICS:
                        Log.d(TAG, "Using Direct Lyrics");
                        try {
                            lyrics = DirectLyricsProvider.fromMetaData(mArtist, mSong).getText();
                        } catch (Exception e) {
                            Log.d(TAG, "Issue in finding lyrics = " + e.getMessage());
                        }
                        break;

                    case FetchLyricsDialog.LYRICS_MANIA:
                        Log.d(TAG, "Using Lyrics Mania");
                        try {
                            lyrics = LyricsManiaProvider.fromMetaData(mArtist, mSong).getText();
                        } catch (Exception e) {
                            Log.d(TAG, "Issue in finding lyrics = " + e.getMessage());
                        }
                        break;

                    case FetchLyricsDialog.LYRICS_MODE:
                        Log.d(TAG, "Using Lyrics Mode");
                        try {
                            lyrics = LyricsModeProvider.fromMetaData(mArtist, mSong).getText();
                        } catch (Exception e) {
                            Log.d(TAG, "Issue in finding lyrics = " + e.getMessage());
                        }
                        break;

                    case FetchLyricsDialog.LYRICS_WIKI:
                        Log.d(TAG, "Using Lyrics Wiki");
                        // This source is used through an instance of the LyricsProvider interface
                        // rather than a static fromMetaData call.
                        final LyricsProvider provider = new LyricsWikiProvider();
                        try {
                            lyrics = provider.getLyrics(mArtist, mSong);
                        } catch (Exception e) {
                            Log.d(TAG, "Issue in finding lyrics = " + e.getMessage());
                        }
                        break;

                    case FetchLyricsDialog.SONG_LYRICS:
                        Log.d(TAG, "Using Song Lyrics");
                        try {
                            lyrics = SongLyricsProvider.fromMetaData(mArtist, mSong).getText();
                        } catch (Exception e) {
                            Log.d(TAG, "Issue in finding lyrics = " + e.getMessage());
                        }
                        break;

                    case FetchLyricsDialog.HINDI_LYRICS:
                        Log.d(TAG, "Using Hindi Lyrics");
                        try {
                            // Passes the title only; the artist is ignored, which is why initUI
                            // hides that field.
                            lyrics = HindiLyricsProvider.fromMetadata(mSong).getText();
                        } catch (Exception e) {
                            Log.d(TAG, "Issue in finding lyrics = " + e.getMessage());
                        }
                        break;

                    case FetchLyricsDialog.MARATHI_LYRICS:
                        Log.d(TAG, "Using Marathi Lyrics");
                        try {
                            lyrics = MarathiLyricsProvider.fromMetadata(mSong).getText();
                        } catch (Exception e) {
                            Log.d(TAG, "Issue in finding lyrics = " + e.getMessage());
                        }
                        break;

                    default:
                        lyrics = "not_online";
                        break;
                }
            } else {
                lyrics = "not_online";
            }

            return lyrics;
        }

        @Override
        protected void onPostExecute(String result) {
            // Non-empty text other than the marker counts as lyrics and closes the dialog. The
            // marker shows the connection error. Empty or null shows the fetch error. Both error
            // cases bring the form back so the user can retry, unless the dialog is gone with its
            // screen (turned meanwhile). After cancel(true), AsyncTask skips this method.
            if (result != null) {
                // For example, "La la" is treated as lyrics, "not_online" shows the connection
                // error, and "" shows the fetch error.
                if (!result.isEmpty() && !result.contentEquals("not_online")) {
                    if (mLyricsFoundListener != null)
                        mLyricsFoundListener.onLyricsFound(result);
                    // The null check is needed because the dialog may already be gone by the time
                    // the task finishes.
                    if (getDialog() != null)
                        getDialog().cancel();
                } else if (result.contentEquals("not_online")) {
                    if (getDialog() == null)
                        return;
                    Toast.makeText(getActivity(), R.string.error_internet, Toast.LENGTH_LONG).show();
                    getDialog().findViewById(android.R.id.background).setVisibility(View.VISIBLE);
                    mProgress.setVisibility(View.GONE);
                } else {
                    if (getDialog() == null)
                        return;
                    Toast.makeText(getActivity(), R.string.error_fetching_lyrics, Toast.LENGTH_LONG).show();
                    getDialog().findViewById(android.R.id.background).setVisibility(View.VISIBLE);
                    mProgress.setVisibility(View.GONE);
                }
            } else {
                if (getDialog() == null)
                    return;
                Toast.makeText(getActivity(), R.string.error_fetching_lyrics, Toast.LENGTH_LONG).show();
                getDialog().findViewById(android.R.id.background).setVisibility(View.VISIBLE);
                mProgress.setVisibility(View.GONE);
            }
        }
    }
}
