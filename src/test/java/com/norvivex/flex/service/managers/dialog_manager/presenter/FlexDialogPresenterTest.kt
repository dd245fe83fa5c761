package com.norvivex.flex.service.managers.dialog_manager.presenter

import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.norvivex.flex.service.managers.dialog_manager.view.IFlexDialogView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class FlexDialogPresenterTest {

    class FirstDialog : DialogFragment()
    class SecondDialog : DialogFragment()

    private class RecordingView : IFlexDialogView {
        val shown = mutableListOf<String>()
        var removedAll = 0

        override fun showDialog(dialogClass: Class<out Fragment>, dialogTag: String, bundle: Bundle?) {
            shown.add(dialogTag)
        }

        override fun removeAll() {
            removedAll++
        }
    }

    @Test
    fun showsTheTopDialogAndTheCoveredOneAgainWhenTheTopGoes() {
        val presenter = FlexDialogPresenter()
        val view = RecordingView()
        presenter.bindView(view)

        assertTrue(presenter.addDialog(FirstDialog::class.java, "first", null))
        ShadowLooper.idleMainLooper()
        assertTrue(presenter.addDialog(SecondDialog::class.java, "second", null))
        // one entry per tag: a second request for a queued dialog is refused
        assertFalse(presenter.addDialog(FirstDialog::class.java, "first", null))
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("first", "second"), view.shown)

        presenter.removeDialog(SecondDialog::class.java, "second")
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("first", "second", "first"), view.shown)
        assertTrue(presenter.isDialogShowing(FirstDialog::class.java, "first"))

        presenter.removeDialog(FirstDialog::class.java, "first")
        ShadowLooper.idleMainLooper()
        assertFalse(presenter.getHasDialogs())
        assertEquals(1, view.removedAll)

        // an unbound view gets nothing more
        presenter.unbindView(view)
        presenter.addDialog(FirstDialog::class.java, "first", null)
        ShadowLooper.idleMainLooper()
        assertEquals(3, view.shown.size)
    }
}
