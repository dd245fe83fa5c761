/*
 * Keeps a cached copy of the user's call request and shows it through an attached ICRView. The
 * cache is filled from a server event stream subscribed at construction, or from a one-off fetch
 * on bind when nothing is cached yet. An id of 0 or more means a request exists; a negative id
 * means none, shown with a placeholder priority. A long press creates or closes the request, and a
 * confirmed priority change toggles the priority between the two levels. stop() disposes every
 * subscription and stops the interactor.
 */
package com.norvivex.flex.features.call_request

import android.os.Bundle
import com.norvivex.connectiongateway.retrofit.callreq.CallRequestContent
import com.norvivex.flex.R
import com.norvivex.flex.features.my_norvivex.ShortcutsBasePM
import com.norvivex.flex.service.managers.dialog_manager.IFlexDialogManager
import com.norvivex.flex.utils.CrashSilentHandler
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import java.net.UnknownHostException

class CallRequestPresenter(
        private val callRequestInteractor: CallRequestInteractor,
        private val dialogManager: IFlexDialogManager) :
        ShortcutsBasePM<ICRView, CallRequestFeature>(CallRequestFeature::class.java) {

    private var view: ICRView? = null

    @Volatile private lateinit var callRequest: CallRequestContent
    private val updatePriorityDisposable = CompositeDisposable()
    /**
     * Subscribes when the presenter is built, so events can arrive before any view is bound; the
     * cache still updates and the view calls become no-ops.
     */
    private val callReqSseDispose = callRequestInteractor.callRequestContentEvents
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ content ->
                val id = content.id!!
                if (id >= 0) {
                    updateCallRequestCache(content)
                } else {
                    clearCallRequestCache()
                }
                // Renders the cached field, which after either branch is the event's content or
                // the id -1 placeholder.
                updateCallRequestUi(callRequest)
            }, { e -> CrashSilentHandler(e) })

    override fun stop() {
        callReqSseDispose.dispose()
        updatePriorityDisposable.dispose()
        callRequestInteractor.stop()
        super.stop()
    }

    override fun bindView(view: ICRView) {
        this.view = view

        // When the event stream has already filled the cache, no fetch is needed.
        if (this::callRequest.isInitialized) {
            updateCallRequestUi(callRequest)
        } else {
            disposer = (callRequestInteractor.getExistingCallRequest()
                    .doOnNext { content -> callRequest = content }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ content ->
                        updateCallRequestCache(content)
                        updateCallRequestUi(content)
                    }, { e -> CrashSilentHandler(e) }))
        }
    }

    override fun unBindView() {
        view = null
        super.unBindView()
    }

    fun onLongPressed() {
        if (!this::callRequest.isInitialized) return
        disposer = (callRequestInteractor.getExistingCallRequest()
                .flatMap { content ->
                    if (content.id != null && content.id == -1) {
                        val priority = callRequest.priority!!
                        callRequestInteractor.createCallRequest(priority)
                    } else {
                        // The closed request is replaced by a placeholder with id -1 and
                        // NORMAL_PRIORITY, so the UI falls back to the empty state.
                        callRequestInteractor.closeCallRequest(content.id!!)
                                .flatMap { status -> Observable.just(CallRequestContent(-1, null, null, null, null, null, CallRequestInteractor.NORMAL_PRIORITY, null, null, null)) }
                    }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { view?.showProgress(true) }
                .doFinally { view?.showProgress(false) }
                .subscribe({ content ->
                    updateCallRequestCache(content)
                    updateCallRequestUi(callRequest)
                    view?.showProgress(false)
                }, { e ->
                    view?.showProgress(false)
                    // A failed DNS lookup gets the no-internet message; every other error gets the
                    // generic one.
                    if (e is UnknownHostException) {
                        view?.notifyUser(R.string.call_request_internet_error, true)
                    } else {
                        view?.notifyUser(R.string.call_request_error, true)
                    }
                    CrashSilentHandler(e)
                }))
    }

    fun onSingleTapped() {
        if (!this::callRequest.isInitialized) return
        val bundle = Bundle()
        // The dialog receives the current priority under this key.
        bundle.putInt("ARGS_PRIORITY", callRequest.priority!!)
        dialogManager.addDialog(ChangePriorityConfirmDialog::class.java, bundle)
    }

    fun changePriority() {
        if (!this::callRequest.isInitialized) return
        val priority = callRequest.priority!!
        // NORMAL_PRIORITY becomes HIGH_PRIORITY; any other value becomes NORMAL_PRIORITY.
        val newPriority = getNextPriority(priority)
        if (callRequest.id!! >= 0) {
            // Disposes any update still in flight, so only the latest toggle can apply its result.
            updatePriorityDisposable.clear()
            updatePriorityDisposable.add(
                    callRequestInteractor.updateCallRequestPriority(callRequest.id!!, newPriority)
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnSubscribe { view?.showProgress(true) }
                            .doFinally { view?.showProgress(false) }
                            .subscribe({ response ->
                                callRequest.priority = newPriority
                                view?.setViewPriority(callRequest.priority!!)
                            }, { e ->
                                CrashSilentHandler(e)
                            }))
        } else {
            // With no request on the server, the new priority is only stored locally until
            // onLongPressed creates the request with it.
            callRequest.priority = newPriority
            view?.setViewPriority(callRequest.priority!!)
        }
    }

    @Synchronized
    private fun clearCallRequestCache() {
        callRequest = CallRequestContent(-1, null, null, null, null, null, CallRequestInteractor.NORMAL_PRIORITY, null, null, null)
    }

    @Synchronized
    private fun updateCallRequestCache(callRequest: CallRequestContent) {
        this.callRequest = callRequest
    }

    private fun updateCallRequestUi(content: CallRequestContent) {
        // A null id throws here; a negative id shows the empty state with the cached priority.
        if (content.id!! >= 0) {
            view?.showExistsCallRequest(content)
        } else {
            view?.showEmptyCallRequest(content.priority!!)
        }
    }

    private fun getNextPriority(priority: Int): Int {
        return if (priority == CallRequestInteractor.NORMAL_PRIORITY) CallRequestInteractor.HIGH_PRIORITY else CallRequestInteractor.NORMAL_PRIORITY
    }
}
