package aj.jair.music;

import android.app.Application;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Silences jaudiotagger logging for the whole process.
 */
public class JairApplication extends Application {

    /**
     * The logger level is set here so it is in place before onCreate or any component runs.
     */
    public JairApplication() {
        Logger.getLogger("org.jaudiotagger").setLevel(Level.OFF);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

}
