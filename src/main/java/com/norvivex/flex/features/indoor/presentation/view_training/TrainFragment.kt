/*
 * Runs the indoor training screen, which is a map plus a drop-down panel, and hands every user
 * action to the train presenter reached through featureHelper. Menu items and map taps become
 * presenter calls. The presenter drives the screen back through the overridden
 * IIndoorTrainFragment methods, which update counters, progress, buttons, hint text, dialogs and
 * toasts. The presenter is bound in onResume and unbound in onPause. Each view update looks up its
 * view by id at call time and does nothing once the fragment has no view.
 */
package com.norvivex.flex.features.indoor.presentation.view_training

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.PointF
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.LinearLayoutCompat

import com.norvivex.flex.R
import com.norvivex.flex.features.IFragment
import com.norvivex.flex.features.indoor.common_entities.IndoorInputDialog
import com.norvivex.flex.features.indoor.presentation.RequestGPSDialog
import com.norvivex.flex.features.indoor.presentation.interfaces.IIndoorTrainFragment
import com.norvivex.flex.features.indoor.presentation.ui_blocks.IndoorFragment
import com.norvivex.flex.features.indoor.presentation.ui_blocks.MapView
import com.norvivex.flex.utils.Utils

class TrainFragment : IndoorFragment<TrainDroplist>(), IIndoorTrainFragment, IFragment {

    /**
     * A new empty Bundle is returned, so this fragment passes no arguments.
     */
    override fun getArgs(): Bundle = Bundle()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are never invoked for
        // this fragment.
        setHasOptionsMenu(true)

        return inflater.inflate(R.layout.fragment_indoor_train, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each point placed on the map is forwarded to the presenter as raw x and y values. If the
        // layout has no trainMap, no listener is attached.
        getMapViewInstance()?.addTapListener(MapTapListener())
    }

    /*
        MENU
     */

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.feature_indoor_train, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The base class gets the item first. Whenever it returns false, none of the actions below
        // run and false is reported.
        if (!super.onOptionsItemSelected(item)) return false

