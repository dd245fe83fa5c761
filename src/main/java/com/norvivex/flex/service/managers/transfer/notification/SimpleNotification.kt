/*
 * Single-builder notification: its id is taken from the manager's pool at construction, show posts
 * the builder under that id, and hide cancels it and returns the id.
 */
package com.norvivex.flex.service.managers.transfer.notification

/**
 * The class [SimpleNotification].
 */
class SimpleNotification(
    private val manager: TransferNotificationManager,
    builder: NotificationBuilder)
    : BaseNotification(manager.getNewNotificationId(), builder)
{

    override fun show() {
        manager.createAndShowNotification(id, builder)
    }

    override fun hide() {
        manager.hideNotification(id)
    }
}
