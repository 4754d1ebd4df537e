package com.telbevio.bigcontacts;

import android.telecom.TelecomManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelecomManager;

/** Counts the calls the app ends and answers (Robolectric's own shadow does nothing). */
@Implements(TelecomManager.class)
public class RecordingTelecom extends ShadowTelecomManager {
    static int ended, accepted;

    @Implementation
    public boolean endCall() { ended++; return true; }

    @Implementation
    protected void acceptRingingCall() { accepted++; }
}
