/*
 * Edits one song's metadata: the Song passed in the Intent fills the title, album, artist and year
 * fields, and the file's own tag, read with jaudiotagger, fills the track, genre, mood and lyrics
 * fields. Any text change sets a shared modified flag and shows the save button. Back or up with
 * unsaved edits opens a discard prompt. Saving writes four columns to MediaStore, writes all eight
 * fields into the file's tag, and asks the media scanner to rescan the file. The cover dialog and
 * the lyrics dialog report back through onSelection and onLyricsFound.
 */
package aj.jair.music.activity;

import aj.jair.music.R;
import aj.jair.music.activity.base.ThemableActivity;
import aj.jair.music.dialog.FetchCoverDialog;
import aj.jair.music.dialog.FetchLyricsDialog;
import aj.jair.music.lastfm.LastFmClient;
import aj.jair.music.lastfm.callbacks.InfoListener;
import aj.jair.music.lastfm.models.LastFMTrack;
import aj.jair.music.lastfm.models.TrackQuery;
import aj.jair.music.model.Song;
import aj.jair.music.receiver.LyricsFoundListener;
import aj.jair.music.utils.MusicUtils;
import aj.jair.music.utils.Utilities;
import aj.jair.music.utils.ViewUtils;

import android.animation.Animator;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.internal.MDTintHelper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagOptionSingleton;
import org.jaudiotagger.tag.datatype.Artwork;

