package aj.jair.music.folder;

import java.io.File;
import java.util.Comparator;

/**
 * Orders directories before files. Within each group names compare ignoring case, so "b" and "B"
 * tie at 0.
 */
public class FoldersFirstComparator implements Comparator<File> {
    @Override
    public int compare(File file, File file2) {
        // isDirectory is asked on every call, so a path that doesn't exist counts as a file.
        if (file.isDirectory() && !file2.isDirectory()) {
            //Folders come before files
            return -1;
        } else if ((file.isDirectory() && file2.isDirectory() ||
                (!file.isDirectory() && !file2.isDirectory()))) {
            /*
             * If both the files/folder are of the same type leave it to be but sort names
             * alphabetically ignoring case
             */
            return file.getName().compareToIgnoreCase(file2.getName());
        } else if (!file.isDirectory() && file2.isDirectory()) {
            //Files come after folders
            return 1;
        }
        return 0;
    }
}
