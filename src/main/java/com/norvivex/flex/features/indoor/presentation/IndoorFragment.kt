/*
 * Hosts the indoor screen and routes three IndoorFeature streams into UI: dialog requests, view
 * switches and user messages, each observed on the main thread with errors passed to
 * CrashSilentHandler. A view switch places a plain or deep child fragment in the content holder,
 * chosen by a setting read when the view is created. Messages become indefinite snackbars tracked
 * in currentSnack, which lets a later view switch dismiss and re-show the same snackbar. All
 * subscriptions and timers share one CompositeDisposable that is disposed in onDestroy, and child
 * fragments are removed by tag on detach.
 */
package com.norvivex.flex.features.indoor.presentation

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.StringRes
import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.norvivex.flex.R
import com.norvivex.flex.Settings
import com.norvivex.flex.app.main.view.BaseFragment
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.IFragment
import com.norvivex.flex.features.indoor.IndoorFeature
import com.norvivex.flex.features.indoor.common_entities.IndoorDialog
import com.norvivex.flex.features.indoor.common_entities.IndoorMessage
import com.norvivex.flex.features.indoor.presentation.interfaces.ChangeViewCase.ViewType
import com.norvivex.flex.features.indoor.presentation.view_navigation.UserDeepFragment
import com.norvivex.flex.features.indoor.presentation.view_navigation.UserFragment
import com.norvivex.flex.features.indoor.presentation.view_training.TrainDeepFragment
import com.norvivex.flex.features.indoor.presentation.view_training.TrainFragment
import com.norvivex.flex.utils.CrashSilentHandler

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import java.util.concurrent.TimeUnit

class IndoorFragment : BaseFragment(), IFragment {

    /**
     * Read from Settings in onCreateView; stays false if the fragment has no context at that
     * moment.
     */
    private var isUseDeepMap: Boolean = false
    /**
     * Set when a snackbar is shown and cleared by its onDismissed callback, so it is non-null only
     * while a message is on screen.
     */
    private var currentSnack: Snackbar? = null

    private val indoorFeature: FeatureHelper<IndoorFeature> = FeatureHelper(IndoorFeature::class.java)
    /**
     * Once disposed in onDestroy, any disposable added to it afterwards is disposed immediately,
     * so a pending re-show timer cannot fire after destruction.
     */
    private val disposables = CompositeDisposable()

    override fun getArgs(): Bundle {
        return Bundle()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        context?.let { isUseDeepMap = Settings(it).isUseIndoorDeepMap() }
        indoorFeature.use { feature ->
            disposables.add(feature.notifyUserCase.receiveDialog
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(::showDialog) { CrashSilentHandler(it) })

            disposables.add(feature.changeViewCase.getReceiveFragment()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(::showFragment) { CrashSilentHandler(it) })

            disposables.add(feature.notifyUserCase.receiveMessage
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(::showNotification) { CrashSilentHandler(it) })
        }
        return inflater.inflate(R.layout.fragment_indoor_base, container, false)
    }
    override fun isSidePttMode(): Boolean = true
    override fun fullScreen(): Boolean = false

    override fun getClazz(): String {
        return "IndoorFragment"
    }

    private fun notifyGpsChange() {
    }

    override fun onDestroy() {
        super.onDestroy()
        disposables.dispose()
    }

