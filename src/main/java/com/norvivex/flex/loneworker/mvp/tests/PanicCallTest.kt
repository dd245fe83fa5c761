/*
 * Tests the panic-call path by sending an SMS to the user's panic number and reporting whether it
 * is delivered within ten seconds. process() registers a broadcast receiver for the sent and
 * delivered actions and builds one-shot PendingIntents for them. It then sends the message and
 * waits on a shared PublishSubject that the receiver feeds. An empty or malformed number yields
 * WRONG_PHONE_NUMBER without sending; stop() unregisters the receiver and completes the subject.
 */
package com.norvivex.flex.loneworker.mvp.tests

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.telephony.PhoneNumberUtils
import android.telephony.SmsManager
import android.text.TextUtils
import com.norvivex.connectiongateway.retrofit.beans.LwpUserProperties
import com.norvivex.flex.loneworker.R
import com.norvivex.flex.loneworker.mvp.tests.beans.IFunctionTest
import com.norvivex.flex.loneworker.mvp.tests.beans.ITestResultConstants
import com.norvivex.flex.loneworker.mvp.tests.beans.SensorCheckStep
import com.norvivex.flex.loneworker.mvp.tests.beans.TestResult
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

class PanicCallTest(private val lwpUserProperties: LwpUserProperties, private val context: Context) : IFunctionTest, ITestResultConstants {

    override val step: SensorCheckStep
        get() = SensorCheckStep.PANIC_CALL

    private val subject = PublishSubject.create<TestResult>()

    /**
     * Maps the broadcast's resultCode to a TestResult. Success counts only on the delivered
     * broadcast, while each SmsManager error code is passed through as the result code, whichever
     * action carried it.
     */
    var confirmSentAndDeliveredReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (resultCode) {
                Activity.RESULT_OK -> if (DELIVERED == intent.action) {
                    subject.onNext(TestResult(step, ITestResultConstants.OK))
                }
                SmsManager.RESULT_ERROR_GENERIC_FAILURE -> subject.onNext(TestResult(step, SmsManager.RESULT_ERROR_GENERIC_FAILURE))
                SmsManager.RESULT_ERROR_NO_SERVICE -> subject.onNext(TestResult(step, SmsManager.RESULT_ERROR_NO_SERVICE))
                SmsManager.RESULT_ERROR_NULL_PDU -> subject.onNext(TestResult(step, SmsManager.RESULT_ERROR_NULL_PDU))
                SmsManager.RESULT_ERROR_RADIO_OFF -> subject.onNext(TestResult(step, SmsManager.RESULT_ERROR_RADIO_OFF))
                else -> subject.onNext(TestResult(step, ITestResultConstants.UNKNOWN_ERROR))
            }
        }
    }

    /**
     * A null panic number becomes an empty string, which fails the check in process() and gives
     * WRONG_PHONE_NUMBER.
     */
    override fun test(): Observable<TestResult> = process(lwpUserProperties.panicPhoneNumber ?: "")

    fun process(phone: String): Observable<TestResult> {
        try {
            val sendIntentFilter = IntentFilter(SENT).apply {
                addAction(DELIVERED)
            }
            // Registered before any subscription so no sent or delivered broadcast is missed; it
            // stays registered until unregisterReceiver() runs.
            this.context.registerReceiver(confirmSentAndDeliveredReceiver, sendIntentFilter)

            // fromCallable defers PendingIntent creation and the send until subscription.
            // Exceptions thrown at that point reach the subscriber as onError, not the catch
            // below.
            return Observable.fromCallable {
                // Both PendingIntents use request code 13, but their Intents differ in action, so
                // the system keeps two distinct PendingIntents.
                val sentPI = PendingIntent.getBroadcast(context, REQUEST_CODE, Intent(SENT), PendingIntent.FLAG_ONE_SHOT)
                val deliveredPI = PendingIntent.getBroadcast(context, REQUEST_CODE, Intent(DELIVERED), PendingIntent.FLAG_ONE_SHOT)
                Pair(sentPI, deliveredPI)
            }.flatMap { pair ->

                if (!TextUtils.isEmpty(phone) && PhoneNumberUtils.isGlobalPhoneNumber(phone)) {

                    with(SmsManager.getDefault()) {
                        sendTextMessage(phone, null, context.getString(R.string.sensor_check_sms_test_message), pair.first, pair.second)
                    }

                    // The first result from the receiver wins; if none arrives within 10000 ms,
                    // the stream switches to a single TIME_EXPIRED_ERROR result carrying the
                    // overdue message.
                    subject.take(1).timeout(TIMEOUT, TimeUnit.MILLISECONDS, Observable.just(TestResult(step, ITestResultConstants.TIME_EXPIRED_ERROR, context.getString(R.string.test_paniccall_overdue))))

                } else {
                    Observable.just(TestResult(step, ITestResultConstants.WRONG_PHONE_NUMBER))
                }
            }

        } catch (e: Exception) {

            e.printStackTrace()

            return Observable.just(TestResult(step, ITestResultConstants.UNKNOWN_ERROR))
        }
    }

    override fun stop() {
        unregisterReceiver()
        subject.onComplete()
    }

    /**
     * Exceptions, such as unregistering a receiver that was never registered, are swallowed so
     * stop() can always run.
     */
    fun unregisterReceiver() {
        try {
            context.unregisterReceiver(confirmSentAndDeliveredReceiver)
        } catch (e: Exception) {}
    }

    companion object {

        private const val REQUEST_CODE = 13
        private const val SENT = "SMS_SENT"
        private const val DELIVERED = "SMS_DELIVERED"

        private const val TIMEOUT: Long = 10000
    }
}
