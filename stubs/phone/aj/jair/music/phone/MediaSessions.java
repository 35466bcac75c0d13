package aj.jair.music.phone;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionControllerCallback;
import android.media.session.ISessionManager;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Process;
import android.os.SystemClock;
import android.view.KeyEvent;

import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;

/**
 * Stand-in for the phone's media session service (system_server's MediaSessionService), which
 * Robolectric lacks: it passes what a MediaController sends (commands, transport controls, media
 * buttons) to its MediaSession's callback, and what the session sets (metadata, playback state,
 * extras, events) to the controllers' callbacks and getters, a playing state's position moved on
 * with the clock. relay(context) makes the sessions that context creates from then on use it.
 * Robolectric's MediaController shadow keeps each controller's state apart from any session:
 * RealMediaController, named in robolectric.properties, puts the framework's own MediaController
 * back, which asks this relay as it asks the phone.
 */
public final class MediaSessions {

    /** Shadows nothing: MediaController runs its own code. */
    @Implements(MediaController.class)
    public static class RealMediaController {
    }

    static void relay(Context context) {
        ReflectionHelpers.setField(context.getSystemService(Context.MEDIA_SESSION_SERVICE), "mService", proxy(ISessionManager.class, (method, args) -> method.getName().equals("createSession")
                ? new Session((String) args[0], (ISessionCallback) args[1], (String) args[2]).mSession : null));
    }

    /** One session's record: its callback, what it has set, its controllers' callbacks. */
    private static final class Session {
        final ISessionCallback mCallback;
        final Map<String, Object> mState = new HashMap<>();
        final List<ISessionControllerCallback> mListeners = new CopyOnWriteArrayList<>();
        final ISessionController mController = proxy(ISessionController.class, this::control);
        final ISession mSession = proxy(ISession.class, this::update);

        Session(String packageName, ISessionCallback callback, String tag) {
            mCallback = callback;
            mState.put("getPackageName", packageName);
            mState.put("getTag", tag);
        }

        /** ISession: setX is kept for the controllers' getX and sent to their onXChanged. */
        Object update(Method method, Object[] args) {
            String name = method.getName();
            if (name.equals("getController"))
                return mController;
            if (name.startsWith("set")) {
                mState.put("get" + name.substring(3), args[0]);
                notify("on" + name.substring(3) + "Changed", args[0]);
            } else if (name.equals("sendEvent"))
                notify("onEvent", args);
            else if (name.equals("destroySession"))
                notify("onSessionDestroyed");
            return null;
        }

        /**
         * ISessionController: a command [send]X(package, args) reaches the session as
         * onX(package, pid, uid, args) (skipToQueueItem as onSkipToTrack).
         */
        Object control(Method method, Object[] args) {
            String name = method.getName();
            if (name.equals("registerCallback"))
                mListeners.add((ISessionControllerCallback) args[1]);
            else if (name.equals("unregisterCallback"))
                mListeners.removeIf(listener -> listener.asBinder() == ((ISessionControllerCallback) args[0]).asBinder());
            else if (name.equals("sendMediaButton"))
                return call(ISessionCallback.class, mCallback, "onMediaButtonFromController", args[0], Process.myPid(), Process.myUid(),
                        new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, (KeyEvent) args[1])) != null;
            else if (name.equals("getPlaybackState"))
                return playbackState();
            else if (name.startsWith("get"))
                return mState.get(name);
            else if (args != null) {
                Object[] callArgs = new Object[args.length + 2];
                callArgs[0] = args[0];
                callArgs[1] = Process.myPid();
                callArgs[2] = Process.myUid();
                System.arraycopy(args, 1, callArgs, 3, args.length - 1);
                name = name.equals("skipToQueueItem") ? "SkipToTrack" : name.replaceFirst("^send", "");
                call(ISessionCallback.class, mCallback, "on" + Character.toUpperCase(name.charAt(0)) + name.substring(1), callArgs);
            }
            return null;
        }

        /**
         * The state as the phone answers a controller: while playing, fast-forwarding or rewinding,
         * its position moved on by the time since the session set it, at its speed, kept between 0
         * and the metadata's duration.
         */
        PlaybackState playbackState() {
            PlaybackState state = (PlaybackState) mState.get("getPlaybackState");
            if (state == null || state.getLastPositionUpdateTime() <= 0 || state.getState() != PlaybackState.STATE_PLAYING
                    && state.getState() != PlaybackState.STATE_FAST_FORWARDING && state.getState() != PlaybackState.STATE_REWINDING)
                return state;
            long now = SystemClock.elapsedRealtime();
            long position = Math.max(0, state.getPosition() + (long) (state.getPlaybackSpeed() * (now - state.getLastPositionUpdateTime())));
            MediaMetadata metadata = (MediaMetadata) mState.get("getMetadata");
            if (metadata != null && metadata.containsKey(MediaMetadata.METADATA_KEY_DURATION))
                position = Math.min(position, metadata.getLong(MediaMetadata.METADATA_KEY_DURATION));
            return new PlaybackState.Builder(state).setState(state.getState(), position, state.getPlaybackSpeed(), now).build();
        }

        void notify(String name, Object... args) {
            for (ISessionControllerCallback listener : mListeners)
                call(ISessionControllerCallback.class, listener, name, args);
        }
    }

    /** Calls the method of type that has this name and number of arguments, if any; returns target then. */
    private static Object call(Class<?> type, Object target, String name, Object... args) {
        for (Method method : type.getMethods())
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                try {
                    method.invoke(target, args);
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
                return target;
            }
        return null;
    }

    /** An interface answered by answer; a value of the wrong type (or none) gives the type's default. */
    private static <T> T proxy(Class<T> type, BiFunction<Method, Object[], Object> answer) {
        Binder binder = new Binder();
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> {
            switch (method.getName()) {
                case "asBinder": return binder;
                case "equals": return self == args[0];
                case "hashCode": return System.identityHashCode(self);
                case "toString": return type.getSimpleName() + Arrays.toString(args);
            }
            Object value = answer.apply(method, args);
            Class<?> returns = method.getReturnType();
            if (returns == void.class)
                return null;
            Object empty = returns.isPrimitive() ? Array.get(Array.newInstance(returns, 1), 0) : null;
            return (empty != null ? empty.getClass() : returns).isInstance(value) ? value : empty;
        }));
    }
}
