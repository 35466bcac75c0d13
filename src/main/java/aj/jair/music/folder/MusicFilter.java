package aj.jair.music.folder;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

/**
 * Decides what the files browser lists. Hidden or unreadable entries are always rejected, whatever
 * their type.
 */
public class MusicFilter implements FileFilter {

    /**
     * Checks if file should be displayed in files browser
     * @param file check if it is folder or audio file
     * @return true if it is an audio file or a folder leading to one, false if not
     */
    @Override
    public boolean accept(File file) {
        boolean acceptable = false;

        if(!file.isHidden() && file.canRead())
            if(file.isDirectory()) {
                //Check the directory's entries, recursing into sub folders, for an audio file
                acceptable = checkDirectory(file);
            } else if (file.isFile()){
                //If it is a file, just check its extension
                acceptable = checkFileExtension(file);
            }
        return acceptable;
    }

    /**
     * Upper-cases the extension and matches it against the enum constant names, not filesuffix, so
     * "MP3" and "mp3" both match. Names without an extension give false.
     */
    public boolean checkFileExtension(File file) {
        boolean extVal = false;
        String fileExtension = getFileExtension(file);
        if(fileExtension != null) {
            try {
                // valueOf throws IllegalArgumentException for names not in the enum; the catch
                // below leaves extVal false.
                SupportedFileFormat format = SupportedFileFormat.valueOf(fileExtension.toUpperCase());
                if (format != null) {
                    extVal = true;
                }
            } catch (IllegalArgumentException e){}
        }
        return extVal;
    }

    /**
     * True as soon as an entry is an audio file or a folder leading to one, in the order listFiles
     * gives. Sub folders recurse the same way, except an entry that is itself a link to a folder
     * (/proc/self/root leads back to "/"), and an empty folder gives false.
     */
    public boolean checkDirectory(File directory) {
        boolean dirVal = false;
        File[] files = directory.listFiles();
        //listFiles returns null for folders that can't be listed
        if (files == null) {
            return false;
        }
        for(File f : files) {
            if(f.isDirectory()) {
                dirVal = !isLink(f) && checkDirectory(f);
            } else if(f.isFile()){
                dirVal = checkFileExtension(f);
            }
            if(dirVal)
                break;
        }
        return dirVal;
    }

    /**
     * Judges the entry alone: under its folder's canonical path, so a link above it doesn't count.
     * java.nio.file's link test isn't there below API 26.
     */
    private boolean isLink(File file) {
        try {
            File entry = new File(file.getParentFile().getCanonicalFile(), file.getName());
            return !entry.getCanonicalPath().equals(entry.getAbsolutePath());
        } catch (IOException e) {
            return false;
        }
    }

    public String getFileExtension(File file) {
        return getFileExtension(file.getName());
    }

    public String getFileExtension(String fileName) {
        // "a.b.mp3" gives "mp3"; a leading dot (".mp3", pos 0) or no dot gives null.
        int pos = fileName.lastIndexOf('.');
        return (pos > 0) ? fileName.substring((pos + 1)) : null;
    }

    public String getFileName(File file) {
        return getFileName(file.getName());
    }

    public String getFileName(String fileName) {
        // "a.b.mp3" gives "a"; names of one character come back unchanged.
        return (fileName.length() > 1) ? fileName.split("\\.")[0]: fileName;
    }

    public enum SupportedFileFormat {
        M4A("m4a"),
        AAC("aac"),
        FLAC("flac"),
        MP3("mp3"),
        MID("mid"),
        OGG("ogg"),
        WAV("wav");

        private String filesuffix;

        SupportedFileFormat(String filesuffix) {
            this.filesuffix = filesuffix;
        }

        public String getFilesuffix() {
            return filesuffix;
        }
    }
}
