/*
 * A single shared audio focus listener that does nothing on any focus change.
 */
package com.norvivex.flex.app.main.view

import android.media.AudioManager

object EmptyAudioFocusListener: AudioManager.OnAudioFocusChangeListener {
    override fun onAudioFocusChange(focusChange: Int) {}
}
