package com.norvivex.flex.service.managers.dialog_manager.view

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment

import com.norvivex.flex.app.StateLossDialogFragment
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.dialog_manager.FlexDialogManagerImpl
import com.norvivex.flex.service.managers.dialog_manager.IFlexDialogManager
import com.norvivex.flex.service.managers.dialog_manager.presenter.IFlexDialogPresenter

/**
 * The screen FlexDialogManagerImpl starts to show its modal dialogs one at a time: it binds to
 * the manager's presenter, which hands it the top dialog of the queue, and closes when the queue
 * is empty.
 */
class FlexDialogActivity : AppCompatActivity(), IFlexDialogView {

    private var presenter: IFlexDialogPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = (ServiceManagers.get(IFlexDialogManager::class.java) as? FlexDialogManagerImpl)?.flexDialogPresenter
        // A dialog left from a recreated activity is shown again by the presenter.
        removeShown(null)
        presenter?.hideTopDialog()
        presenter?.bindView(this) ?: finish()
    }

    override fun onDestroy() {
        presenter?.unbindView(this)
        super.onDestroy()
    }

    override fun showDialog(dialogClass: Class<out Fragment>, dialogTag: String, bundle: Bundle?) {
        if (isFinishing || supportFragmentManager.isDestroyed) return
        removeShown(null)
        val dialog = supportFragmentManager.fragmentFactory.instantiate(classLoader, dialogClass.name)
        dialog.arguments = bundle
        val transaction = supportFragmentManager.beginTransaction()
        if (dialog is StateLossDialogFragment) {
            dialog.show(transaction, dialogTag, true)
        } else {
            transaction.add(dialog, dialogTag).commitNowAllowingStateLoss()
        }
    }

    override fun removeAll() {
        if (!supportFragmentManager.isDestroyed) removeShown(null)
        finish()
    }

    /**
     * Removes every dialog shown here except the one under keepTag.
     */
    private fun removeShown(keepTag: String?) {
        val transaction = supportFragmentManager.beginTransaction()
        supportFragmentManager.fragments
                .filter { it is DialogFragment && it.tag != keepTag }
                .forEach { transaction.remove(it) }
        transaction.commitNowAllowingStateLoss()
    }
}
