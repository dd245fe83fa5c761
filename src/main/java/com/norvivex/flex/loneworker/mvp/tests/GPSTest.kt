/*
 * Checks that the GPS provider works by returning an Observable of TestResult for the GPS step.
 * test() returns an immediate error result when the provider is missing, permission checks fail or
 * GPS is switched off. Otherwise it registers a location listener and an NMEA listener, both
 * feeding one shared PublishSubject, and hands back the first result either of them pushes. The
 * listeners stay registered after that first result, so stop() or unregisterReceivers() must be
 * called to detach them. stop() also completes the subject, after which this instance emits
 * nothing more.
 */
package com.norvivex.flex.loneworker.mvp.tests

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.GpsStatus
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import com.norvivex.flex.loneworker.R
import com.norvivex.flex.loneworker.mvp.tests.beans.IFunctionTest
import com.norvivex.flex.loneworker.mvp.tests.beans.ITestResultConstants
import com.norvivex.flex.loneworker.mvp.tests.beans.SensorCheckStep
import com.norvivex.flex.loneworker.mvp.tests.beans.TestResult
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class GPSTest(private val context: Context) : IFunctionTest, ITestResultConstants {

    override val step: SensorCheckStep = SensorCheckStep.GPS

    private val subject = PublishSubject.create<TestResult>()

    /**
     * Any location fix, provider re-enable or status change counts as working GPS; only a disable
     * reports an error, with the turn-on message.
     */
    private val testLocationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            subject.onNext(TestResult(step, ITestResultConstants.OK))
        }

        override fun onProviderDisabled(provider: String) {
            subject.onNext(TestResult(step, ITestResultConstants.UNKNOWN_ERROR, context.getString(R.string.test_gps_turn_on)))
        }

        override fun onProviderEnabled(provider: String) {
            subject.onNext(TestResult(step, ITestResultConstants.OK))
        }

        override fun onStatusChanged(provider: String, status: Int, extras: Bundle?) {
            subject.onNext(TestResult(step, ITestResultConstants.OK))
        }
    }

    /**
     * Any raw NMEA sentence also counts as success, so the test can pass without waiting for a
     * location fix.
     */
    private val nmeaListener = object : GpsStatus.NmeaListener {
        override fun onNmeaReceived(timestamp: Long, nmea: String) {
            subject.onNext(TestResult(step, ITestResultConstants.OK))
        }
    }

    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    override fun test(): Observable<TestResult> {
        locationManager.getProvider(LocationManager.GPS_PROVIDER)?.let {

            if ((context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    || (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    && (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS) != PackageManager.PERMISSION_GRANTED)) {
                return Observable.just(TestResult(step, ITestResultConstants.UNKNOWN_ERROR, context.getString(R.string.test_gps_permission_fault)))
            }

            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                return Observable.just(TestResult(step, ITestResultConstants.UNKNOWN_ERROR, context.getString(R.string.test_gps_turn_on)))
            }

            locationManager.addNmeaListener(nmeaListener)
            // Asks for at most one update per 1000 ms and per 1 metre of movement; with no Looper
            // argument, the calling thread must have a Looper to receive callbacks.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1f, testLocationListener)

            // take(1) ends the stream at the first result from either listener; PublishSubject
            // drops results pushed before the caller subscribes.
            return subject.take(1)

        } ?: return Observable.just(TestResult(step, ITestResultConstants.UNKNOWN_ERROR, context.getString(R.string.test_gps_permission_fault)))
    }

    /**
     * Exceptions are swallowed so this can be called whether or not test() registered the
     * listeners.
     */
    fun unregisterReceivers() {
        try {
            locationManager.removeUpdates(testLocationListener)
        } catch (e: Exception) {}

        try {
            locationManager.removeNmeaListener(nmeaListener)
        } catch (e: Exception) {}
    }

    override fun stop() {
        unregisterReceivers()
        subject.onComplete()
    }

    companion object {

        /**
         * Exposed to Java as a static field rather than through a getter.
         */
        @JvmField
        val TAG = GPSTest::class.java.simpleName
    }
}
