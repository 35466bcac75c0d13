/*
 * Lets the user edit an album's name, artist and year and replace or clear its cover art. onCreate
 * builds the toolbar, binds and themes the views, fills them from the launching intent, and only
 * then attaches the text watcher, so that only later edits set dataSetModified and reveal the save
 * button. Saving runs three separate MediaStore updates over every audio row with the album's id,
 * then closes the screen; on Lollipop and later this happens behind a circular reveal. Tapping the
 * cover opens FetchCoverDialog, whose choice comes back through onSelection either to download
 * Last.fm artwork or to clear the art. Back and Up ask for confirmation while unsaved edits exist.
 */
package aj.jair.music.activity;

import aj.jair.music.R;
import aj.jair.music.activity.base.ThemableActivity;
import aj.jair.music.dialog.FetchCoverDialog;
import aj.jair.music.lastfm.LastFmClient;
import aj.jair.music.lastfm.callbacks.InfoListener;
import aj.jair.music.lastfm.models.AlbumQuery;
import aj.jair.music.lastfm.models.LastfmAlbum;
import aj.jair.music.utils.MusicUtils;
import aj.jair.music.utils.Utilities;
import aj.jair.music.utils.ViewUtils;

import android.animation.Animator;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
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

/**
 * Acts as the text watcher for all three fields, the click listener for the cover and save button,
 * and the list callback of the cover dialog, so each handler tells its sources apart by view id or
 * list index.
 */
public class EditAlbumDetails extends ThemableActivity implements TextWatcher, View.OnClickListener, MaterialDialog.ListCallback {

    private static final String TAG = "EditAlbumDetails";

    /*---[Views]---*/
    private TextInputEditText mSongAlbum, mSongArtist, mSongYear;
    private FloatingActionButton mSaveFAB;
    private FrameLayout mFabContainer;
    private ImageView mAlbumArt;
    private MaterialProgressBar mProgressBar;

