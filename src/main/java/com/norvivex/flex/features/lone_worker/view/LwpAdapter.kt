/*
 * Renders the itemList of a LwpUserPropertiesContainer in a RecyclerView. getItemViewType sorts
 * items into header or setting by class, and onCreateViewHolder inflates the matching layout and
 * holder. onBindViewHolder hands each item to its holder's setup. A setting row shows a title, a
 * status text chosen by prepareTextView, a background colour taken from the item's state, and one
 * inflated sub-row per sub item. updateSettings replaces the whole container and redraws
 * everything.
 */
package com.norvivex.flex.features.lone_worker.view

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.norvivex.flex.R
import com.norvivex.flex.features.lone_worker.ILwpSetting
import com.norvivex.flex.features.lone_worker.ItemValue
import com.norvivex.flex.features.lone_worker.LwpSettingBasic
import com.norvivex.flex.features.lone_worker.LwpSettingHeader

class LwpAdapter : RecyclerView.Adapter<LwpAdapter.LwpViewHolder>() {

    /**
     * Starts with a default container so getItemCount and binding work before the first
     * updateSettings. Only non-null values are ever assigned, which the !! uses below rely on.
     */
    private var lwpUserPropertiesContainer: LwpUserPropertiesContainer? = LwpUserPropertiesContainer()

    fun updateSettings(userProperties: LwpUserPropertiesContainer) {
        lwpUserPropertiesContainer = userProperties
        // A full refresh with no diffing: every visible row is rebound from the new container.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LwpViewHolder {
        val holder: LwpViewHolder =
            if (viewType == ViewType.HEADER.ordinal) {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_lwp_header, parent, false)
                LwpViewHeaderHolder(view)
            } else {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_lwp_settings, parent, false)
                LwpViewSettingHolder(view)
            }
        return holder
    }

    override fun onBindViewHolder(holder: LwpViewHolder, position: Int) {
        holder.setup(lwpUserPropertiesContainer!!.itemList[position])
    }

    override fun getItemCount(): Int {
        return lwpUserPropertiesContainer!!.itemList.size
    }

    override fun getItemViewType(position: Int): Int {
        // get(position) still throws for an index outside itemList. Any item that is not an
        // LwpSettingHeader counts as a setting row.
        val item = lwpUserPropertiesContainer?.itemList?.get(position)

        return if (item is LwpSettingHeader)
            ViewType.HEADER.ordinal
        else
            ViewType.SETTING.ordinal
    }

    /**
     * Only the ordinals (HEADER 0, SETTING 1) are used, as RecyclerView view-type ids.
     */
    enum class ViewType() {
        HEADER,
        SETTING,
    }

    abstract inner class LwpViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The default does nothing, so header rows display their inflated layout unchanged.
         */
        open fun setup(item: ILwpSetting) {

        }
    }

    inner class LwpViewHeaderHolder(itemView: View) : LwpViewHolder(itemView) {

    }

    inner class LwpViewSettingHolder(itemView: View) : LwpViewHolder(itemView) {
        val lwpItemTitle: TextView = itemView.findViewById<TextView>(R.id.item_lwp_settings_title)
        val lwpItemStatus: TextView = itemView.findViewById<TextView>(R.id.item_lwp_settings_value)

        val lwpSubItemsContainer: LinearLayout =
            itemView.findViewById<LinearLayout>(R.id.item_lwp_settings_sub_container)

        override fun setup(item: ILwpSetting) {
            // Setting-type rows whose item is not an LwpSettingBasic are left as inflated, or as
            // last bound if recycled.
            if (item !is LwpSettingBasic)
                return

            lwpItemTitle.setText(item.value.title)
            prepareTextView(lwpItemStatus, item.value)

            // A background is set in every branch because holders are recycled and would otherwise
            // keep the previous item's colour: ACTIVE is green, INACTIVE is red, and any other
            // state uses the default background.
            when (item.lwpState) {
                ILwpSetting.StateValue.ACTIVE ->
                    itemView.setBackgroundColor(
                        ContextCompat.getColor(
                            lwpItemStatus.context,
                            R.color.green_1
                        )
                    )
                ILwpSetting.StateValue.INACTIVE ->
                    itemView.setBackgroundColor(
                        ContextCompat.getColor(
                            lwpItemStatus.context,
                            R.color.red_2
                        )
                    )
                else ->
                    itemView.setBackgroundColor(
                        ContextCompat.getColor(
                            lwpItemStatus.context,
                            R.color.lwp_item_background
                        )
                    )
            }

            // Clears the sub-rows from the previous binding of this recycled holder; without this,
            // sub-rows would pile up on each rebind.
            lwpSubItemsContainer.removeAllViews()

            for (itemValue in item.subitems) {
                val itemSubSettings = LayoutInflater.from(itemView.context).inflate(
                    R.layout.item_lwp_settings_sub, lwpSubItemsContainer, false
                )

                (itemSubSettings.findViewById<View>(com.norvivex.flex.airsys.R.id.item_lwp_settings_title) as TextView).setText(
                    itemValue.title)

                val lwpItemStatusSub =
                    itemSubSettings.findViewById<View>(com.norvivex.flex.airsys.R.id.item_lwp_settings_value) as TextView

                prepareTextView(lwpItemStatusSub, itemValue)

                // Inflating with attachToRoot false and then calling addView gives each sub-row
                // the container's layout params and adds it exactly once.
                lwpSubItemsContainer.addView(itemSubSettings)
            }
        }

        /**
         * Fills a status TextView from an ItemValue. Non-empty text is shown as is in the default
         * colour, whatever the state; for example, text "5 min" with state ACTIVE shows "5 min" in
         * the default colour. When the text is null or empty, the state picks the wording and
         * colour: ENABLED and ACTIVE are green, DISABLED and NOT_ACTIVE use the default colour,
         * and INACTIVE is black. Any other state leaves the view's text and colour untouched.
         */
        private fun prepareTextView(
            lwpItemStatus: TextView,
            value: ItemValue
        ) {
            val color_green = ContextCompat.getColor(
                lwpItemStatus.context, R.color.lwp_item_text_color_green
            )
            val color_default = ContextCompat.getColor(
                lwpItemStatus.context, R.color.lwp_item_text_color
            )

            val color_black = ContextCompat.getColor(
                lwpItemStatus.context, R.color.black
            )

            if (TextUtils.isEmpty(value.text)) {
                when (value.state) {
                    ILwpSetting.StateValue.ENABLED -> {
                        lwpItemStatus.setTextColor(color_green)
                        lwpItemStatus.setText(R.string.lwp_settings_enabled)
                    }
                    ILwpSetting.StateValue.DISABLED -> {
                        lwpItemStatus.setTextColor(color_default)
                        lwpItemStatus.setText(R.string.lwp_settings_disabled)
                    }
                    ILwpSetting.StateValue.ACTIVE -> {
                        lwpItemStatus.setTextColor(color_green)
                        lwpItemStatus.setText(R.string.lwp_settings_active)
                    }
                    ILwpSetting.StateValue.INACTIVE -> {
                        lwpItemStatus.setTextColor(color_black)
                        lwpItemStatus.setText(R.string.lwp_settings_inactive)
                    }
                    ILwpSetting.StateValue.NOT_ACTIVE -> {
                        lwpItemStatus.setTextColor(color_default)
                        lwpItemStatus.setText(R.string.lwp_settings_not_active)
                    }
                    else -> {}
                }
            } else {
                lwpItemStatus.setTextColor(color_default)
                lwpItemStatus.text = value.text
            }

        }
    }
}
