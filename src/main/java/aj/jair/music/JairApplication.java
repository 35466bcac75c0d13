package aj.jair.music;

import android.app.Application;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Silences jaudiotagger logging for the whole process.
 */
public class JairApplication extends Application {

    /**
     * Held here for the whole process: the logging manager keeps loggers only weakly, and a
     * collected one would lose its level before the library makes its own loggers under it.
     */
    private static final Logger sTaggerLogger = Logger.getLogger("org.jaudiotagger");

    /**
     * The logger level is set here so it is in place before onCreate or any component runs.
     */
    public JairApplication() {
        sTaggerLogger.setLevel(Level.OFF);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

}
