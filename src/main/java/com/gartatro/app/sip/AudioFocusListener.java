/*
 * Forwards each audio focus change from AudioManager, unchanged, to the static
 * AudioRouter.onFocusChange.
 */
package com.gartatro.app.sip;

import android.media.AudioManager;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {

    @Override
    public final void onAudioFocusChange(int focusChange) {
        AudioRouter.onFocusChange(focusChange);
    }
}
