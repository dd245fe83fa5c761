/*
 * Observer told when audio streams change, with each stream's value and started state.
 */
package com.norvivex.flex.service.managers.audio

import com.norvivex.flex.service.managers.IServiceManagerObserver

interface IAudioObserver : IServiceManagerObserver
{
    fun onAudioChanged(inStream: Int, isInStarted: Boolean, outStream: Int, isOutStarted: Boolean)
}
