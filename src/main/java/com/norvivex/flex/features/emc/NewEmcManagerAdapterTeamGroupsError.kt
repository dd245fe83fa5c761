/*
 * Error consumer that hands each throwable it receives to a new CrashSilentHandler.
 */
package com.norvivex.flex.features.emc

import com.norvivex.flex.utils.CrashSilentHandler

import io.reactivex.functions.Consumer

internal object NewEmcManagerAdapterTeamGroupsError : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        CrashSilentHandler(throwable)
    }
}
