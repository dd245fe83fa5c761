/*
 * Common shape of a transfer notification: a pool-assigned id, a builder, and show and hide
 * operations.
 */
package com.norvivex.flex.service.managers.transfer.notification

/**
 * The class [BaseNotification].
 */
abstract class BaseNotification(
    var id: Int,
    val builder: NotificationBuilder) {

    abstract fun show()

    abstract fun hide()
}
