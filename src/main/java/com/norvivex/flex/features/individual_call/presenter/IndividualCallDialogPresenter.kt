/*
 * Opens and closes the incoming and outgoing call dialogs and passes the user's choices on to the
 * individual call manager. showCallIn or showCallOut stores the labels and asks the dialog manager
 * for a dialog. bindView then pushes those labels into the dialog and wires its streams, so the
 * labels must be stored first.
 */
package com.norvivex.flex.features.individual_call.presenter

import android.content.Context
import android.util.Log
import android.widget.Toast
import com.norvivex.flex.R
import com.norvivex.flex.common.gsm.TelephonyManagerWrapper
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.individual_call.IndividualCallFeature
import com.norvivex.flex.features.individual_call.view.IIndividualCallDialogView
import com.norvivex.flex.features.individual_call.view.IndividualCallDialogIn
import com.norvivex.flex.features.individual_call.view.IndividualCallDialogOut
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.dialog_manager.IFlexDialogManager
import com.norvivex.flex.service.model.User
import com.norvivex.flex.utils.CrashSilentHandler
import com.norvivex.flex.utils.Presenter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

class IndividualCallDialogPresenter : Presenter() {

  companion object {

    private val TAG: String = IndividualCallDialogPresenter::class.java.simpleName
  }

  private var mIndividualCallFeature: FeatureHelper<IndividualCallFeature> = FeatureHelper(
    IndividualCallFeature::class.java)
  /**
   * Queued actions for the bound view. A PublishSubject keeps nothing, so a lambda sent while no
   * view is bound never runs.
   */
  private val mView: PublishSubject<(IIndividualCallDialogView) -> Unit>
  /**
   * Labels kept from the show call until bindView. Title and prefix are only filled for outgoing
   * calls.
   */
  private var mViewUserLabel: String = ""
  private var mViewTitle: String = ""
  private var mViewUserPrefix: String = ""
  val notifySubject: PublishSubject<Int>
  val notifyGlobalSubject: PublishSubject<Int>
  private val mDialogManager: IFlexDialogManager?
  private val telephonyManagerWrapper: TelephonyManagerWrapper?

  init {
    mView = PublishSubject.create()
    notifySubject = PublishSubject.create<Int>()!!
    notifyGlobalSubject = PublishSubject.create()
    mDialogManager = ServiceManagers.get(IFlexDialogManager::class.java)
    telephonyManagerWrapper = ServiceManagers.get(TelephonyManagerWrapper::class.java)
    // Global notices appear as toasts of the given string resource, whether or not a dialog is
    // bound.
    notifyGlobalSubject.observeOn(AndroidSchedulers.mainThread())
      .subscribe { u ->
        val ctx: Context = ServiceManagers.getApplicationContext()
        Toast.makeText(ctx, ctx.getString(u), Toast.LENGTH_SHORT).show()
      }
  }

  fun bindView(view: IIndividualCallDialogView) {
    mView.compose(bindToViewLifecycle(view))
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe { u -> u.invoke(view) }
    notifySubject.compose(bindToViewLifecycle(view))
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe { i -> view.notifyUser(i) }
    // Incoming dialogs get only the caller name, with null title and prefix, so values left from
    // an earlier outgoing call are not shown.
    if (view.isCallIncoming()) {
      view.setView(mViewUserLabel, null, null)
    } else {
      view.setView(mViewUserLabel, mViewTitle, mViewUserPrefix)
    }
    // If a GSM call is already running when the dialog binds, the manager is told through
    // onGsmCall.
    if (telephonyManagerWrapper != null) {
      telephonyManagerWrapper
        .isCallActive()
        .compose(bindToViewLifecycle(view))
        .subscribeOn(Schedulers.io())
        .subscribe({ b ->
          if (b) {
            Log.d(TAG, "init onGsmCall")
            mIndividualCallFeature.use { it.manager.onGsmCall() }
          }
        }, { e -> CrashSilentHandler(e) })
    }
  }

  fun showCallIn(calledUser: User) {
    Log.d(TAG, "showCallIn")
    mIndividualCallFeature.use {
      mViewUserLabel = calledUser.getName() ?: ""
      if (mDialogManager != null) mDialogManager.addDialog(IndividualCallDialogIn::class.java)
    }
  }

  fun showCallOut(calledUser: User, isDirect: Boolean) {
    Log.d(TAG, "showCallOut")
    // Title and prefix are resolved here and reused by every later bindView of an outgoing dialog.
    mViewTitle = ServiceManagers.getRecources().getText(R.string.individual_call_ringing_title)
      .toString()
    mViewUserPrefix = ServiceManagers.getRecources()
      .getText(R.string.individual_call_ringing_userprefix).toString()
    mIndividualCallFeature.use {
      mViewUserLabel = calledUser.getName() ?: ""
      if (mDialogManager != null) mDialogManager.addDialog(IndividualCallDialogOut::class.java)
    }
  }

  fun onAcceptCall() {
    mIndividualCallFeature.use { it.manager.sendCallResponse(true) }
  }

  fun onRejectCall() {
    // The choice depends on the view, so it runs only once the queued lambda reaches the bound
    // view on the main thread.
    mView.onNext {
      val incoming: Boolean = it.isCallIncoming()
      mIndividualCallFeature.use { feature ->
        if (incoming) {
          removeCallDialogIn()
          feature.manager.sendCallResponse(false)
        } else {
          removeCallDialogOut()
          feature.manager.sendCallEnd()
        }
      }
    }
  }

  internal fun removeCallDialogIn() {
    Log.d(TAG, "removeCallDialogIn")
    if (mDialogManager != null) mDialogManager.removeDialog(IndividualCallDialogIn::class.java)
  }

  /**
   * Yields null when no dialog manager was found.
   */
  internal fun removeCallDialogOut(): Unit? =
    mDialogManager?.removeDialog(IndividualCallDialogOut::class.java)
}
