/*
 * Holds a sound id, with a play id that is -1 until set and pause, repeat and force flags.
 */
package com.norvivex.flex.service.managers.audio

class NorvivexSound internal constructor(var soundId: Int)
{
    var playId = -1
    var pause: Boolean = false
    var repeat: Boolean = false
    var force: Boolean = false
}