    /**
     * Key for every MediaStore update and for the cover file; it stays 0 when the intent carries
     * no "album_id" extra.
     */
    private long mAlbumId;
    /**
     * Becomes true on the first text change after the watchers are attached and is never reset; it
     * decides whether leaving asks for confirmation.
     */
    private boolean dataSetModified = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_album_details);

        // bindID must run before initData because initData writes into the views it looks up.
        initAppBar();
        bindID();
        initData();

        // The watchers are attached after initData so the setText calls made there do not count as
        // edits.
        mSongAlbum.addTextChangedListener(this);
        mSongArtist.addTextChangedListener(this);
        mSongYear.addTextChangedListener(this);

    }

    /**
     * Binds the elements from the layout to the member variables
     * and initializes them
     */
    private void bindID() {
        mSongAlbum = (TextInputEditText) findViewById(R.id.editAlbum);
        mSongArtist = (TextInputEditText) findViewById(R.id.editArtist);
        mSongYear = (TextInputEditText) findViewById(R.id.editYear);
        mFabContainer = (FrameLayout) findViewById(R.id.container);
        mSaveFAB = (FloatingActionButton) findViewById(R.id.fabSave);
        mAlbumArt = (ImageView) findViewById(R.id.albumArt);
        mProgressBar = (MaterialProgressBar) findViewById(R.id.fetchCoverProgress);
        // Theme the elements
        ViewUtils.setInputTextLayoutColor((TextInputLayout) findViewById(R.id.editAlbumLayout), getSecondaryColor());
        ViewUtils.setInputTextLayoutColor((TextInputLayout) findViewById(R.id.editArtistLayout), getSecondaryColor());
        ViewUtils.setInputTextLayoutColor((TextInputLayout) findViewById(R.id.editYearLayout), getSecondaryColor());
        // The icon tint is derived from the secondary color, so it stays readable against the
        // button's own background.
        ViewUtils.setIconTint(mSaveFAB, ViewUtils.getTitleTextColor(this, getSecondaryColor()));
        mSaveFAB.setBackgroundTintList(ColorStateList.valueOf(getSecondaryColor()));
        MDTintHelper.setTint(mProgressBar, getSecondaryColor());

        // Both clicks go to onClick, which switches on the view id.
        mAlbumArt.setOnClickListener(this);
        mSaveFAB.setOnClickListener(this);
    }

    private void initAppBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(getPrimaryColor());
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because setSupportActionBar was just called with
        // the toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        ViewUtils.colorToolbar(this, toolbar, getPrimaryColor());
        ViewCompat.setElevation(toolbar, getResources().getDimension(R.dimen.actionBarElevation));
    }

    /**
     * Gets the to be edited data from the intent and loads it to its
     * respective elements
     */
    private void initData() {
        Intent intent = getIntent();
        if(intent != null) {
            // Missing extras fall back to defaults: id 0, null strings and year 0.
            mAlbumId = intent.getLongExtra("album_id", 0);

            mSongAlbum.setText(intent.getStringExtra("album_name"));
            mSongArtist.setText(intent.getStringExtra("artist_name"));
            // A missing year shows as the text "0", and that text is saved unchanged unless the
            // user edits it.
            mSongYear.setText(String.valueOf(intent.getIntExtra("year", 0)));
            // The memory cache is skipped and no disk cache is used, so the cover is read from the
            // album art URI on each load and a changed cover is not masked by a stale copy.
            Glide.with(this)
                    .load(MusicUtils.getAlbumArtUri(mAlbumId))
                    .placeholder(R.drawable.ic_default_cover)
                    .error(R.drawable.ic_default_cover)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(mAlbumArt);
        }
    }

    /**
     * Updates the data in the media database with the new tags
     */
    private void saveTags() {
        FirebaseAnalytics.getInstance(this).logEvent("edited_album", null);
        // Each column is written by its own update call, so a failure in one does not stop the
        // others from having run.
        updateAlbumColumn();
        updateArtistColumn();
        updateYearColumn();
    }

    private void updateAlbumColumn() {
        ContentValues contentValues = new ContentValues();
        // The selection matches every audio row with this ALBUM_ID, so all tracks of the album get
        // the new value; for album id 42 the selection is "album_id=?" with arguments {"42"}.
        contentValues.put(MediaStore.Audio.AlbumColumns.ALBUM, mSongAlbum.getText().toString());
        String selection = MediaStore.Audio.AudioColumns.ALBUM_ID + "=?";
        String[] selectionArgs = { String.valueOf(mAlbumId) };
        getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, contentValues, selection, selectionArgs);
    }

    private void updateArtistColumn() {
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.Audio.AlbumColumns.ARTIST, mSongArtist.getText().toString());
        String selection = MediaStore.Audio.AudioColumns.ALBUM_ID + "=?";
        String[] selectionArgs = { String.valueOf(mAlbumId) };
        getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, contentValues, selection, selectionArgs);
    }

    private void updateYearColumn() {
        ContentValues contentValues = new ContentValues();
        // The year is stored as the typed text; an empty field writes an empty string.
        contentValues.put(MediaStore.Audio.AudioColumns.YEAR, mSongYear.getText().toString());
        String selection = MediaStore.Audio.AudioColumns.ALBUM_ID + "=?";
        String[] selectionArgs = { String.valueOf(mAlbumId) };
        getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, contentValues, selection, selectionArgs);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only Up is handled here; every item, including Up, still reaches the superclass handler.
        switch (item.getItemId()) {
            case android.R.id.home:
                if(dataSetModified)
                    showSaveDialog();
                else
                    finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Any change marks the data modified, even one that restores the original text.
        dataSetModified = true;
        mSaveFAB.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fabSave:
                // On Lollipop and later the save is shown as a circular reveal of the container in
                // the secondary color, with the action bar hidden and the status bar recolored to
                // match.
                if (Utilities.hasLollipopApi()) {
                    getSupportActionBar().hide();
                    getWindow().setStatusBarColor(ViewUtils.getStatusBarColor(getSecondaryColor()));
                    mFabContainer.setBackgroundColor(getSecondaryColor());
                    // The reveal starts at the button's bottom-right corner, and its end radius is
                    // that point's distance from the container's top-left corner; for right 1000
                    // and bottom 1500 the radius is about 1803 px.
                    Animator circularReveal = ViewAnimationUtils.createCircularReveal(mFabContainer,
                            v.getRight(), v.getBottom(),
                            0, (float) Math.hypot(v.getRight(), v.getBottom()));
                    circularReveal.setInterpolator(new FastOutSlowInInterpolator());
                    circularReveal.setDuration(700);
                    circularReveal.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            mFabContainer.setVisibility(View.VISIBLE);
                            // The tags are written when the reveal starts, and the activity closes
                            // only when it ends, 700 ms later.
                            saveTags();
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            finish();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                    circularReveal.start();
                } else {
                    // Without the animation, the tags are saved and the screen closed at once.
                    saveTags();
                    finish();
                }
                break;
            case R.id.albumArt:
                FetchCoverDialog fetchCoverDialog = FetchCoverDialog.newInstance();
                // Passing this activity as the listener routes the chosen list item to
                // onSelection.
                fetchCoverDialog.setOnItemClickListener(this);
                fetchCoverDialog.show(getSupportFragmentManager(), getString(R.string.fetchArt));
        }
    }

    @Override
    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
        switch (which) {
            case FetchCoverDialog.MODE_LAST_FM:
                // The network check comes first; when offline only a toast is shown and no request
                // is made.
                if(Utilities.isOnline(getBaseContext())) {
                    mProgressBar.setVisibility(View.VISIBLE);
                    // The query uses the current, possibly unsaved, text of the album and artist
                    // fields rather than the intent values.
                    LastFmClient.getInstance(this).getAlbumInfo(
                            new AlbumQuery(mSongAlbum.getText().toString(), mSongArtist.getText().toString()),
                            new InfoListener<LastfmAlbum>() {
                                @Override
                                public void onSuccess(final LastfmAlbum response) {
                                    OkHttpClient client = new OkHttpClient();
                                    // Uses the fourth entry of the Last.fm artwork list. An album
                                    // without art has fewer entries or an empty URL: that fails.
                                    Request request;
                                    try {
                                        request = new Request.Builder().url(response.mArtwork.get(3).mUrl).build();
                                    } catch (RuntimeException e) {
                                        // Any runtime error while building the request, such as a
                                        // missing fourth entry or an unusable URL, ends in the
                                        // same failure path as a failed lookup.
                                        onFailed();
                                        return;
                                    }
                                    // OkHttp runs these callbacks on a background thread, so every
                                    // view change below is posted with runOnUiThread.
                                    client.newCall(request).enqueue(new Callback() {
                                        @Override
                                        public void onFailure(Request request, IOException e) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    mProgressBar.setVisibility(View.INVISIBLE);
                                                    Toast.makeText(EditAlbumDetails.this, R.string.error_fetching_art, Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        }

                                        @Override
                                        public void onResponse(Response response) throws IOException {
                                            // The cover file is keyed by the album id, so fetching
                                            // again for the same album overwrites the earlier
                                            // file.
                                            File coverFile = Utilities.getAlbumCoverFile(mAlbumId);
                                            // Updates the album art
                                            final Bitmap cover = BitmapFactory.decodeStream(response.body().byteStream());
                                            // The body is closed right after decoding, so no
                                            // connection stays open on the early return below.
                                            response.body().close();
                                            if (cover == null) {
                                                // The response was not a decodable image
                                                onFailure(response.request(), null);
                                                return;
                                            }
                                            // The finally block closes the file stream even if
                                            // compress throws; PNG output is lossless, so the
                                            // quality value has no effect.
                                            FileOutputStream out = new FileOutputStream(coverFile);
                                            try {
                                                cover.compress(Bitmap.CompressFormat.PNG, 100, out);
                                            } finally {
                                                out.close();
                                            }
                                            // MediaStore is pointed at the new file before the UI
                                            // is updated, still on the background thread.
                                            MusicUtils.updateAlbumArt(getBaseContext(), mAlbumId, coverFile.getAbsolutePath());

                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    mProgressBar.setVisibility(View.INVISIBLE);
                                                    Toast.makeText(EditAlbumDetails.this, R.string.savedTags, Toast.LENGTH_LONG).show();
                                                    // The decoded bitmap is shown directly instead of
                                                    // reloading through Glide.
                                                    mAlbumArt.setImageBitmap(cover);
                                                }
                                            });
                                        }
                                    });
                                }

                                @Override
                                public void onFailed() {
                                    // These view changes run directly on the thread that calls
                                    // onFailed, which includes the request-building failure inside
                                    // onSuccess.
                                    mProgressBar.setVisibility(View.INVISIBLE);
                                    Toast.makeText(EditAlbumDetails.this, R.string.error_fetching_art, Toast.LENGTH_SHORT).show();
                                }
                            });
                } else
                    Toast.makeText(getBaseContext(), R.string.error_internet, Toast.LENGTH_SHORT).show();
                break;
            case FetchCoverDialog.MODE_EMPTY:
                // A null path clears the stored art, and the default cover is then shown.
                MusicUtils.updateAlbumArt(getBaseContext(), mAlbumId, null);
                Toast.makeText(this, R.string.savedTags, Toast.LENGTH_LONG).show();
                mAlbumArt.setImageResource(R.drawable.ic_default_cover);
                break;
        }

    }

    @Override
    public void onBackPressed() {
        // Back follows the same rule as the Up button.
        if(dataSetModified)
            showSaveDialog();
        else
            super.onBackPressed();
    }

    private void showSaveDialog() {
        // The positive button discards the edits and finishes without saving; the negative button
        // only dismisses the dialog and leaves editing open.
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
                })
                .show();
    }
}
