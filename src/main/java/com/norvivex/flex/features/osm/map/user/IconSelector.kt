/*
 * Maps each combination of the five MarkerSelection flags to a user pin drawable and caches it, so
 * the drawable for each distinct combination is loaded from resources once and then reused. The
 * when compares whole MarkerSelection values, which works because the data class has value-based
 * equality, and the same equality keys the cache map.
 */
package com.norvivex.flex.features.osm.map.user

import android.content.Context
import android.graphics.drawable.Drawable
import com.norvivex.flex.R

class IconSelector(val context: Context) {
    /**
     * Filled lazily by get and never cleared, so it holds at most one entry per flag combination
     * reached, 32 at most.
     */
    private val container = HashMap<MarkerSelection, Drawable>()

    /**
     * Returns the cached drawable when present, otherwise loads one for the key, stores it and
     * returns it; every caller passing an equal key gets the same Drawable instance, so a change
     * made to it shows everywhere it is used.
     */
    operator fun get(key: MarkerSelection): Drawable? {
        return container.getOrPut(key) {
            // Cases group by current and bridge: current alone selects the ic_pin_user family,
            // neither selects ic_pin_users, and bridge alone selects ic_radio_pin_users, each in
            // talking and timePassed variants and repeated with emergency set. Current and bridge
            // both true match no case and fall to the default; for example, (talking=true,
            // timePassed=false, current=true, bridge=true, emergency=false) gets the plain
            // ic_pin_user icon.
            when (key) {
                MarkerSelection(false, false, true, false, false) -> context.resources.getDrawable(R.drawable.ic_pin_user)
                MarkerSelection(true, false, true, false, false) -> context.resources.getDrawable(R.drawable.ic_pin_user_talking)
                MarkerSelection(false, true, true, false, false) -> context.resources.getDrawable(R.drawable.ic_pin_user_lkl)
                MarkerSelection(true, true, true, false, false) -> context.resources.getDrawable(R.drawable.ic_pin_user_talking_lkl)

                MarkerSelection(false, false, false, false, false) -> context.resources.getDrawable(R.drawable.ic_pin_users)
                MarkerSelection(true, false, false, false, false) -> context.resources.getDrawable(R.drawable.ic_pin_users_talking)
                MarkerSelection(false, true, false, false, false) -> context.resources.getDrawable(R.drawable.ic_pin_users_lkl)
                MarkerSelection(true, true, false, false, false) -> context.resources.getDrawable(R.drawable.ic_pin_users_talking_lkl)

                MarkerSelection(false, false, false, true, false) -> context.resources.getDrawable(R.drawable.ic_radio_pin_users)
                MarkerSelection(true, false, false, true, false) -> context.resources.getDrawable(R.drawable.ic_radio_pin_users_talking)
                MarkerSelection(false, true, false, true, false) -> context.resources.getDrawable(R.drawable.ic_radio_pin_users_lkl)
                MarkerSelection(true, true, false, true, false) -> context.resources.getDrawable(R.drawable.ic_radio_pin_users_talking_lkl)

                MarkerSelection(false, false, true, false, true) -> context.resources.getDrawable(R.drawable.ic_pin_user_emergency)
                MarkerSelection(true, false, true, false, true) -> context.resources.getDrawable(R.drawable.ic_pin_user_talking_emergency)
                MarkerSelection(false, true, true, false, true) -> context.resources.getDrawable(R.drawable.ic_pin_user_lkl_emergency)
                MarkerSelection(true, true, true, false, true) -> context.resources.getDrawable(R.drawable.ic_pin_user_talking_lkl_emergency)

                MarkerSelection(false, false, false, false, true) -> context.resources.getDrawable(R.drawable.ic_pin_users_emergency)
                MarkerSelection(true, false, false, false, true) -> context.resources.getDrawable(R.drawable.ic_pin_users_talking_emergency)
                MarkerSelection(false, true, false, false, true) -> context.resources.getDrawable(R.drawable.ic_pin_users_emergency_lkl)
                MarkerSelection(true, true, false, false, true) -> context.resources.getDrawable(R.drawable.ic_pin_users_talking_emergency_lkl)

                MarkerSelection(false, false, false, true, true) -> context.resources.getDrawable(R.drawable.ic_radio_pin_users_emergency)
                MarkerSelection(true, false, false, true, true) -> context.resources.getDrawable(R.drawable.ic_radio_pin_users_talking_emergency)
                MarkerSelection(false, true, false, true, true) -> context.resources.getDrawable(R.drawable.ic_radio_pin_users_emergency_lkl)
                MarkerSelection(true, true, false, true, true) -> context.resources.getDrawable(R.drawable.ic_radio_pin_users_talking_emergency_lkl)

                else -> context.resources.getDrawable(R.drawable.ic_pin_user)
            }
        }
    }

}
