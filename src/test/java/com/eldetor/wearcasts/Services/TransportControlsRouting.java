package com.eldetor.wearcasts.Services;

import android.media.session.MediaController;
import android.os.Bundle;
import android.support.v4.media.session.MediaSessionCompat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test shadow: under Robolectric a MediaControllerCompat's transport controls do not reach an in-process session, so
 * this one hands them to the session callback a test names (MediaPlayerService.sessionCallback), on the caller's thread.
 */
@Implements(MediaController.TransportControls.class)
public class TransportControlsRouting {
    static MediaSessionCompat.Callback session;

    @Implementation
    protected void sendCustomAction(String action, Bundle args) {
        session.onCustomAction(action, args);
    }

    @Implementation
    protected void stop() {
        session.onStop();
    }
}
