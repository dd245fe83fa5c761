package com.norvivex.flex.features.video_call_norvivex.norvivex_video

/**
 * Interface to basic video call activity
 */
interface ITTVideoActivity {
    /**
     * Callers close the call screen through this, not an Activity type.
     */
    fun finish()
}
