package com.norvivex.flex.maptool

import android.os.Looper
import com.norvivex.connectiongateway.GatewayTestBase
import com.norvivex.connectiongateway.retrofit.GsonFactory
import com.norvivex.connectiongateway.retrofit.beans.AssignGuardTourBody
import com.norvivex.connectiongateway.retrofit.beans.GuardTour
import com.norvivex.connectiongateway.retrofit.beans.GuardToursEventsLite
import com.norvivex.connectiongateway.retrofit.beans.LwpUserProperties
import com.norvivex.connectiongateway.retrofit.sse.Event
import com.norvivex.flex.maptool.view.GuardToorView
import com.norvivex.flex.utils.errors.BaseBusinessThrowable
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Guard tours of user 1 (Anna) through MaptoolManager and its GuardTourPresenter against the gateway
 * stand-in: the list, starting a tour, checking in at its points by QR (and a refused NFC scan),
 * the timer of the next point and the tour updates that arrive by SSE.
 */
@RunWith(RobolectricTestRunner::class)
class GuardTourJobTest : GatewayTestBase() {

    /** The screen's side of the presenter, as GuardTourFragment implements it. */
    class View : GuardToorView {
        val tours = CopyOnWriteArrayList<Collection<GuardTour>>()
        val updated = CopyOnWriteArrayList<GuardTour>()
        val started = CopyOnWriteArrayList<Int>()
        val times = CopyOnWriteArrayList<Long>()
        override fun addTours(tours: Collection<GuardTour>) { this.tours += tours.toList() }
        override fun updateTour(tour: GuardTour) { updated += tour }
        override fun updateTime(value: Long) { times += value }
        override fun setStarted(tour: GuardTour, message: Int) { started += message }
        override fun onError(error: BaseBusinessThrowable) {}
    }

    private fun idleUntil(condition: () -> Boolean) = waitUntil {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    private fun manager(): MaptoolManager {
        val gateway = connect()
        listen(gateway, Event.GUARD_TOUR_STARTED, Event.GUARD_TOUR_CHECKPOINT, Event.GUARD_TOUR_FINISHED,
                Event.GUARD_TOUR_STOPPED, Event.GUARD_TOUR_UPDATED)
        val properties = GsonFactory.gson.fromJson("""{"id":1,"user_id":1,"server_id":1}""", LwpUserProperties::class.java)
        return MaptoolManager(gateway, properties)
    }

    @Test
    fun tourStartedCheckedInByQrAndFinished() {
        val manager = manager()
        val presenter = manager.guardTourPresenter
        val view = View()
        val events = CopyOnWriteArrayList<GuardToursEventsLite>()
        manager.getGuardTourStateChanged().subscribe { events += it.event!! }
        // the screen opens once the list is there (the presenter polls it from the start)
        idleUntil { presenter.getGuardTours().isNotEmpty() }
        presenter.bindView(view)
        idleUntil { view.tours.isNotEmpty() }
        assertEquals(setOf("Night round", "Car park"), view.tours.last().map { it.name }.toSet())
        val night = presenter.getGuardTours().first { it.name == "Night round" }
        assertTrue(view.started.all { it == -1 })

        presenter.startGuardToor(night, AssignGuardTourBody.UserID(1, 1))
        idleUntil { GuardToursEventsLite.GUARD_TOUR_STARTED in events && 1 in view.started }
        // the gate is due within its 600 s
        idleUntil { view.times.any { it in 590L..600L } }

        // an NFC scan is refused: this tour checks in by QR
        presenter.onCodeReceived("""{"type":"guard_tour_point","subject":"gate-1"}""", MaptoolManager.NFC)
        presenter.onCodeReceived("""{"type":"guard_tour_point","subject":"gate-1"}""", MaptoolManager.QR)
        idleUntil { GuardToursEventsLite.GUARD_TOUR_CHECKPOINT in events && view.updated.isNotEmpty() }
        assertEquals(1, events.count { it == GuardToursEventsLite.GUARD_TOUR_CHECKPOINT })
        assertEquals(listOf(true, false), view.updated.last().geoPoints!!.map { it.visited })

        // the last point finishes the tour
        presenter.onCodeReceived("""{"type":"guard_tour_point","subject":"store-2"}""", MaptoolManager.QR)
        idleUntil { GuardToursEventsLite.GUARD_TOUR_FINISHED in events }
        idleUntil { view.started.last() == -1 }
        manager.stop()
    }

    @Test
    fun codesThatAreNoCheckpointsAreNotSent() {
        val manager = manager()
        val presenter = manager.guardTourPresenter
        val events = CopyOnWriteArrayList<GuardToursEventsLite>()
        manager.getGuardTourStateChanged().subscribe { events += it.event!! }
        idleUntil { presenter.getGuardTours().isNotEmpty() }
        presenter.startGuardToor(presenter.getGuardTours().first { it.name == "Night round" }, AssignGuardTourBody.UserID(1, 1))
        idleUntil { GuardToursEventsLite.GUARD_TOUR_STARTED in events }

        // another kind of code, an unreadable one, a label that is not on the tour
        presenter.onCodeReceived("""{"type":"EMC","tag":"1"}""", MaptoolManager.QR)
        presenter.onCodeReceived("not json", MaptoolManager.QR)
        presenter.onCodeReceived("""{"type":"guard_tour_point","subject":"nowhere"}""", MaptoolManager.QR)
        presenter.onCodeReceived("""{"type":"guard_tour_point","subject":"gate-1"}""", "BARCODE")
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(GuardToursEventsLite.GUARD_TOUR_CHECKPOINT !in events)
        manager.stop()
    }
}
