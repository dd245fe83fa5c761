/*
 * Feeds a RecyclerView with a list of users, showing one text row for each. updateValues copies
 * the given users into the adapter's own list and rebinds every row. Each bind styles the name by
 * whether that user is the current one.
 */
package com.norvivex.flex.features.ptv_norvivex.view.user_list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.norvivex.flex.R
import com.norvivex.flex.app.NorvivexTypeface
import com.norvivex.flex.service.model.User

class UserInListAdapter : RecyclerView.Adapter<UserInListAdapter.UserInListHolder>() {

    private val mItems = mutableListOf<User>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserInListHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.viewholder_ptv_userlist_item, parent, false)
        return UserInListHolder(view)
    }

    override fun getItemCount(): Int = mItems.size

    override fun onBindViewHolder(holder: UserInListHolder, position: Int) {
        holder.setValue(mItems[position])
    }

    /**
     * Replaces the whole list and notifies a full data change, so an empty input leaves no rows.
     */
    fun updateValues(newItems: List<User>) {
        mItems.run {
            clear()
            addAll(newItems)
        }
        notifyDataSetChanged()
    }

    fun destroy() {
        mItems.clear()
    }

    class UserInListHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val userName: TextView = itemView.findViewById(R.id.user_name)

        /**
         * Both typeface and color are set on every bind because holders are reused; the current
         * user is bold green_3 and all others are regular green_1.
         */
        fun setValue(user: User) {
            userName.run {
                typeface = if (user.isCurrent) NorvivexTypeface.BOLD else NorvivexTypeface.REGULAR
                setTextColor(ContextCompat.getColor(context, if (user.isCurrent) R.color.green_3 else R.color.green_1))
                text = user.name
            }
        }
    }
}
