/*
 * Holds the app's custom C2D_MESSAGE permission name as a string constant.
 */
package aj.jair.music;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="aj.jair.music.permission.C2D_MESSAGE";
    }
}
