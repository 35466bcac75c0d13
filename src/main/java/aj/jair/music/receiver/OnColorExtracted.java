/*
 * Callback that receives a Palette from which the extracted colors are set.
 */
package aj.jair.music.receiver;

import android.support.v7.graphics.Palette;

public interface OnColorExtracted {

    void setExtractedColors(Palette palette);

}
