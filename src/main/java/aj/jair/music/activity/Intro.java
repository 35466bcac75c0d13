/*
 * Opens the shared SongStore and starts the CopyToDB task on launch. When the task completes, this
 * activity finishes and opens Main. onDestroy closes the store and cancels the task if it is still
 * held.
 */
package aj.jair.music.activity;

import aj.jair.music.activity.base.ThemableActivity;
import aj.jair.music.database.SongStore;
import aj.jair.music.folder.MusicFilter;
import aj.jair.music.model.Song;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

public class Intro extends ThemableActivity
{
    private ArrayList<File> fileList;
    private SongStore mSongStore;
    private CopyToDB mCopyToDB;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mSongStore = SongStore.getInstance(getBaseContext());

        mCopyToDB = new CopyToDB();
        mCopyToDB.execute();
    }

    /**
     * Lists only the top-level entries of external storage that MusicFilter accepts. It does not
     * descend into folders.
     */
    private File[] getFiles()
    {
        File home = Environment.getExternalStorageDirectory();
        return home.listFiles(new MusicFilter());
    }

    /**
     * Walks dir depth-first, adding each subdirectory and each file whose name ends in ".mp3" (a
     * case-sensitive check) to the shared fileList. It returns that same list, not a new one.
     */
    public ArrayList<File> getfile(File dir)
    {

        File listFile[] = dir.listFiles();

        if (listFile != null && listFile.length > 0)
        {

            for (File file : listFile)
            {

                if (file.isDirectory())
                {
                    fileList.add(file);
                    getfile(file);

                } else
                {

                    if (file.getName().endsWith(".mp3"))
                    {
                        fileList.add(file);
                    }
                }

            }
        }
        return fileList;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        mSongStore.close();
        
        if (mCopyToDB != null)
        {
            // cancel(true) lets a running background step be interrupted. AsyncTask does not call
            // onPostExecute for a cancelled task, so Main is not started from a destroyed Intro.
            mCopyToDB.cancel(true);
            mCopyToDB = null;
        }
    }

    private class CopyToDB extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... params)
        {
            new Song();
            return null;
        }

        @Override
        protected void onPostExecute(String files)
        {
            super.onPostExecute(files);

            // Intro is finished before Main starts, so it is off the back stack and back from Main
            // does not return here.
            Intro.this.finish();
            Intent i = new Intent(Intro.this, Main.class);
            startActivity(i);
        }
    }
}
