/*
 * Holds the path of an audio file whose embedded cover is loaded.
 */
package aj.jair.music.glide.cover;

public class AudioCover {
    final String path;

    public AudioCover(String path) {
        this.path = path;
    }
}