public class EditSongDetails extends ThemableActivity
        implements LyricsFoundListener, TextWatcher,
        View.OnClickListener,
        MaterialDialog.ListCallback
{

    private TextInputEditText mSongTitle;
    private TextInputEditText mSongAlbum;
    private TextInputEditText mSongArtist;
    private TextInputEditText mSongYear;
    private TextInputEditText mSongTrackNumber;
    private TextInputEditText mSongGenre;
    private TextInputEditText mSongLyrics;
    private TextInputEditText mSongMood;
    private FrameLayout mFabContainer;

    /**
     * Set to true by afterTextChanged and read by onBackPressed and the up button to decide
     * whether to show the discard prompt. Nothing in this class sets it back to false.
     */
    private boolean dataSetModified = false;
    private FloatingActionButton mSaveFAB;
    private ImageView mAlbumArt;
    private MaterialProgressBar mProgressBar;

    /**
     * Comes from the "songs" Intent extra. Its path, ID and album ID are used for every read and
     * write of tags, MediaStore rows and cover art.
     */
    private Song mSong;

    private static final String TAG = "EditSongDetails";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_song_details);

        initAppBar();
        bindID();
        initData();
        // Watchers are attached only after initData fills the fields. Attached earlier, the
        // setText calls there would fire afterTextChanged and mark an unchanged song as modified.
        mSongTitle.addTextChangedListener(this);
        mSongAlbum.addTextChangedListener(this);
        mSongArtist.addTextChangedListener(this);
        mSongYear.addTextChangedListener(this);
        mSongTrackNumber.addTextChangedListener(this);
        mSongGenre.addTextChangedListener(this);
        mSongLyrics.addTextChangedListener(this);
        mSongMood.addTextChangedListener(this);
    }

    private void initAppBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(getPrimaryColor());
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        ViewUtils.colorToolbar(this, toolbar, getPrimaryColor());
        ViewCompat.setElevation(toolbar, getResources().getDimension(R.dimen.actionBarElevation));
    }

    private void bindID() {
        mSongTitle = (TextInputEditText) findViewById(R.id.editTitle);
        mSongAlbum = (TextInputEditText) findViewById(R.id.editAlbum);
        mSongArtist = (TextInputEditText) findViewById(R.id.editArtist);
        mSongYear = (TextInputEditText) findViewById(R.id.editYear);
        mSongTrackNumber = (TextInputEditText) findViewById(R.id.editTrackNumber);
        mSongGenre = (TextInputEditText) findViewById(R.id.editGenre);
        mSongLyrics = (TextInputEditText) findViewById(R.id.editLyrics);
        mSongMood = (TextInputEditText) findViewById(R.id.editMood);

        mFabContainer = (FrameLayout) findViewById(R.id.container);
        mAlbumArt = (ImageView) findViewById(R.id.albumArt);
        mSaveFAB = (FloatingActionButton) findViewById(R.id.fabSave);
        mProgressBar = (MaterialProgressBar) findViewById(R.id.fetchCoverProgress);

        ViewUtils.setInputTextLayoutColor((TextInputLayout) findViewById(R.id.editTitleLayout), getSecondaryColor());
        ViewUtils.setInputTextLayoutColor((TextInputLayout) findViewById(R.id.editAlbumLayout), getSecondaryColor());
        ViewUtils.setInputTextLayoutColor((TextInputLayout) findViewById(R.id.editArtistLayout), getSecondaryColor());
        ViewUtils.setInputTextLayoutColor((TextInputLayout) findViewById(R.id.editYearLayout), getSecondaryColor());
        ViewUtils.setInputTextLayoutColor((TextInputLayout) findViewById(R.id.editTrackNumberLayout), getSecondaryColor());
        ViewUtils.setInputTextLayoutColor((TextInputLayout) findViewById(R.id.editGenreLayout), getSecondaryColor());
        ViewUtils.setInputTextLayoutColor((TextInputLayout) findViewById(R.id.editMoodLayout), getSecondaryColor());
        ViewUtils.setInputTextLayoutColor((TextInputLayout) findViewById(R.id.editLyricsLayout), getSecondaryColor());

        ViewUtils.setIconTint(mSaveFAB, ViewUtils.getTitleTextColor(this, getSecondaryColor()));
        mSaveFAB.setBackgroundTintList(ColorStateList.valueOf(getSecondaryColor()));

        MDTintHelper.setTint(mProgressBar, getSecondaryColor());

        mAlbumArt.setOnClickListener(this);
        mSaveFAB.setOnClickListener(this);
    }

    private void initData() {
        Intent intent = getIntent();

        try {
            // If the extra is missing or the file cannot be read, the exception is only printed.
            // Any field not yet set at that point stays blank, and the cover is not loaded.
            mSong = intent.getParcelableExtra("songs");
            // jaudiotagger is put into its Android mode before each read in this class except the
            // one in updateAlbumArtID3.
            TagOptionSingleton.getInstance().setAndroid(true);
            AudioFile audioFile = AudioFileIO.read(new File(mSong.getSongPath()));
            Tag tag = audioFile.getTagOrCreateDefault();

            mSongTitle.setText(mSong.getSongTitle());
            mSongAlbum.setText(mSong.getSongAlbum());
            mSongArtist.setText(mSong.getSongArtist());
            // The year goes through String.valueOf, so a song with year 0 shows "0" rather than an
            // empty field.
            mSongYear.setText(String.valueOf(mSong.getSongYear()));

            // These four fields are filled from the file's tag, not from the Song object.
            setTagField(mSongTrackNumber, tag, FieldKey.TRACK);
            setTagField(mSongGenre, tag, FieldKey.GENRE);
            setTagField(mSongMood, tag, FieldKey.MOOD);
            setTagField(mSongLyrics, tag, FieldKey.LYRICS);

            // Memory and disk caching are both off, so the image shown is read fresh from the
            // album art URI, including after this screen has replaced the cover.
            Glide.with(this)
                    .load(MusicUtils.getAlbumArtUri(mSong.getAlbumID()))
                    .placeholder(R.drawable.ic_default_cover)
                    .error(R.drawable.ic_default_cover)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(mAlbumArt);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setTagField(TextInputEditText editText, Tag tag, FieldKey fieldKey)
    {
        Log.d(TAG, "setTagField: " + fieldKey.toString() + " : " + tag.getFirstField(fieldKey));
        editText.setText(tag.getFirst(fieldKey));
    }

    /**
     * Returns false only when reading, tagging or committing the audio file throws. The MediaStore
     * updates run first and stay applied even if the file step fails. A single field that cannot
     * be set is logged by setField and does not fail the save.
     */
    private boolean saveTags() {
        boolean result = true;
        FirebaseAnalytics.getInstance(this).logEvent("edited_song", null);

        updateMediaStoreColumn(MediaStore.Audio.Media.TITLE, mSongTitle.getText().toString());
        updateMediaStoreColumn(MediaStore.Audio.Media.ALBUM, mSongAlbum.getText().toString());
        updateMediaStoreColumn(MediaStore.Audio.Media.ARTIST, mSongArtist.getText().toString());
        // A missing or non-numeric year is skipped instead of aborting the save
        int year = 0;
        try {
            year = Integer.parseInt(mSongYear.getText().toString());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        // This goes through the int overload, which skips values of 0 or less. For example, "abc"
        // or an empty field leaves the YEAR column untouched, while "1999" writes 1999.
        updateMediaStoreColumn(MediaStore.Audio.Media.YEAR, year);

        try {
            // The file URI is built here so it can be sent in the scan broadcast after the commit.
            Uri uri = Uri.fromFile(new File(mSong.getSongPath()));
            TagOptionSingleton.getInstance().setAndroid(true);
            AudioFile audioFile = AudioFileIO.read(new File(mSong.getSongPath()));
            Tag tag = audioFile.getTagOrCreateDefault();

            setField(tag, FieldKey.TITLE, mSongTitle.getText().toString());
            setField(tag, FieldKey.ALBUM, mSongAlbum.getText().toString());
            setField(tag, FieldKey.ARTIST, mSongArtist.getText().toString());
            // The tag's year gets the raw text, so a non-numeric year can still reach the file
            // even though MediaStore skipped it.
            setField(tag, FieldKey.YEAR, mSongYear.getText().toString());
            setField(tag, FieldKey.TRACK, mSongTrackNumber.getText().toString());
            setField(tag, FieldKey.GENRE, mSongGenre.getText().toString());
            setField(tag, FieldKey.MOOD, mSongMood.getText().toString());
            setField(tag, FieldKey.LYRICS, mSongLyrics.getText().toString());

            audioFile.commit();
            // The broadcast is sent only after commit, so the scanner reads the updated tag.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this,
                    R.string.editTagsError,
                    Toast.LENGTH_LONG).show();
            result = false;
        }

        return result;
    }

    private void setField(Tag tag, FieldKey key, String value)
    {
        try {
            // Each field is set on its own, so one rejected value, such as a malformed track
            // number, does not stop the remaining fields.
            tag.setField(key, value);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only a null value is skipped, so an empty string clears the column. The row is matched by
     * the song's ID in the external audio table.
     */
    private void updateMediaStoreColumn(String columnKey, String newValue) {
        if (newValue != null) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(columnKey, newValue);
            String where = MediaStore.Audio.Media._ID + "=?";
            String[] selectionArgs = new String[]{
                    String.valueOf(mSong.getSongID())
            };

            ContentResolver contentResolver = getContentResolver();
            contentResolver.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    contentValues, where, selectionArgs);
        }
    }

    /**
     * Values of 0 or less are treated as "no value" and write nothing.
     */
    private void updateMediaStoreColumn(String columnKey, int newValue) {
        if (newValue > 0) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(columnKey, newValue);
            String where = MediaStore.Audio.Media._ID + "=?";
            String[] selectionArgs = new String[]{
                    String.valueOf(mSong.getSongID())
            };

            ContentResolver contentResolver = getContentResolver();
            contentResolver.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    contentValues, where, selectionArgs);
        }
    }

    @Override
    public void onLyricsFound(String result) {
        Toast.makeText(getBaseContext(), R.string.save_lyrics, Toast.LENGTH_LONG).show();
        mSongLyrics.setText(result);
        ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView1);
        scrollView.smoothScrollTo(0, mSongLyrics.getBottom());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Any change to any of the eight watched fields, including text put there by
        // onLyricsFound, counts as an edit.
        dataSetModified = true;
        mSaveFAB.show();
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.fabSave:
                // The screen closes only on a successful save. On failure, saveTags has already
                // shown its error toast, and the editor stays open with the edits intact.
                boolean isSaved = saveTags();

                if (isSaved) {
                    if(Utilities.hasLollipopApi()) {
                        getSupportActionBar().hide();
                        getWindow().setStatusBarColor(ViewUtils.getStatusBarColor(getSecondaryColor()));
                        mFabContainer.setBackgroundColor(getSecondaryColor());

                        // The reveal is centred on the save button's right and bottom edges. The
                        // radius is the distance from that point to the origin, so it reaches the
                        // top-left corner. For example, right 1000 and bottom 1500 give a radius
                        // of about 1803.
                        Animator reveal = ViewAnimationUtils.createCircularReveal(mFabContainer,
                                view.getRight(),
                                view.getBottom(),
                                0f,
                                (float) Math.hypot(view.getRight(), view.getBottom()));

                        reveal.setInterpolator(new FastOutSlowInInterpolator());
                        reveal.setDuration(700);
                        reveal.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                // The container becomes visible only when the animation starts, so
                                // it covers the form just as the reveal begins.
                                mFabContainer.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // The activity finishes only once the reveal has run to its end.
                                finish();
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }
                        });
                        reveal.start();
                    } else {
                        // Below Lollipop there is no circular reveal, so the activity closes
                        // immediately after saving.
                        finish();
                    }
                }
                break;
            case R.id.albumArt:
                // This activity is the dialog's item listener, so the user's choice arrives in
                // onSelection.
                FetchCoverDialog fetchCoverDialog = FetchCoverDialog.newInstance();
                fetchCoverDialog.setOnItemClickListener(this);
                fetchCoverDialog.show(getSupportFragmentManager(), getString(R.string.fetchArt));
        }
    }

    @Override
    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
        // which is compared with the dialog's mode constants. Any other value does nothing.
        switch (which) {
            case FetchCoverDialog.MODE_LAST_FM:
                if(Utilities.isOnline(getBaseContext())) {
                    mProgressBar.setVisibility(View.VISIBLE);
                    // The lookup uses the title and artist currently typed in the fields, which
                    // may not have been saved yet.
                    LastFmClient.getInstance(this).getTrackInfo(new TrackQuery(mSongTitle.getText().toString(),
                            mSongArtist.getText().toString()),
                            new InfoListener<LastFMTrack>() {
                        @Override
                        public void onSuccess(LastFMTrack track) {
                            try {

                                OkHttpClient client = new OkHttpClient();
                                Request request = new Request.Builder()
                                        .url(track.mAlbum.mArtwork.get(3).mUrl)
                                        .build();

                                // OkHttp runs these callbacks off the UI thread, so every view
                                // change inside them is posted with runOnUiThread.
                                client.newCall(request).enqueue(new Callback() {
                                    @Override
                                    public void onFailure(Request request, IOException e) {
                                            runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mProgressBar.setVisibility(View.INVISIBLE);
                                                Toast.makeText(EditSongDetails.this,
                                                        R.string.error_fetching_art,
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onResponse(Response response) throws IOException {
                                        // The destination file is chosen by album ID, so every
                                        // song on the album shares this cover file.
                                        File image = Utilities.getAlbumCoverFile(
                                                mSong.getAlbumID()
                                        );
                                        // The body is decoded fully before it is closed. Closing
                                        // first would leave nothing to read.
                                        final Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                                        response.body().close();
                                        if (bitmap == null) {
                                            // The response was not a decodable image
                                            onFailure(response.request(), null);
                                            return;
                                        }
                                        FileOutputStream out = new FileOutputStream(image);
                                        // The bitmap is re-encoded as PNG whatever format was
                                        // downloaded. PNG is lossless, so the quality value of 100
                                        // has no effect.
                                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                                        out.close();
                                        // The new cover path is recorded for the album in
                                        // MediaStore and then embedded in this song's file. Both
                                        // steps finish before the UI is told.
                                        MusicUtils.updateAlbumArt(getBaseContext(), mSong.getAlbumID(), image.getAbsolutePath());
                                        updateAlbumArtID3(image);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mProgressBar.setVisibility(View.INVISIBLE);
                                                Toast.makeText(EditSongDetails.this,
                                                        R.string.savedTags,
                                                        Toast.LENGTH_LONG).show();
                                                // The decoded bitmap is shown directly, so the new
                                                // cover appears without another load through Glide.
                                                mAlbumArt.setImageBitmap(bitmap);

                                            }
                                        });
                                    }
                                });

                            } catch (Exception e) {
                                e.printStackTrace();
                                onFailed();
                            }
                        }

                        @Override
                        public void onFailed() {
                            mProgressBar.setVisibility(View.INVISIBLE);
                            Toast.makeText(EditSongDetails.this,
                                    R.string.error_fetching_art,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    // When offline, no request is made and only this toast appears.
                    Toast.makeText(getBaseContext(), R.string.error_internet, Toast.LENGTH_SHORT).show();
                }
                break;
            case FetchCoverDialog.MODE_EMPTY:
                // A null path clears the album's cover entry, and a null file makes
                // updateAlbumArtID3 delete the embedded artwork without adding a replacement.
                MusicUtils.updateAlbumArt(getBaseContext(), mSong.getAlbumID(), null);
                updateAlbumArtID3(null);
                Toast.makeText(this, R.string.savedTags, Toast.LENGTH_LONG).show();
                mAlbumArt.setImageResource(R.drawable.ic_default_cover);
                break;
        }
    }

    /**
     * The embedded artwork is deleted, and a non-null cover embedded in its place. Errors are only
     * logged, and callers show their success message either way.
     */
    private void updateAlbumArtID3(File cover) {
        try {
            AudioFile audioFile = AudioFileIO.read(new File(mSong.getSongPath()));
            Tag tag = audioFile.getTagOrCreateDefault();
            tag.deleteArtworkField();
            if (cover != null) {
                tag.setField(Artwork.createArtworkFromFile(cover));
            }

            audioFile.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit_song_items, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up goes through the same discard check as the back button.
                if (dataSetModified) {
                    showSaveDialog();
                } else {
                    finish();
                }
                break;
            case R.id.info:
                new MaterialDialog.Builder(this)
                        .title(R.string.infoTitle)
                        .content(R.string.infoMessage)
                        .neutralText(android.R.string.ok)
                        .neutralColor(getSecondaryColor())
                        .show();
                break;
            case R.id.fetch_lyrics:
                // The lyrics search uses the current text of the title, album and artist fields.
                // Its result comes back through onLyricsFound.
                FetchLyricsDialog.newInstance(mSongTitle.getText().toString(),
                        mSongAlbum.getText().toString(), mSongArtist.getText().toString())
                        .setLyricsFoundListener(this)
                        .show(getSupportFragmentManager(), getString(R.string.fetch_lyrics));
                break;
        }

        // super is called for every item, including those already handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (dataSetModified) {
            showSaveDialog();
        } else {
            super.onBackPressed();
        }
    }

    private void showSaveDialog() {
        // The positive button, labelled discard, closes the screen without saving. Cancel only
        // dismisses the prompt and keeps the edits.
        new MaterialDialog.Builder(this)
                .content(R.string.saveTags)
                .positiveText(R.string.discard)
                .negativeText(android.R.string.cancel)
                .positiveColor(getSecondaryColor())
                .negativeColor(getSecondaryColor())
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        finish();
                    }
                }).show();
    }
}
