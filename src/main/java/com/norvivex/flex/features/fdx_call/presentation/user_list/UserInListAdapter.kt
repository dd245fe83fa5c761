/*
 * RecyclerView adapter for the call participant popup that keeps its own copy of the list. Each
 * row shows the name in bold green while talking and in regular style otherwise. setValues
 * replaces the whole list, while updateValues only flips talking flags on items already held, so
 * rows are added or removed only through setValues.
 */
package com.norvivex.flex.features.fdx_call.presentation.user_list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.norvivex.flex.R
import com.norvivex.flex.app.NorvivexTypeface
import com.norvivex.flex.features.fdx_call.presentation.model.CallUserModel

class UserInListAdapter : RecyclerView.Adapter<UserInListAdapter.CallUserInListHolder>() {

    private val items = mutableListOf<CallUserModel>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = CallUserInListHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.viewholder_ptv_userlist_item, parent, false)
    )

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: CallUserInListHolder, position: Int) {
        holder.setValue(items[position])
    }

    class CallUserInListHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var userName: TextView = itemView.findViewById(R.id.user_name)

        fun setValue(user: CallUserModel) {
            userName.typeface = if (user.talking) NorvivexTypeface.BOLD else NorvivexTypeface.REGULAR
            userName.setTextColor(
                ContextCompat.getColor(
                    userName.context, if (user.talking) R.color.green_3 else R.color.checked_background_color
                )
            )
            userName.text = user.name
        }
    }

    fun setValues(newItems: List<CallUserModel>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    /**
     * Items in the given list count as current speakers. contains relies on CallUserModel equality
     * by id and name, so a match ignores the incoming talking value. Example: stored A, B, C with
     * given [B] leaves only B talking.
     */
    fun updateValues(items: List<CallUserModel>) {
        this.items.forEach { user ->
            if (items.contains(user)) {
                if (user.talking != true) {
                    user.talking = true
                }
            } else {
                if (user.talking != false) {
                    user.talking = false
                }
            }
        }

        notifyDataSetChanged()
    }

    fun destroy() = items.clear()
}
