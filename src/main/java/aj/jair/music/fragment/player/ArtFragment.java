/*
 * Shows a song's album art in the player and passes the colors extracted from it to the host
 * activity. newInstance stores the art URI, the song name and the file path as arguments. Once the
 * activity is created, the image view is looked up and a background task loads a bitmap. The task
 * tries the content URI first, then the artwork embedded in the audio file's tag (read with
 * jaudiotagger), then the bundled default cover. On the main thread the bitmap is shown, and a
 * Palette is generated asynchronously; its result reaches the activity only if the activity
 * implements OnColorExtracted.
 */
package aj.jair.music.fragment.player;

import aj.jair.music.R;
import aj.jair.music.receiver.OnColorExtracted;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.graphics.Palette;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.datatype.Artwork;

public class ArtFragment extends Fragment implements Palette.PaletteAsyncListener {

    private ImageView mAlbumArt;
    private OnColorExtracted onColorExtracted;

    /**
     * The "album_id" key carries the art URI string, not a numeric id; doInBackground passes it to
     * Uri.parse.
     */
    public static ArtFragment newInstance(String albumArtUri, String songName, String path) {
        ArtFragment fragment = new ArtFragment();
        Bundle args = new Bundle();
        args.putString("album_id",albumArtUri);
        args.putString("song_name",songName);
        args.putString("song_path",path);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_art,container,false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // setUI has to run before loadArt, because both the fallback decode and onPostExecute use
        // mAlbumArt.
        setUI();

        loadArt(getArguments().getString("album_id"));
    }

    private void setUI() {
        // The view is found through the activity's hierarchy rather than getView(), so it resolves
        // to the first view with this id in the whole activity.
        mAlbumArt = (ImageView) getActivity().findViewById(R.id.album_art);
    }

    private void loadArt(String albumArt) {
        // Get album art in background; onPostExecute shows it without the main thread waiting
        new GetArtInBackground().execute(albumArt);
    }

    @Override
    public void onGenerated(Palette palette) {
        // The null check covers a host activity that does not implement OnColorExtracted, since
        // onAttach leaves the field null in that case.
        if (onColorExtracted != null)
            onColorExtracted.setExtractedColors(palette); // Pass extracted album art colors to the listener
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the cast fails, the stack trace is printed and the listener stays null, so the
        // extracted colors are simply not delivered.
        try {
            onColorExtracted = (OnColorExtracted) getActivity();
        }catch(ClassCastException e){
            e.printStackTrace();
        }
    }

    private class GetArtInBackground extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... params) {
            // The single parameter is the art URI string that loadArt passes to execute.
            String albumArtUri = params[0];

            Bitmap bm = null;
            try {
                bm = MediaStore.Images.Media.getBitmap(
                        getActivity().getContentResolver(), Uri.parse(albumArtUri));
            }  catch (IOException | NullPointerException e) {
                Log.d("AJ", "doInBackground: No image ");
            }

            if (bm == null){
                // Fall back to artwork embedded in the song file
                try {
                    String path = getArguments().getString("song_path");

                    // An unreadable file, a missing tag or a missing artwork throws inside this
                    // block, and the broad catch below leaves bm null.
                    if(path!=null && !path.isEmpty()) {
                        AudioFile audioFile = AudioFileIO.read(new File(path));
                        Tag tag = audioFile.getTag();
                        Artwork artwork = tag.getFirstArtwork();
                        byte[] artworkBinary = artwork.getBinaryData();
                        // decodeByteArray returns null for bytes it cannot decode, which also
                        // leads on to the default cover.
                        bm = BitmapFactory.decodeByteArray(artworkBinary, 0, artworkBinary.length);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                    // The view's resources, as this fragment may already be detached by now.
                    if (bm == null)
                        bm = BitmapFactory.decodeResource(mAlbumArt.getResources(), R.drawable.ic_default_cover);

            }
            return bm;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // The same bitmap is both displayed and given to Palette, so the extracted colors
            // match whatever cover is shown, including the default one.
            mAlbumArt.setImageBitmap(bitmap);
            Palette.Builder palette = new Palette.Builder(bitmap);
            palette.generate(ArtFragment.this); // Extract colors & set to controls
        }

    }


}
