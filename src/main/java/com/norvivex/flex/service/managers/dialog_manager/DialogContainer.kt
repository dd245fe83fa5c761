/*
 * Describes one queued dialog fragment with optional arguments and a shown flag, and two
 * containers are equal when their tags match.
 */
package com.norvivex.flex.service.managers.dialog_manager

import android.os.Bundle

import androidx.fragment.app.Fragment

data class DialogContainer(
        val dialogTag: String,
        val dialogFragmentClass: Class<out Fragment>,
        val bundle: Bundle? = null,
        var isShown:Boolean = false){

    override fun hashCode(): Int {
        return this.dialogTag.hashCode()
    }

    /**
     * Ignores class, bundle and isShown, so a freshly built container finds the stored one by tag.
     */
    override fun equals(other: Any?): Boolean {
        return (other as? DialogContainer)?.let { container->
            this.dialogTag==container.dialogTag
        } ?: false
    }

}
