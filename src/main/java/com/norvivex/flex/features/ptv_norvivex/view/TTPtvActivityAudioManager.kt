/*
 * Supplies the registered NorvivexAudioManager on each call, looking it up in ServiceManagers and
 * throwing NullPointerException when none is registered.
 */
package com.norvivex.flex.features.ptv_norvivex.view

import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.audio.NorvivexAudioManager

object TTPtvActivityAudioManager: () -> NorvivexAudioManager {
    override fun invoke(): NorvivexAudioManager {
        return ServiceManagers.get(NorvivexAudioManager::class.java) ?: throw NullPointerException()
    }
}
