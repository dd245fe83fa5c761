/*
 * Binds a list of HotButtonModel entries to image buttons in a RecyclerView, one item per model.
 * Each bound view shows the model's drawable, takes the model's hint string as its content
 * description, runs the model's click action on tap, and on long press shows that description as a
 * short toast placed near the button.
 */
package com.norvivex.flex.features.hot_buttons.view.adapter

import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.norvivex.flex.R
import com.norvivex.flex.features.hot_buttons.model.HotButtonModel

class HotButtonsAdapter(private val hotButtons: List<HotButtonModel>) : RecyclerView.Adapter<HotButtonsAdapter.HotButtonsViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HotButtonsViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_hot_button, parent, false)
        return HotButtonsViewHolder(view)
    }

    override fun getItemCount(): Int = hotButtons.size

    override fun onBindViewHolder(holder: HotButtonsViewHolder, position: Int) {
        val hotButtonModel = hotButtons[position]
        val context = holder.imageView.context

        // On API 21 and up the drawable is set as the image content; on older devices it is set as
        // the view background instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            holder.imageView.setImageDrawable(context.getDrawable(hotButtonModel.drawableResId))
        } else {
            holder.imageView.setBackgroundResource(hotButtonModel.drawableResId)
        }

        // The content description also serves as the long-press tooltip text that showTooltip
        // reads back from the view.
        holder.imageView.contentDescription = context.getString(hotButtonModel.hintResId)
        holder.imageView.setOnClickListener { hotButtonModel.onClickAction() }
        holder.imageView.setOnLongClickListener { view -> showTooltip(view) }
    }

    /**
     * Returns true so the long press is consumed and the click listener does not also fire.
     */
    private fun showTooltip(v: View): Boolean {
        val screenPos = IntArray(2)
        val displayFrame = Rect()
        v.getLocationOnScreen(screenPos)
        v.getWindowVisibleDisplayFrame(displayFrame)
        val context = v.context
        val width = v.width
        val height = v.height
        // midy is the button's vertical centre on screen. offsetY sits half a height above the
        // button's top, relative to the visible frame's top. Example: a 100px button at screen y
        // 300 with frame top 50 gives midy 350 and offsetY 300 - 50 - 50 = 200.
        val midy = screenPos[1] + height / 2
        var offsetX = screenPos[0] + width / 2
        val offsetY = screenPos[1] - height / 2 - displayFrame.top
        // With END gravity the x offset is measured from the right screen edge in LTR layouts
        if (ViewCompat.getLayoutDirection(v) == ViewCompat.LAYOUT_DIRECTION_LTR) {
            val screenWidth = context.resources.displayMetrics.widthPixels
            offsetX = screenWidth - offsetX
        }
        val toast = Toast.makeText(
            context,
            v.contentDescription,
            Toast.LENGTH_SHORT
        )
        // If the button's centre is within the visible frame height, the toast is anchored beside
        // the button. Otherwise it falls back to bottom-centre, lifted by the button height.
        if (midy < displayFrame.height()) {
            toast.setGravity(
                Gravity.TOP or Gravity.END,
                offsetX,
                offsetY
            )
        } else {
            toast.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, height)
        }
        toast.show()
        return true
    }

    class HotButtonsViewHolder(containerView: View) : RecyclerView.ViewHolder(containerView) {
        /**
         * The cast fails at bind time if item_hot_button has no ImageView with this id.
         */
        val imageView = containerView.findViewById(R.id.hotButtonImageView) as ImageView
    }
}