        // Each known id makes exactly one presenter call and reports the item as handled. An
        // unknown id returns false.
        when (item.itemId) {
            R.id.action_indtr_export -> featureHelper.use { it.trainPresenter.onExportData() }
            R.id.action_indtr_clear_cache -> featureHelper.use { it.trainPresenter.onClearSentDataCache() }
            R.id.action_indtr_discard_not_sent -> featureHelper.use { it.trainPresenter.onDiscardNotSentForSelected() }
            R.id.action_indtr_gridstep -> featureHelper.use { it.trainPresenter.onChangeGridstepClick() }
            R.id.action_indtr_loc -> featureHelper.use { it.trainPresenter.onUserFragmentRequested() }
            else -> return false
        }
        return true
    }

    /*
        LIFECYCLE
     */

    override fun onResume() {
        super.onResume()

        // The !! throws if the layout lacks indoorTrainDroplist. This binding is paired with the
        // unbind in onPause, so the presenter holds this view only while the fragment is resumed.
        featureHelper.use { it.trainPresenter.bindView(this@TrainFragment, getDropListInstance()!!) }
    }

    override fun onPause() {
        super.onPause()

        // The view is detached first, and only then is collection stopped. Both calls run on every
        // pause.
        featureHelper.use { it.trainPresenter.unbindView(this@TrainFragment) }
        featureHelper.use { it.trainPresenter.stopCollectAndWait() }
    }

    /*
        MAP
     */

    override fun onMapLoadingFailed() {
        featureHelper.use { it.trainPresenter.onMapLoadingFail() }
    }

    /*
        MapViewListeners
     */
    inner class MapTapListener : MapView.Listener {

        override fun onMapPointPlaced(point: PointF) {
            featureHelper.use { it.trainPresenter.onMapTap(point.x, point.y) }
        }
    }

    /**
     * Returns null before onCreateView and after the view is destroyed, so callers must handle
     * null.
     */
    override fun getMapViewInstance(): MapView? = view?.findViewById(R.id.trainMap)

    override fun getDropListInstance(): TrainDroplist? = view?.findViewById(R.id.indoorTrainDroplist)

    override fun isSidePttMode() = true

    override fun fullScreen() = false

    override fun getClazz() = "TrainFragment"

    override fun setPointsCounter(visible: Boolean, count: Int) {
        // The view is made GONE when not visible, but its text is still updated.
        view?.findViewById<TextView?>(R.id.indoorTrainPointsCounter)?.visibility = if (visible) View.VISIBLE else View.GONE

        // A count of 0 shows the preparing text. A count of 12 is formatted into the
        // collected-points string as 12.
        view?.findViewById<TextView?>(R.id.indoorTrainPointsCounter)?.text =
            if (count == 0) resources.getString(R.string.preparing_collect_data)
            else resources.getString(R.string.collected_train_points, count)
    }

    override fun setSentCounter(visible: Boolean, count: Int, total: Int) {
        view?.findViewById<TextView?>(R.id.indoorTrainSentCounter)?.visibility = if (visible) View.VISIBLE else View.GONE

        // For example, count 3 and total 10 are both formatted into the sending-progress string.
        view?.findViewById<TextView?>(R.id.indoorTrainSentCounter)?.text =
            resources.getString(R.string.indoor_sending_data_progress, count, total)
    }

    override fun showProgressAnimation(show: Boolean) {
        view?.findViewById<ProgressBar?>(R.id.indoorTrainSendProgress)?.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun toggleUndoBtn(show: Boolean) {
        view?.findViewById<TrainDroplist?>(R.id.indoorTrainDroplist)?.toggleUndoButton(show)
    }

    override fun toggleActionBtn(show: Boolean, textRes: Int, enabled: Boolean) {
        view?.findViewById<TrainDroplist?>(R.id.indoorTrainDroplist)?.toggleActionButton(show, textRes, enabled)
    }

    override fun toggleHintText(show: Boolean, textRes: Int) {
        view?.findViewById<TrainDroplist?>(R.id.indoorTrainDroplist)?.toggleHintText(show, textRes)
    }

    override fun resetMap() {
        view?.findViewById<MapView?>(R.id.trainMap)?.recycle()
    }

    /**
     * Builds the input dialog in code: an optional message, then an EditText, laid out vertically
     * inside an AlertDialog.
     */
    override fun showInputDialog(inputDialogData: IndoorInputDialog) {
        context?.let {
            val layout = LinearLayoutCompat(it).apply {
                orientation = LinearLayoutCompat.VERTICAL
                layoutParams = LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.WRAP_CONTENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT)

                // 24 dp is converted to pixels for the left, top and right padding. There is no
                // bottom padding.
                val margin = Utils.dpToPx(it.resources.displayMetrics, 24)
                setPadding(margin, margin, margin, 0)
            }

            // This is declared before the EditText so that the Done-key handler can capture it. It
            // is assigned only later, at the builder's create().
            var dialog: AlertDialog? = null

            val txtMessage = inputDialogData.messageRes?.let { mRes ->
                TextView(it).apply {
                    text = it.getString(mRes)
                    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                }
            }

            val edit = EditText(it).apply {
                inputDialogData.hintRes?.let { hint -> setHint(it.getString(hint)) }
                inputDialogData.text?.let { editText -> setText(editText) }
                inputDialogData.inputType?.let { type -> inputType = type }

                // The fixed id lets the positive-button handler find this EditText through the
                // dialog.
                id = android.R.id.edit
                imeOptions = EditorInfo.IME_ACTION_DONE
                gravity = Gravity.CENTER_HORIZONTAL
                setSelectAllOnFocus(true)

                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

                // Pressing Done on the keyboard submits like the positive button: it passes the
                // current text to btnAction, then dismisses. Any other editor action returns
                // false, leaving it to default handling.
                setOnEditorActionListener { _, actionId, _ ->
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        inputDialogData.btnAction?.invoke(text.toString())
                        dialog?.dismiss()
                        true
                    } else false
                }
            }

            txtMessage?.also { msg -> layout.addView(msg) }
            layout.addView(edit)

            // The positive button reads the text back by looking up the EditText by id. Cancelling
            // calls doOnCancel. Every dismissal, whether by button, Done or cancel, hides the
            // keyboard.
            dialog = AlertDialog.Builder(it)
                .setTitle(inputDialogData.titleRes)
                .setView(layout)
                .setPositiveButton(inputDialogData.btnLabelRes) { dialogInterface, _ ->
                    inputDialogData.btnAction?.let { btnAction ->
                        btnAction.invoke((dialogInterface as? Dialog)?.findViewById<EditText?>(android.R.id.edit)?.text.toString())
                    }
                }
                .setOnCancelListener { inputDialogData.doOnCancel?.invoke() }
                .setOnDismissListener {
                    // Uses the fragment's root view, not the dialog's EditText, to get the window
                    // token for hiding the keyboard.
                    hideSoftKeyboard(view)
                }
                .create()

            dialog?.show()
            // Called after show(), so the EditText is already attached when the posted request
            // runs.
            showSoftKeyboard(edit)
        }
    }

    private fun showSoftKeyboard(view: View?) {
        view?.let { v ->
            v.post {
                v.requestFocus()
                val imm = v.context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                imm?.showSoftInput(v, 0)
            }
        }
    }

    private fun hideSoftKeyboard(view: View?) {
        view?.let { v ->
            v.post {
                val imm = v.context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                imm?.hideSoftInputFromWindow(v.windowToken, 0)
                v.clearFocus()
            }
        }
    }

    override fun gpsChanged(isTurned: Boolean) {
        // Nothing happens when GPS is on. When it is off, a GPS request dialog is shown, and
        // cancelling it triggers the activity's back press. With no fragmentManager, no dialog is
        // shown.
        if (!isTurned)
            RequestGPSDialog(object : RequestGPSDialog.OnRequestDialogClickListener {
                override fun onCancelClick() {
                    activity?.onBackPressed()
                }
            }).also { gpsDialog ->
                fragmentManager?.let { fm -> gpsDialog.show(fm, RequestGPSDialog::class.java.name) }
            }
    }

    override fun onUpdateState() {
        // empty
    }

    override fun showCompoundMessage(messagePair: Pair<Int, String>) {
        context?.let { ctx ->
            if (messagePair.first > 0)
                Toast.makeText(ctx, ctx.getString(messagePair.first, messagePair.second), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Returns null when there is no context or no external files directory. Otherwise it appends
     * the IndoorTrainingExport folder name to that directory's absolute path.
     */
    override fun getExternalStoragePath(): String? =
        context?.getExternalFilesDir(null)?.absolutePath?.let { "$it/IndoorTrainingExport" }
}
