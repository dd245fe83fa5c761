/*
 * Runs a sequence of device function tests for a sensor check, drives the screen's fragment and
 * step display from them, and sends a summary of the results. Binding the test fragment fires
 * sensorCheckTrigger. The first trigger after startCheck builds the test list from user properties
 * read through the connection gateway. The flipper index then picks which test runs, and
 * onNextClick advances it. Results go out through sensorCheckStatus, are kept in resultMap for the
 * result fragment and are summarised by onFinish. SensorCheckViewState keeps the latest status and
 * step, so a view that binds again is restored.
 */
package com.norvivex.flex.features.sensor_check.presenter

import android.app.Activity
import android.content.Context
import android.os.Build
import com.google.gson.GsonBuilder
import com.norvivex.connectiongateway.ConnectionGatewayManager
import com.norvivex.connectiongateway.retrofit.RetrofitServiceFactory
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.ptv_norvivex.TTPtvFeature
import com.norvivex.flex.features.sensor_check.view.interfaces.IBaseTestView
import com.norvivex.flex.features.sensor_check.view.interfaces.IRultTestView
import com.norvivex.flex.features.sensor_check.view.interfaces.ISensorCheckView
import com.norvivex.flex.features.video_call_norvivex.TTVideoCallFeature
import com.norvivex.flex.loneworker.mvp.presenter.LwpTestFabric
import com.norvivex.flex.loneworker.mvp.tests.EmergencyCallTest
import com.norvivex.flex.loneworker.mvp.tests.beans.IFunctionTest
import com.norvivex.flex.loneworker.mvp.tests.beans.ITestResultConstants
import com.norvivex.flex.loneworker.mvp.tests.beans.SensorCheckStep
import com.norvivex.flex.loneworker.mvp.tests.beans.TestResult
import com.norvivex.flex.utils.CrashSilentHandler
import com.norvivex.flex.utils.Presenter
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Predicate
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.util.TreeMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class TestPresenter(private val connectionGatewayManagerObservable: Observable<ConnectionGatewayManager>) : Presenter() {

    /**
     * Holds the bound views and the last values pushed to them, so bindView can replay them.
     */
    var sensorCheckViewState = SensorCheckViewState();

    inner class SensorCheckViewState {
        var activityView: ISensorCheckView? = null;
        var fragmentView: IBaseTestView? = null;
        var testResult: TestResult? = null;
        var test: IFunctionTest? = null;

        var fragmentNum = 0;
    }

    private val sensorCheckStatus = BehaviorSubject.create<TestResult>();
    private val sensorCheckStep = BehaviorSubject.create<IFunctionTest>();
    /**
     * Starts on the test fragment. Run completion switches it to FRAGMENT_RESULT.
     */
    private val sensorCheckFragmentNum = BehaviorSubject.createDefault(FRAGMENT_TEST);
    private val complete = PublishSubject.create<Int>();

    /**
     * Index of the running test in the built list. Pushing an index equal to the list size ends
     * the run.
     */
    private var flipper = BehaviorSubject.createDefault<Int>(0)

    companion object {
        const val FRAGMENT_TEST = 0;
        const val FRAGMENT_RESULT = 1;
    }

    /**
     * True while the test or result UI counts as showing. isSensorCheckInProgress reports it.
     */
    private var testUiShowing = AtomicBoolean(false);
    /**
     * Set on the first trigger so that later triggers from rebinding fragments do not start
     * another run. startCheck resets it.
     */
    var sensorCheckStarted = false;

    /**
     * Written on the test pipeline's thread and read by onNextClick and sosButtonDown.
     */
    @Volatile
    private var currentFunctionTest: IFunctionTest? = null;
    /**
     * Sorted by the step comparator, so the result view and the sent summary list steps in that
     * order.
     */
    private val resultMap: TreeMap<SensorCheckStep, TestResult> = TreeMap(SensorCheckStep.Comparator());
    private val sensorCheckTrigger = BehaviorSubject.create<Boolean>();

    fun startCheck(context: Context) {
        sensorCheckStarted = false;

        // The trigger is a BehaviorSubject, so a test view bound before startCheck still starts
        // the run when this subscribes.
        sensorCheckTrigger.subscribeOn(Schedulers.newThread())
            .filter { !sensorCheckStarted }
            .subscribe { t ->

                sensorCheckStarted = true;
                resultMap.clear();

                // clear all information
                flipper.onNext(0);
                sensorCheckFragmentNum.onNext(FRAGMENT_TEST);

                // Replays the current fragment number to the activity and caches it for bindView.
                sensorCheckFragmentNum
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { it ->
                        sensorCheckViewState.fragmentNum = it;
                        sensorCheckViewState.activityView?.setCurrentFragment(it);
                    }.setDisposer();

                // Each complete emission finishes the activity with the emitted code.
                complete
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext { it ->
                        sensorCheckViewState.activityView?.finish(it)
                    }
                    .onErrorResumeNext(ObservableSource<Int> { })
                    .subscribe()
                    .setDisposer();

                // Test running cycle

                val fabric = LwpTestFabric();
                // The activity view must already be bound, because the list builder casts it to
                // Activity. Completion of convertToFlipper is materialized and stopped by
                // takeWhile. This ends the whole chain even if the gateway observable never
                // completes, which flatMap alone would not do.
                Observable.just(fabric)
                    .switchMap {
                        return@switchMap connectionGatewayManagerObservable
                            .switchMap { lwpManager ->
                                lwpManager.connectionRepository.getUserProperties().firstOrError().toObservable()
                            }
                            .map<List<IFunctionTest>>({ lwpUserProperties ->
                                fabric.buildFunctionTests(
                                    sensorCheckViewState.activityView as Activity,
                                    lwpUserProperties
                                );
                            });
                    }
                    .flatMap { list -> convertToFlipper(list).materialize() }
                    .takeWhile { !it.isOnComplete }
                    .dematerialize<IFunctionTest>()
                    .doOnNext {
                        // Announces the new step before its test starts, so the view shows it at
                        // once.
                        sensorCheckStep.onNext(it);

                        // Replaces the previous test's status with a fresh result for this step.
                        sensorCheckStatus.onNext(TestResult(it.step, ""));

                        // Stops the previous test before replacing it. The switchMap below also
                        // drops its result stream.
                        currentFunctionTest?.stop();
                        currentFunctionTest = it;
                    }
                    .doFinally {
                        // Runs on completion, error or disposal, so the last test is always
                        // stopped and the results are always sent.
                        currentFunctionTest?.stop();
                        onFinish();
                    }
                    .switchMap { functionTest ->
                        functionTest.test()
                    }
                    .doOnNext { t -> resultMap[t.step] = t }
                    .doOnComplete { sensorCheckFragmentNum.onNext(FRAGMENT_RESULT); }
                    .subscribe({
                        // Each result a test emits, whether progress or final, goes to the status
                        // subject. The doOnNext above stores it in resultMap keyed by step.
                        sensorCheckStatus.onNext(it);
                    }, {
                        // An error ends the run and is passed to CrashSilentHandler, and doFinally
                        // still sends the results.
                        CrashSilentHandler(it);
                    }).setDisposer();

                testUiShowing.compareAndSet(false, true);

                sensorCheckStatus.observeOn(AndroidSchedulers.mainThread())
                    .doOnNext {
                        // The status is cached as well as shown, so a fragment that binds later
                        // gets it from bindView.
                        sensorCheckViewState.fragmentView?.setStatus(it);
                        sensorCheckViewState.testResult = it;
                    }
                    .onErrorResumeNext(ObservableSource<TestResult> { })
                    .subscribe()
                    .setDisposer();

                sensorCheckStep
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext {
                        // The step number shown is 1-based: a flipper value of 0 displays as 1.
                        sensorCheckViewState.fragmentView?.setCurrentStep(
                            it.step,
                            flipper.value!! + 1,
                            it.callback()
                        );
                        sensorCheckViewState.test = it;
                    }
                    .onErrorResumeNext(ObservableSource<IFunctionTest> { })
                    .subscribe()
                    .setDisposer();
            }
    }

    /**
     * Maps each flipper index to a test. For a list of 3, indexes 0, 1 and 2 emit tests, and index
     * 3 fails the predicate and completes the stream. Being a BehaviorSubject, flipper emits the
     * current index as soon as this is subscribed.
     */
    private fun convertToFlipper(list: List<IFunctionTest>): Observable<IFunctionTest> {
        return flipper
            .takeWhile(Predicate<Int> { i -> i < list.size })
            .map({ i ->
                return@map list[i];
            });
    }

    fun bindView(view: ISensorCheckView) {
        sensorCheckViewState.activityView = view;
        // Restores the fragment that was showing before the activity was recreated.
        view.setCurrentFragment(sensorCheckViewState.fragmentNum)
    }

    fun bindView(resultTestFragment: IRultTestView) {
        testUiShowing.compareAndSet(false, true);
        // Passes the live resultMap itself rather than a copy.
        resultTestFragment.setResults(resultMap);
    }

    fun bindView(view: IBaseTestView) {
        // Starts the run the first time a test view binds. Later binds pass through the filter in
        // startCheck without effect.
        sensorCheckTrigger.onNext(true);

        sensorCheckViewState.fragmentView = view;

        if (sensorCheckViewState.testResult != null) {
            view.setStatus(sensorCheckViewState.testResult!!);
        }

        if (sensorCheckViewState.test != null) {
            // Building the step display can throw, for example when flipper has no value. The
            // error is printed so that binding goes on.
            try {
                view.setCurrentStep(
                    sensorCheckViewState.test!!.step,
                    flipper.value!! + 1,
                    sensorCheckViewState.test!!.callback()
                );
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Cancel video call button clicks
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            FeatureHelper(TTPtvFeature::class.java).use { feature ->
                feature.videoCallProvider.cancelClick()
            }

            FeatureHelper(TTVideoCallFeature::class.java).use { feature ->
                feature.videoCallProvider.cancelClick()
            }
        }
    }

    /**
     * Only the fragment view is cleared. The activity view stays bound.
     */
    override fun unbindView(view: Any) {
        sensorCheckViewState.fragmentView = null;
        super.unbindView(view);
        testUiShowing.compareAndSet(true, false);
    }

    /**
     * Skips the current test. If it is still in progress, it is stopped and recorded as CANCELED.
     * Advancing flipper then starts the next test, or ends the run once past the last one.
     */
    fun onNextClick() {
        val sensorCheckStatus = sensorCheckStatus.value;

        if (sensorCheckStatus != null && sensorCheckStatus.inProgress) {
            currentFunctionTest?.stop();

            resultMap.put(sensorCheckStatus.step, TestResult(sensorCheckStatus.step, ITestResultConstants.CANCELED));
        }

        flipper.onNext(flipper.value!! + 1);
    }

    fun onFinish() {
        val gson = GsonBuilder().setDateFormat(RetrofitServiceFactory.RFC_3339_DATE_FORMAT).create()

        // Success only if every result is OK. An empty map leaves it false, and the first non-OK
        // result stops the loop.
        var finalIsSuccess = false;
        for (result in resultMap.values) {
            val (_, _, status) = result
            finalIsSuccess = if (status == ITestResultConstants.OK) true else false
            if (!finalIsSuccess) {
                break
            }
        }

        // Only results whose errorCode is not OK are serialised and sent.
        val copy = TreeMap<SensorCheckStep, TestResult>(SensorCheckStep.Comparator())
        resultMap.values.forEach {
            if (it.errorCode != ITestResultConstants.OK) {
                copy[it.step] = it
            }
        }

        val isSuccess = finalIsSuccess
        val testResults: String = gson.toJson(copy)

        // Uses the first gateway manager. On any error it waits 5 seconds and subscribes again,
        // with no retry limit.
        connectionGatewayManagerObservable
            .take(1)
            .flatMap { lwpManager ->
                return@flatMap lwpManager.connectionRepository.sensorCheckResult(isSuccess, testResults);
            }.doOnError {
                it.printStackTrace()
            }
            .retryWhen {
                return@retryWhen it.flatMap {
                    Observable.timer(5, TimeUnit.SECONDS)
                }
            }
            .subscribe();
    }

    /**
     * Finishes the activity through the complete subscription set up in startCheck.
     */
    fun onFinishClick() {
        complete.onNext(0);
        testUiShowing.compareAndSet(true, false);
    }

    /**
     * Unlike onFinishClick, this also calls the base stop, clears the current test and finishes
     * the activity directly.
     */
    fun finish() {
        complete.onNext(0);
        stop();
        currentFunctionTest = null;
        testUiShowing.compareAndSet(true, false);

        sensorCheckViewState.activityView?.finish(0)
    }

    /**
     * The SOS button only acts while an EmergencyCallTest is the current test.
     */
    fun sosButtonDown() {
        var test = currentFunctionTest
        if (test is EmergencyCallTest) {
            test.callback();
        }
    }


    fun isSensorCheckInProgress(): Boolean {
        return testUiShowing.get();
    }

    fun closeScreen() {
        sensorCheckViewState.activityView?.finish(0);
    }
}
