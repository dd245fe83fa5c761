/*
 * Rejection kind for ambient audio, fixing its AMBIENT_AUDIO_REJECTED type string.
 */
package com.norvivex.flex.features.uaj

class RejectAmbientAudio : RejectAmbientType("AMBIENT_AUDIO_REJECTED")
