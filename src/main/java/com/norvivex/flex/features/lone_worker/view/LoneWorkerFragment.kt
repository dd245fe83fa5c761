/*
 * Shows the lone-worker settings screen, a ViewFlipper that switches between a RecyclerView of
 * user properties and an error page. onResume builds a fresh LwpAdapter and passes the host
 * activity's warnings to lwpHelper. Each time lwpHelper.connected() emits, it binds the fragment
 * to the feature's presenter. onPause unbinds and then pauses the helper and the feature. The
 * LwpSettingsView callbacks updateSettings and onError pick the flipper child and fill in the list
 * or the error texts. Subscriptions are kept in compositeDisposable, which is disposed only in
 * onDestroy.
 */
package com.norvivex.flex.features.lone_worker.view

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norvivex.connectiongateway.retrofit.beans.LwpUserProperties
import com.norvivex.flex.R
import com.norvivex.flex.app.main.view.MainDrawerActivity
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.lone_worker.LoneWorkerFeature
import com.norvivex.flex.loneworker.mvp.view.LwpSettingsView
import com.norvivex.flex.service.managers.connection.rest.helpers.LwpHelper
import com.norvivex.flex.utils.errors.BaseBusinessThrowable
import com.norvivex.flex.utils.setAdd
import io.reactivex.disposables.CompositeDisposable

/**
 * Suppresses the deprecation warning raised by isAutoMeasureEnabled in onResume.
 */
@Suppress("DEPRECATION")
class LoneWorkerFragment : BaseLwpFragment(), LwpSettingsView {

    companion object {
        private val TAG: String = LoneWorkerFragment::class.java.simpleName
        /**
         * These are the ViewFlipper child indices: 0 is the settings list and 1 is the error page,
         * used as displayedChild by updateSettings and setErrorText.
         */
        private var ERROR_PAGE_NUMBER = 1
        private const val SETTINGS_PAGE_NUMBER = 0
    }

    /**
     * Assigned only in onResume, so calling updateSettings before the first onResume would throw
     * UninitializedPropertyAccessException.
     */
    lateinit var lwpAdapter: LwpAdapter
    private val lwpHelper = LwpHelper()
    private val lwpFeature = FeatureHelper(LoneWorkerFeature::class.java)

    private val compositeDisposable = CompositeDisposable()

    override fun getCurrentMenu(): Int {
        return 0
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_lwp_settings, container, false)
    }

    override fun onResume() {
        super.onResume()

        val linearLayoutManager = LinearLayoutManager(context)
        linearLayoutManager.isAutoMeasureEnabled = true

        view!!.findViewById<RecyclerView>(R.id.lwpPropertiesList).layoutManager =
            linearLayoutManager
        // A new adapter on every resume drops the previous list; it shows the adapter's default
        // container until updateSettings runs again.
        lwpAdapter = LwpAdapter()

        view!!.findViewById<RecyclerView>(R.id.lwpPropertiesList).adapter = lwpAdapter

        // The cast requires the host to be MainDrawerActivity; any other host throws
        // ClassCastException here and again in onDestroy.
        lwpHelper.disconnected((activity as MainDrawerActivity).warnings)
        compositeDisposable.setAdd(
            lwpHelper.connected().subscribe({ onState ->
                Log.d(TAG, "onResume state -> $onState")
                // Every emission from connected() binds this fragment to the presenter again; the
                // emitted state is only logged.
                lwpFeature.use { it.lwpPresenter.bindView(this) }
            }, {
                // Errors are only printed, so the screen keeps whatever page it was showing.
                it.printStackTrace()
            })
        )
    }

    override fun onPause() {
        super.onPause()

        // Unbinds from the presenter while the feature is still in use, and only then pauses the
        // helper and the feature.
        lwpFeature.use { it.lwpPresenter.unbindView(this) }

        lwpHelper.pause()
        lwpFeature.pause()
    }

    override fun onDestroy() {
        (activity as MainDrawerActivity).warnings!!.hideWarning()
        // Disposing before super.onDestroy() ends every subscription collected across all resumes.
        compositeDisposable.dispose()

        super.onDestroy()
    }

    override fun updateSettings(lwpUser: LwpUserProperties, lwpState: Int) {
        Log.d(TAG, "updateSettings() called with: userProperties = [$lwpUser]")

        // view!! throws once the view is destroyed; a missing flipper only skips the update.
        val lwpFlipper = view!!.findViewById<ViewFlipper>(R.id.lwp_settings_flipper)
        if (lwpFlipper != null) {
            lwpFlipper.displayedChild = SETTINGS_PAGE_NUMBER

            val state = lwpState
            // The raw state and the fragment's resources go into the container, whose itemList the
            // adapter renders.
            lwpAdapter.updateSettings(
                LwpUserPropertiesContainer(state, lwpUser, resources))
        }
    }

    override fun onError(error: BaseBusinessThrowable) {
        Log.d(TAG, "onError() called with: throwable = [$error]")

        // Maps the error's type string to a title and a description. Several types share the same
        // texts, for example HttpBusinessException, ServerApiChangedException and
        // ServerIdException. Any unlisted type gets the unknown-error title and no description.
        when (error.type) {
            "ServerNameSyntaxException" -> setErrorText(R.string.lwp_settings_error_server_name,
                    R.string.lwp_settings_error_description_admin)
            "HttpBusinessException" -> setErrorText(R.string.lwp_settings_error_lwp_not_available,
                    R.string.lwp_settings_error_description_admin)
            "LoneWorkerNotFoundException" -> setErrorText(R.string.lwp_settings_error_lwp_not_found,
                    R.string.lwp_settings_error_description_lwp_not_found)
            "SSLException" -> setErrorText(R.string.lwp_settings_error_connection_lost,
                    R.string.lwp_settings_error_description_connection)
            "ServerApiChangedException" -> setErrorText(R.string.lwp_settings_error_lwp_not_available,
                    R.string.lwp_settings_error_description_admin)
            "ConnectionLostException" -> setErrorText(R.string.lwp_settings_error_connection_lost,
                    R.string.lwp_settings_error_description_connection)
            "ServerIdException" -> setErrorText(R.string.lwp_settings_error_lwp_not_available,
                    R.string.lwp_settings_error_description_admin)
            else -> setErrorText(R.string.lwp_settings_error_unknown, null)
        }
    }

    /**
     * Unlike updateSettings, this does not null-check the flipper, so a layout without it throws
     * NullPointerException.
     */
    fun setErrorText(title: Int, descriptionId: Int?) {
        val lwpFlipper = view!!.findViewById<ViewFlipper>(R.id.lwp_settings_flipper)
        lwpFlipper.displayedChild = ERROR_PAGE_NUMBER

        val lwpSettingsErrorTitle = view!!.findViewById<TextView>(R.id.lwp_settings_error_title)
        lwpSettingsErrorTitle.setText(title)

        // A null description clears the text so that the previous error's description does not
        // stay on the reused error page.
        if (descriptionId != null) {
            val lwpSettingsErrorText = view!!.findViewById<TextView>(R.id.lwp_settings_error_text)
            lwpSettingsErrorText.setText(descriptionId)
        } else {
            val lwpSettingsErrorTextEmpty = view!!.findViewById<TextView>(R.id.lwp_settings_error_text)
            lwpSettingsErrorTextEmpty.setText("")
        }
    }
}
