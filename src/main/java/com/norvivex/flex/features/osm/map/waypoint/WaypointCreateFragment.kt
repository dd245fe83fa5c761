/*
 * Screen where the user names, describes and colors a new waypoint at a map point. It binds itself
 * to the waypoint presenter on resume and unbinds on pause. setContent refreshes the title and
 * clears the fields for a new point. OK copies the fields and the picked color into the
 * presenter's content and calls waypointCreate, while Cancel calls waypointDialogFinish.
 */
package com.norvivex.flex.features.osm.map.waypoint

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.norvivex.flex.R
import com.norvivex.flex.app.main.view.BaseFragment
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.osm.OsmFeature
import com.norvivex.flex.features.osm.map.view.ColorPicker
import java.util.Locale
import org.osmdroid.util.GeoPoint

class WaypointCreateFragment :
    BaseFragment(), IWaypointCreateFragment {

    /**
     * Gives access to the OsmFeature whose map presenter holds the waypoint state used by every
     * button here.
     */
    val osmHelper = FeatureHelper<OsmFeature>(OsmFeature::class.java)

    /**
     * Last point shown, used to tell a new waypoint from a repeat delivery of the same one.
     */
    private var shownPoint: GeoPoint? = null

    /**
     * Clears the previous name and description so each waypoint starts blank; the same point
     * delivered again keeps what was typed.
     */
    override fun setContent(content: WaypointFragmentContent) {
        // Identity check, not equality: a different GeoPoint object with the same coordinates
        // still clears the fields.
        if (content.geoPoint !== shownPoint) {
            shownPoint = content.geoPoint
            // requireView throws unless the view exists, so setContent must only be called while
            // the fragment's view is alive.
            requireView().findViewById<EditText>(R.id.name).setText("")
            requireView().findViewById<EditText>(R.id.description).setText("")
        }
        // Locale.ENGLISH keeps number formatting the same whatever the device locale is.
        requireView().findViewById<TextView>(R.id.title).text =
            String.format(Locale.ENGLISH, getString(R.string.add_waypoint), content.geoPoint.latitude, content.geoPoint.longitude)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_waypoint_create, container, false)
    }

    override fun onResume() {
        super.onResume()

        // Listeners are set again on every resume; each assignment replaces the previous listener.
        requireView().findViewById<Button>(R.id.buttonCancel).setOnClickListener {
            osmHelper.use { it.mapPresenter.waypointPresenter.waypointDialogFinish() }
        }

        requireView().findViewById<Button>(R.id.buttonOk).setOnClickListener {
            // An empty or whitespace-only name blocks creation and shows a toast instead.
            if (!requireView().findViewById<EditText>(R.id.name).text.toString().isBlank()) {
                osmHelper.use { feature ->
                    try {
                        val waypointPresenter = feature.mapPresenter.waypointPresenter
                        val content = waypointPresenter.content

                        // The values are written into the presenter's own content object before
                        // waypointCreate is called.
                        content.title = view!!.findViewById<EditText>(R.id.name).text.toString()
                        content.description = view!!.findViewById<EditText>(R.id.description).text.toString()
                        content.color = view!!.findViewById<ColorPicker>(R.id.colorPicker).getSelectedColor()

                        waypointPresenter.waypointCreate()
                    } catch (e: NullPointerException) {
                        e.printStackTrace()
                    }
                }
            } else {
                context?.let {
                    Toast.makeText(it, R.string.t_waipoint_enter_name, Toast.LENGTH_SHORT).show()
                }
            }
        }

        // Paired with unbindView in onPause, so the binding covers only the resumed period.
        osmHelper.use { it.mapPresenter.waypointPresenter.bindView(this) }
    }

    override fun onPause() {
        super.onPause()
        osmHelper.use { it.mapPresenter.waypointPresenter.unbindView(this) }
    }
}
