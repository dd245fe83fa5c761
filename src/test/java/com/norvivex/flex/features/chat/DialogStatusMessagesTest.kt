package com.norvivex.flex.features.chat

import android.os.Bundle
import android.os.Looper
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.norvivex.flex.R
import com.norvivex.flex.service.model.StatusMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The status message choice of a chat: the server's status table as a list; a tap hands the status on and closes. */
@RunWith(RobolectricTestRunner::class)
class DialogStatusMessagesTest {

    private fun show(listener: DialogStatusMessages.OnStatusMessageSelectedListener?): Pair<DialogStatusMessages, ListView> {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val dialog = DialogStatusMessages()
        dialog.arguments = Bundle().apply {
            putParcelableArray(DialogStatusMessages.STATUSES, arrayOf(StatusMessage("1", "On site"), StatusMessage("2", "Break")))
        }
        listener?.let { dialog.setOnStatusMessageSelectedListener(it) }
        dialog.show(activity.supportFragmentManager, "StatusMessageDialog")
        shadowOf(Looper.getMainLooper()).idle()
        val list = dialog.requireView().findViewById<ListView>(R.id.listStatusMessages)
        list.measure(0, 0)
        list.layout(0, 0, 480, 800)
        return dialog to list
    }

    @Test
    fun aTappedStatusIsHandedOnAndTheDialogCloses() {
        var chosen: StatusMessage? = null
        val (dialog, list) = show(object : DialogStatusMessages.OnStatusMessageSelectedListener {
            override fun onStatusMessageSelected(sm: StatusMessage?) {
                chosen = sm
            }
        })
        assertEquals(2, list.adapter.count)
        val row = list.adapter.getView(1, null, list)
        assertEquals("2", row.findViewById<TextView>(R.id.tvStatusTitle).text.toString())
        assertEquals("Break", row.findViewById<TextView>(R.id.tvStatusLabel).text.toString())

        shadowOf(list).performItemClick(1)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(StatusMessage("2", "Break"), chosen)
        assertFalse(dialog.isAdded)
    }

    @Test
    fun withoutAListenerATapKeepsTheDialogOpen() {
        val (dialog, list) = show(null)
        shadowOf(list).performItemClick(0)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(dialog.isAdded)
    }
}
