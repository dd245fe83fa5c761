/*
 * Shows a grid of shortcuts to pick from. The view stays hidden until a presenter passes an
 * adapter to initView. On resume the fragment binds to the feature's selector presenter and turns
 * off drag-and-drop in the shortcuts presenter. On pause it unbinds and clears the toolbar
 * selection. The close icon, the back key and closing the action toolbar all remove the fragment.
 */
package com.norvivex.flex.features.my_norvivex.shortcuts_selector

import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.norvivex.flex.R
import com.norvivex.flex.features.FeatureActionMode
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.OnActionCallback
import com.norvivex.flex.features.my_norvivex.MyNorvivexFeature
import com.norvivex.flex.utils.RelaxedClickListener

class ShortcutsSelectorView : Fragment(), IShortcutsSelectorView
{
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        return inflater.inflate(R.layout.fragment_shortcuts_selector, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        // The grid stays hidden until initView attaches an adapter and makes it visible again.
        view.visibility = View.INVISIBLE

        // Landscape gets 5 columns. Any other orientation, or a missing activity, falls back to 3.
        val spanCount = if(activity?.resources?.configuration?.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            5 // LandScape
        }
        else
        {
            3 // Portrait
        }
        view.findViewById<RecyclerView?>(R.id.selectItemGrid)
            ?.layoutManager = GridLayoutManager(context, spanCount, GridLayoutManager.VERTICAL, false)

        view.findViewById<ImageView?>(R.id.selectItemClose)
            ?.setOnClickListener(RelaxedClickListener(500L, { closeView() }))

        createSelectorActionsToolbar()
    }

    override fun onDestroy()
    {
        // The action mode is released and then dropped, so the later null-safe calls skip it.
        selectorToolbarActions?.release()
        selectorToolbarActions = null
        super.onDestroy()
    }

    override fun onResume()
    {
        super.onResume()

        selectorToolbarActions?.selectItem("", "")

        // The presenter is bound on every resume, and drag-and-drop is switched off whenever the
        // selector comes to the front.
        feature.use {
            it.shortcutsSelectorPM.bindView(this)
            it.shortcutsPm.dragNDropActive.onNext(false)
        }
    }

    override fun onPause()
    {
        // Pairs with bindView in onResume, so the presenter never holds this view while it is
        // paused.
        feature.use { it.shortcutsSelectorPM.unBindView() }

        selectorToolbarActions?.clearSelection()

        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle)
    {
        // Intentionally does not save state
    }

    override fun initView(adapter: RecyclerView.Adapter<*>)
    {
        // requireView throws if there is no view, so a presenter may call initView only between
        // onViewCreated and view destruction.
        requireView().findViewById<RecyclerView?>(R.id.selectItemGrid)
            ?.adapter = adapter

        view?.apply {
            visibility = View.VISIBLE

            requestFocus()

            isFocusableInTouchMode = true

            overScrollMode = View.OVER_SCROLL_NEVER

            // The back key closes the selector and is consumed. All other keys return false.
            setOnKeyListener(object : View.OnKeyListener
            {
                override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean
                {
                    if(keyCode == KeyEvent.KEYCODE_BACK)
                    {
                        closeView()
                        return true
                    }

                    // Return false to "not consume the event and to feed it to lower-level components"
                    Log.d("si001", "on kPress: $v, $keyCode")
                    return false
                }
            })
        }
    }

    var selectorToolbarActions: FeatureActionMode? = null
    // The toolbar is created only when the host implements OnActionCallback. The cast throws if
    // the activity is not an AppCompatActivity, and the host is passed in both roles.
    private fun createSelectorActionsToolbar()
    {
        val host = activity as AppCompatActivity
        if(host is OnActionCallback)
        {
            selectorToolbarActions = FeatureActionMode(host, host, object : FeatureActionMode.OnCloseListener
            {
                override fun onClose()
                {
                    closeView()
                }
            })
        }
    }

    // If fragmentManager is null, nothing happens. Allowing state loss lets the removal go through
    // even after the activity's state has been saved.
    private fun closeView() =
        fragmentManager?.beginTransaction()
        ?.remove(this@ShortcutsSelectorView)
        ?.commitAllowingStateLoss()

    private val feature = FeatureHelper(MyNorvivexFeature::class.java)
}