    private fun showFragment(fragmentType: ViewType) {
        fragmentManager?.let {
            // Tags are the enum names, so asking for a view type that is already attached does
            // nothing, and the snackbar is not touched either.
            val existedFragment = it.findFragmentByTag(fragmentType.name)
            if (existedFragment == null) {
                val fragment = when(fragmentType) {
                    // The deep or plain variant is fixed by isUseDeepMap at the time of the
                    // switch, e.g. INDOOR_TRAIN_FRAGMENT with the setting on gives
                    // TrainDeepFragment.
                    ViewType.INDOOR_USER_FRAGMENT ->  if (isUseDeepMap) UserDeepFragment() else UserFragment()
                    ViewType.INDOOR_TRAIN_FRAGMENT -> if (isUseDeepMap) TrainDeepFragment() else TrainFragment()
                }
                // commitAllowingStateLoss lets the swap go through even after state is saved, at
                // the cost of the swap being lost if the activity is later restored.
                it.beginTransaction()
                        .replace(com.norvivex.flex.airsys.R.id.indoor_content_holder, fragment, fragmentType.name)
                        .commitAllowingStateLoss()

                // dismissing clears currentSnack, so the snack is shown again and restored after a short delay
                currentSnack?.let { siblingSnack ->
                    siblingSnack.dismiss()
                    // After a 250 ms timer on the main thread, the same Snackbar instance is shown
                    // again; the timer lives in disposables so onDestroy cancels it.
                    disposables.add(
                            Observable.just(0)
                                    .delay(250, TimeUnit.MILLISECONDS)
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe {
                                        siblingSnack?.show()
                                        // The callback already nulled the field during dismiss, so
                                        // it is restored here to keep tracking the re-shown
                                        // snackbar.
                                        currentSnack = siblingSnack
                                    }
                    )
                }
            }
        }
    }

    private fun removeFragment(fragmentType: ViewType) {
        fragmentManager?.let {
            val existedFragment = it.findFragmentByTag(fragmentType.name)
            if (existedFragment != null) it.beginTransaction().remove(existedFragment).commitAllowingStateLoss()
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Every ViewType tag is checked, so whichever child is attached is removed when the
        // fragment leaves its activity.
        ViewType.values().forEach { removeFragment(it) }
    }

    private fun showNotification(message: IndoorMessage?) {
        // A null message or a resource id of zero or below is ignored and no snackbar appears.
        if (message != null && message.messageRes > 0) {
            // The custom label is used only when it has an id and an action; e.g. btnLabelRes > 0
            // with a null btnAction falls back to the dismiss label.
            view!!.findViewById<CoordinatorLayout>(R.id.indoor_content_holder)?.let { coordinatorLayout ->
                @StringRes val btnLabel: Int =
                        if (message.btnLabelRes > 0 && message.btnAction != null) message.btnLabelRes
                        else R.string.indoor_label_dismiss

                val snack = Snackbar.make(coordinatorLayout, message.messageRes, Snackbar.LENGTH_INDEFINITE)

                // Fires for every kind of dismissal, whether action tap, swipe or a programmatic
                // dismiss in showFragment.
                snack.addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
                    override fun onDismissed(snackbar: Snackbar?, event: Int) {
                        currentSnack = null
                        super.onDismissed(snackbar, event)
                    }
                })

                // The action dismisses first, then runs btnAction; with no btnAction the button
                // only closes the snackbar.
                currentSnack = snack.setAction(btnLabel) {
                    snack.dismiss()
                    message.btnAction?.invoke()
                }
                currentSnack?.show()
            }
        }
    }

    /**
     * The positive button runs btnAction, while back/outside cancel and the optional Cancel button
     * both run doOnCancel; Cancel is added only when doOnCancel exists.
     */
    private fun showDialog(dialogData: IndoorDialog) {
        context?.let {
            val descr = extractStringWithArgs(dialogData.descr)
            AlertDialog.Builder(it)
                    .setTitle(dialogData.titleRes)
                    .setMessage(descr)
                    .setPositiveButton(dialogData.btnLabelRes) { _, _ -> dialogData.btnAction?.invoke() }
                    .setOnCancelListener { dialogData.doOnCancel?.invoke() }
                    .apply {
                        if (dialogData.doOnCancel != null) setNegativeButton(android.R.string.cancel) { _, _ -> dialogData.doOnCancel?.invoke() }
                    }
                    .show()
        }
    }

    /**
     * Only the first argument is passed to the format string, and null when args is empty; a
     * failed lookup is reported to CrashSilentHandler and the dialog still opens.
     */
    private fun extractStringWithArgs(formattedStr: IndoorDialog.FormattedString): String = try {
        resources.getString(formattedStr.stringRes, formattedStr.args.firstOrNull())
    } catch (ex: Exception) {
        CrashSilentHandler(ex)
        ""
    }
}
