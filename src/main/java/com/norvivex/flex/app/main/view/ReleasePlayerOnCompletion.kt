/*
 * Releases a MediaPlayer once playback completes; a null player is skipped.
 */
package com.norvivex.flex.app.main.view

import android.media.MediaPlayer

object ReleasePlayerOnCompletion: MediaPlayer.OnCompletionListener {
    override fun onCompletion(player: MediaPlayer?) {
        player?.release()
    }
}
