/*
 * Pairs a showDialog call taking an IndoorDialog with an Observable stream of IndoorDialog values.
 */
package com.norvivex.flex.features.indoor.use_cases.interfaces

import com.norvivex.flex.features.indoor.common_entities.IndoorDialog
import io.reactivex.Observable

interface NotifyUserDialog {

    fun showDialog(dialogMessage: IndoorDialog)

    val receiveDialog: Observable<IndoorDialog>
}
