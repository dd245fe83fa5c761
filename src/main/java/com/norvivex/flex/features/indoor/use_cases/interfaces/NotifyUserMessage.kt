/*
 * Pairs two showMessage overloads, one taking an IndoorMessage and one an Int text resource, with
 * an Observable of IndoorMessage.
 */
package com.norvivex.flex.features.indoor.use_cases.interfaces

import com.norvivex.flex.features.indoor.common_entities.IndoorMessage
import io.reactivex.Observable

interface NotifyUserMessage {

    fun showMessage(message: IndoorMessage)
    fun showMessage(textRes: Int)

    val receiveMessage: Observable<IndoorMessage>
}
