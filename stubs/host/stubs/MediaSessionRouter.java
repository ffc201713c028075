/*
 * Host part (shadows for tests): under Robolectric a MediaController's transport controls and media-button events
 * never reach a MediaSession of the same process (its fake ISessionController drops them). These shadows route them
 * to the in-process session whose token the controller holds, through the session's own dispatch methods, so the
 * session's callback runs on its handler as it would on a device. Use with
 * @Config(shadows = {MediaSessionRouter.SessionShadow.class, MediaSessionRouter.TransportShadow.class,
 * MediaSessionRouter.ControllerShadow.class}). A controller also reads the metadata its session last published, and the
 * extras a session sets reach its controllers (onExtrasChanged).
 */
package stubs;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Bundle;
import android.os.Process;
import android.view.KeyEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MediaSessionRouter {
    private MediaSessionRouter() {}

    private static final List<MediaSession> SESSIONS = new CopyOnWriteArrayList<>();

    @ForType(MediaSession.class)
    interface SessionReflector {
        @Direct
        void setMetadata(MediaMetadata metadata);
    }

    /** Keeps the sessions made in this process, and the metadata each one last published. */
    @Implements(MediaSession.class)
    public static class SessionShadow extends ShadowMediaSession {
        @RealObject private MediaSession session;
        private MediaMetadata metadata;

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            this.metadata = metadata;
            reflector(SessionReflector.class, session).setMetadata(metadata);
        }

        @Implementation
        @Override
        protected void __constructor__(Context context, String tag) {
            super.__constructor__(context, tag);
            SESSIONS.add(session);
        }

        @Implementation(minSdk = 29)
        protected void __constructor__(Context context, String tag, Bundle sessionInfo) {
            Shadow.invokeConstructor(MediaSession.class, session, ClassParameter.from(Context.class, context),
                    ClassParameter.from(String.class, tag), ClassParameter.from(Bundle.class, sessionInfo));
            SESSIONS.add(session);
        }

        /**
         * Unlike Android's MediaSession.setExtras, which passes the extras to controllers through
         * the system service, this shadow never runs the real method. It only updates controllers
         * made in this process that hold this session's token. It calls each of their callbacks'
         * onExtrasChanged at once, on the calling thread, rather than on the handler the callback
         * was registered with.
         */
        @Implementation
        protected void setExtras(Bundle extras) {
            for (ControllerShadow controller : ControllerShadow.CONTROLLERS) {
                if (!session.getSessionToken().equals(controller.token)) continue;
                controller.setExtras(extras);
                for (MediaController.Callback callback : controller.getCallbacks()) callback.onExtrasChanged(extras);
            }
        }
    }

    /** A controller's media-button events go to its session, and it reads the session's metadata. */
    @Implements(MediaController.class)
    public static class ControllerShadow extends ShadowMediaController {
        private static final List<ControllerShadow> CONTROLLERS = new CopyOnWriteArrayList<>();
        @RealObject private MediaController controller;
        private MediaSession.Token token;

        @Implementation
        @Override
        protected void __constructor__(Context context, MediaSession.Token token) {
            super.__constructor__(context, token);
            this.token = token;
            CONTROLLERS.add(this);
        }

        @Implementation
        @Override
        protected MediaMetadata getMetadata() {
            for (MediaSession session : SESSIONS) {
                if (Objects.equals(session.getSessionToken(), controller.getSessionToken())) {
                    return ((SessionShadow) Shadow.extract(session)).metadata;
                }
            }
            return super.getMetadata();
        }

        @Implementation
        protected boolean dispatchMediaButtonEvent(KeyEvent keyEvent) {
            return dispatch(controller, "dispatchMediaButton", new Class<?>[]{Intent.class},
                    new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, keyEvent));
        }
    }

    /** A controller's transport controls go to its session. */
    @Implements(MediaController.TransportControls.class)
    public static class TransportShadow {
        @RealObject private MediaController.TransportControls controls;

        private void send(String method, Class<?>[] types, Object... args) {
            try {
                Field outer = MediaController.TransportControls.class.getDeclaredField("this$0");
                outer.setAccessible(true);
                dispatch((MediaController) outer.get(controls), method, types, args);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        @Implementation protected void play() { send("dispatchPlay", new Class<?>[0]); }
        @Implementation protected void pause() { send("dispatchPause", new Class<?>[0]); }
        @Implementation protected void stop() { send("dispatchStop", new Class<?>[0]); }
        @Implementation protected void skipToNext() { send("dispatchNext", new Class<?>[0]); }
        @Implementation protected void skipToPrevious() { send("dispatchPrevious", new Class<?>[0]); }
        @Implementation protected void fastForward() { send("dispatchFastForward", new Class<?>[0]); }
        @Implementation protected void rewind() { send("dispatchRewind", new Class<?>[0]); }
        @Implementation protected void seekTo(long pos) { send("dispatchSeekTo", new Class<?>[]{long.class}, pos); }
        @Implementation protected void setPlaybackSpeed(float speed) { send("dispatchSetPlaybackSpeed", new Class<?>[]{float.class}, speed); }
        @Implementation protected void playFromMediaId(String id, Bundle extras) {
            send("dispatchPlayFromMediaId", new Class<?>[]{String.class, Bundle.class}, id, extras);
        }
        @Implementation protected void playFromSearch(String query, Bundle extras) {
            send("dispatchPlayFromSearch", new Class<?>[]{String.class, Bundle.class}, query, extras);
        }
        @Implementation protected void sendCustomAction(String action, Bundle args) {
            send("dispatchCustomAction", new Class<?>[]{String.class, Bundle.class}, action, args);
        }
    }

    /** Calls the session's dispatch method (the one its binder stub calls) for the controller's token. */
    static boolean dispatch(MediaController controller, String method, Class<?>[] types, Object... args) {
        for (MediaSession session : SESSIONS) {
            if (!Objects.equals(session.getSessionToken(), controller.getSessionToken())) continue;
            try {
                Class<?>[] all = new Class<?>[types.length + 1];
                all[0] = MediaSessionManager.RemoteUserInfo.class;
                System.arraycopy(types, 0, all, 1, types.length);
                Object[] values = new Object[args.length + 1];
                values[0] = new MediaSessionManager.RemoteUserInfo(controller.getPackageName() != null ? controller.getPackageName() : "android",
                        Process.myPid(), Process.myUid());
                System.arraycopy(args, 0, values, 1, args.length);
                Method dispatch = MediaSession.class.getDeclaredMethod(method, all);
                dispatch.setAccessible(true);
                dispatch.invoke(session, values);
                return true;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return false;
    }
}
