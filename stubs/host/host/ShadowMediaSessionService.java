// Stands in for the device's media session service behind MediaSession and MediaController:
// Robolectric's sessions have no service behind them, so what a controller sends (transport
// controls, media buttons) reaches no one. Here, as on a device, each command goes to the
// callback of the session the controller's token belongs to, posted on that callback's handler.
// Enable it with @Config(shadows = {ShadowMediaSessionService.Session.class,
// ShadowMediaSessionService.Controller.class, ShadowMediaSessionService.Controls.class}).
package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Intent;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Consumer;

public final class ShadowMediaSessionService {

    private ShadowMediaSessionService() {
    }

    /** Each session's callback and the handler it runs on, by the session's token. */
    private static final Map<MediaSession.Token, MediaSession.Callback> callbacks = new IdentityHashMap<>();
    private static final Map<MediaSession.Token, Handler> handlers = new IdentityHashMap<>();

    /** Hands a command to the callback of the token's session; false when it has none. */
    private static synchronized boolean send(MediaSession.Token token, Consumer<MediaSession.Callback> command) {
        MediaSession.Callback callback = callbacks.get(token);
        if (callback == null) {
            return false;
        }
        handlers.get(token).post(() -> command.accept(callback));
        return true;
    }

    /** A session: its callback and handler are known to the service. */
    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {

        @RealObject
        private MediaSession session;

        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            reflector(SessionReflector.class, session).setCallback(callback, handler);
            synchronized (ShadowMediaSessionService.class) {
                MediaSession.Token token = session.getSessionToken();
                if (callback == null) {
                    callbacks.remove(token);
                    handlers.remove(token);
                } else {
                    callbacks.put(token, callback);
                    handlers.put(token, handler != null ? handler : new Handler(Looper.myLooper()));
                }
            }
        }

        @Implementation
        protected void release() {
            setCallback(null, null);
            reflector(SessionReflector.class, session).release();
        }

        @Resetter
        public static void forgetSessions() {
            ShadowMediaSession.reset();
            synchronized (ShadowMediaSessionService.class) {
                callbacks.clear();
                handlers.clear();
            }
        }
    }

    @ForType(MediaSession.class)
    interface SessionReflector {
        @Direct
        void setCallback(MediaSession.Callback callback, Handler handler);

        @Direct
        void release();
    }

    /** A controller: its media buttons go to its session, as ACTION_MEDIA_BUTTON intents. */
    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {

        @RealObject
        private MediaController controller;

        @Implementation
        protected boolean dispatchMediaButtonEvent(KeyEvent keyEvent) {
            Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
            return send(controller.getSessionToken(), callback -> callback.onMediaButtonEvent(button));
        }
    }

    /** A controller's transport controls: each goes to its session's callback. */
    @Implements(MediaController.TransportControls.class)
    public static class Controls {

        @RealObject
        private MediaController.TransportControls controls;

        private MediaSession.Token token() {
            MediaController controller = ReflectionHelpers.getField(controls, "this$0");
            return controller.getSessionToken();
        }

        @Implementation
        protected void play() {
            send(token(), MediaSession.Callback::onPlay);
        }

        @Implementation
        protected void pause() {
            send(token(), MediaSession.Callback::onPause);
        }

        @Implementation
        protected void stop() {
            send(token(), MediaSession.Callback::onStop);
        }

        @Implementation
        protected void skipToNext() {
            send(token(), MediaSession.Callback::onSkipToNext);
        }

        @Implementation
        protected void skipToPrevious() {
            send(token(), MediaSession.Callback::onSkipToPrevious);
        }

        @Implementation
        protected void seekTo(long position) {
            send(token(), callback -> callback.onSeekTo(position));
        }
    }
}
