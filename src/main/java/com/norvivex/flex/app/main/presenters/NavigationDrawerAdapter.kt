/*
 * Shows IAction entries as drawer rows and reports taps as positions. Through ArrayList delegation
 * the adapter is itself the action list, so callers edit it directly and then call
 * notifyDataSetChanged. A tap pushes the row's position into currentSelectedPosition.
 */
package com.norvivex.flex.app.main.presenters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.norvivex.flex.R
import com.norvivex.flex.features.IAction

import io.reactivex.subjects.BehaviorSubject

import kotlinx.android.extensions.LayoutContainer

class NavigationDrawerAdapter : InputTrackingRecyclerViewAdapter<NavigationDrawerAdapter.NavigationDrawerHolder>(), MutableList<IAction> by ArrayList()
{
    /**
     * Starts at -1, meaning no selection. As a BehaviorSubject it hands its latest position to
     * each new subscriber, and repeated taps on the same row emit again.
     */
    val currentSelectedPosition = BehaviorSubject.createDefault(-1)

    override fun setSelected(position: Int)
    {
        currentSelectedPosition.onNext(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = NavigationDrawerHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_main_drawer, parent, false))

    override fun getItemCount() = size

    override fun onBindViewHolder(holder: NavigationDrawerHolder, position: Int) = holder.setup(this[position])

    inner class NavigationDrawerHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer
    {
        init
        {
            itemView.setOnClickListener {
                // adapterPosition can be -1 (RecyclerView.NO_POSITION) while a row is being
                // removed, which is why the presenter drops negative values.
                this@NavigationDrawerAdapter.setSelected(adapterPosition)
            }
        }

        private val tv_menu_item: TextView? = containerView.findViewById(R.id.tv_menu_item)
        private val img_menu_item: ImageView? = containerView.findViewById(R.id.img_menu_item)

        fun setup(action: IAction)
        {
            tv_menu_item?.setText(action.title)

            // Brand-specific build keeps the original casing of the shortcuts title
            if ("brandalpha".toLowerCase().startsWith("brandbeta") && action.title == R.string.shortcuts_title)
            {
                tv_menu_item?.isAllCaps = false
            }

            // A runtime drawable, when present, wins over the icon resource id.
            if (action.drawableIcon == null) img_menu_item?.setImageResource(action.icon)
            else img_menu_item?.setImageDrawable(action.drawableIcon)
        }
    }
}
