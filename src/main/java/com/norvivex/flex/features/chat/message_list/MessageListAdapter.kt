/*
 * Shows TextAudioMessage items as rows in a RecyclerView. All rows are inflated from one layout
 * and filled in by MessageListHolder.bindView. The single selection kept by
 * SingleSelectCollectionAdapter reaches each bind as a flag. That flag sets the row's selected
 * state and picks the dark or light status icon, and tapping a row changes the selection through
 * select. bindView sets text colours, the time label, the sender label, alignment, the status icon
 * and, last, a background drawable level built from bit flags. Holders are recycled, so most steps
 * set both outcomes of a property to keep a row from showing values left by an earlier message.
 */
package com.norvivex.flex.features.chat.message_list

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.norvivex.flex.R
import com.norvivex.flex.service.model.TextAudioMessage
import com.norvivex.flex.utils.recycler.SingleSelectCollectionAdapter

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.android.extensions.LayoutContainer

class MessageListAdapter :
    SingleSelectCollectionAdapter<TextAudioMessage, MessageListAdapter.MessageListHolder>() {

    /**
     * The count mirrors the collection held by the base adapter, so rows and elementAt positions
     * stay aligned.
     */
    override fun getItemCount(): Int = size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageListHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.message_view1, parent, false)

        return MessageListHolder(view)
    }

    override fun onBindViewHolder(holder: MessageListHolder, position: Int) {
        // If elementAt returns null, bindView is skipped and the recycled holder keeps whatever
        // the previous binding left in it.
        val message = elementAt(position)

        if (message != null) {
            // The selection flag is computed here per position, so bindView needs no access to the
            // adapter's selection state.
            holder.bindView(message, isSelected(position))
        }
    }


    /**
     * This is an inner class so the click listener can call the adapter's select and elementAt
     * directly.
     */
    inner class MessageListHolder(override val containerView: View)
        : RecyclerView.ViewHolder(containerView), LayoutContainer {
        
        /**
         * Both format strings are read once per holder and reused on every bind. timeHMin is
         * formatted with hours then minutes, and timeMin with minutes only.
         */
        val timeHMin = containerView.resources.getString(R.string.text_message_received_time_h_min_xml)
        val timeMin = containerView.resources.getString(R.string.text_message_received_time_min)

        /**
         * The English locale fixes the digits and separators. Formatting uses the device's default
         * time zone.
         */
        val dateFormat = SimpleDateFormat("HH:mm", Locale.ENGLISH)
        val dateTimeFormat = SimpleDateFormat("HH:mm - dd.MM.yyyy", Locale.ENGLISH)

        /**
         * The colour state lists are resolved once per holder, so binding only assigns existing
         * objects.
         */
        val textMain1 = containerView.resources.getColorStateList(R.color.text_1_main)
        val textMain2 = containerView.resources.getColorStateList(R.color.text_2_main)
        val textSub1 = containerView.resources.getColorStateList(R.color.text_1_sub)

        fun bindView(message: TextAudioMessage, selected: Boolean) {
            
            containerView.apply {
                // The listener captures selected as it was at this bind. A tap on the selected row
                // clears the selection, and a tap on any other row selects its element.
                // adapterPosition is read at click time. A negative value (no current position)
                // clears the selection rather than being passed to elementAt.
                setOnClickListener {
                    if (selected) {
                        select(null)
                    }
                    else if (adapterPosition < 0) {
                        select(null)
                    }
                    else {
                        select(elementAt(adapterPosition))
                    }
                }

                // Setting isSelected lets state-aware drawables and colour lists in the row switch
                // to their selected look.
                containerView.findViewById<LinearLayout>(R.id.llMessageView).apply {
                    this?.isSelected = selected
                }

                // Background drawable level bits: 4 = emergency, 2 = sent, 1 = direction 1
                var bg = 0

                // The bits are ORed together. For example, an emergency message that is not sent
                // and has DIRECTION_RECEIVED gets 4 or 1 = 5. A sent message with normal priority
                // and DIRECTION_SENT gets 2.
                if (message.priorityType == TextAudioMessage.PriorityType.Emergency)
                    bg = bg or 4

                // isSent alone picks the colour scheme and time format. It is checked separately
                // from direction, which is handled below.
                if (message.isSent) {
                    bg = bg or 2

                    containerView.findViewById<TextView>(R.id.tvSender)?.apply {
                        setTextColor(textMain2)
                    }

                    containerView.findViewById<TextView>(R.id.tvMessage)?.apply {
                        setTextColor(textMain2)
                    }

                    containerView.findViewById<TextView>(R.id.tvTime)?.apply {
                        setTextColor(textMain2)
                    }

                    // A message under 24 hours old shows only HH:mm. Older ones add the date in
                    // dd.MM.yyyy form. A future timestamp gives a negative age and so also shows
                    // time only.
                    if ((System.currentTimeMillis() - message.timestamp) < TIMESTAMP_24H)
                        containerView.findViewById<TextView>(R.id.tvTime)?.apply {
                            text = dateFormat.format(Date(message.timestamp))
                        }
                    else
                        containerView.findViewById<TextView>(R.id.tvTime)?.apply {
                            text = dateTimeFormat.format(Date(message.timestamp))
                        }
                } else {
                    containerView.findViewById<TextView>(R.id.tvSender)?.apply {
                        setTextColor(textMain1)
                    }

                    containerView.findViewById<TextView>(R.id.tvMessage)?.apply {
                        setTextColor(textSub1)
                    }

                    containerView.findViewById<TextView>(R.id.tvTime)?.apply {
                        setTextColor(textSub1)
                    }

                    // The age is truncated to whole minutes. For example, 125 minutes 40 seconds
                    // gives 125, and anything under a minute gives 0.
                    val min = ((Date().time - Date(message.timestamp).time) / 1000 / 60).toInt()

                    // For 125 minutes the hour format receives 2 and 5. Zero or negative ages fall
                    // through to the "now" string.
                    if (min >= 60)
                        containerView.findViewById<TextView>(R.id.tvTime)?.apply {
                            text = String.format(timeHMin, min / 60, min % 60)
                        }
                    else
                        if (min > 0)
                            containerView.findViewById<TextView>(R.id.tvTime)?.apply {
                                text = String.format(timeMin, min)
                            }
                        else
                            containerView.findViewById<TextView>(R.id.tvTime)?.apply {
                                setText(R.string.text_message_received_time_now)
                            }
                }

                containerView.findViewById<TextView>(R.id.tvMessage)?.apply {
                    text = message.text
                }

                // Direction sets the alignment, the sender label and the status icon. A direction
                // matching neither constant leaves these as the recycled row last had them.
                when (message.direction) {
                    TextAudioMessage.DIRECTION_SENT -> {
                        containerView.findViewById<TextView>(R.id.tvSender)?.apply {
                            visibility = View.GONE
                        }

                        // An outgoing message shows the read icon only in SENT state, darker when
                        // selected. Any other state clears the icon.
                        if (message.state == TextAudioMessage.SENT) {
                            if (selected) {
                                containerView.findViewById<ImageView>(R.id.llStatusContainer)?.apply {
                                    setImageResource(R.drawable.status_message_read_dg)
                                }
                            } else {
                                containerView.findViewById<ImageView>(R.id.llStatusContainer)?.apply {
                                    setImageResource(R.drawable.status_message_read_lg)
                                }
                            }
                        } else {
                            containerView.findViewById<ImageView>(R.id.llStatusContainer)?.apply {
                                setImageBitmap(null)
                            }
                        }

                        containerView.findViewById<LinearLayout>(R.id.llMessageView).apply {
                            // This cast needs llMessageView to sit in a FrameLayout. Otherwise it
                            // throws ClassCastException.
                            val p = (layoutParams as FrameLayout.LayoutParams)
                            p.gravity = Gravity.END
                            // Both margins are reset because a recycled row may have held a
                            // received message with the opposite margins. The values are in
                            // pixels.
                            p.leftMargin = 120
                            p.rightMargin = 0
                            layoutParams = p
                        }
                    }
                    TextAudioMessage.DIRECTION_RECEIVED -> {
                        // Only received messages set bit 1, so the background level tells the two
                        // sides apart.
                        bg = bg or 1

                        // A channelId of -1 hides the sender label. Otherwise the label shows the
                        // sender's name, or empty text when sender is null.
                        if (message.channelId != -1) {
                            val sender = message.sender

                            containerView.findViewById<TextView>(R.id.tvSender)?.apply {
                                text = sender?.name
                            }

                            containerView.findViewById<TextView>(R.id.tvSender)?.apply {
                                visibility = View.VISIBLE
                            }
                        } else {
                            containerView.findViewById<TextView>(R.id.tvSender)?.apply {
                                visibility = View.GONE
                            }
                        }

                        // This mirrors the sent case: aligned to the start, with the 120-pixel gap
                        // moved to the right.
                        containerView.findViewById<LinearLayout>(R.id.llMessageView).apply {
                            val p = (layoutParams as FrameLayout.LayoutParams)
                            p.gravity = Gravity.START
                            p.leftMargin = 0
                            p.rightMargin = 120
                            layoutParams = p
                        }

                        // For received messages, SEEN shows the sending drawables and READ shows
                        // the read drawables, each with a dark and light variant. DEFAULT, SENT
                        // and unlisted states clear the icon.
                        when (message.state) {
                            TextAudioMessage.SEEN -> {
                                if (selected) {
                                    containerView.findViewById<ImageView>(R.id.llStatusContainer)
                                        ?.apply {
                                            setImageResource(R.drawable.status_message_sending_dg)
                                        }
                                } else {
                                    containerView.findViewById<ImageView>(R.id.llStatusContainer)
                                        ?.apply {
                                            setImageResource(R.drawable.status_message_sending_lg)
                                        }
                                }
                            }
                            TextAudioMessage.DEFAULT, TextAudioMessage.SENT -> {
                                containerView.findViewById<ImageView>(R.id.llStatusContainer)?.apply {
                                    setImageBitmap(null)
                                }

                            }
                            TextAudioMessage.READ -> {
                                if (selected) {
                                    containerView.findViewById<ImageView>(R.id.llStatusContainer)
                                        ?.apply {
                                            setImageResource(R.drawable.status_message_read_dg)
                                        }
                                } else {
                                    containerView.findViewById<ImageView>(R.id.llStatusContainer)
                                        ?.apply {
                                            setImageResource(R.drawable.status_message_read_lg)
                                        }
                                }
                            }
                            else -> {
                                containerView.findViewById<ImageView>(R.id.llStatusContainer)?.apply {
                                    setImageBitmap(null)
                                }
                            }
                        }
                    }
                }

                // The level is applied last so it includes the direction bit added in the when
                // block above. It is skipped when the container has no background.
                containerView.findViewById<LinearLayout>(R.id.llMessageView)?.apply {
                    background?.level = bg
                }
            }

        }
    }

    companion object {
        /**
         * This equals 86,400,000 milliseconds. The L suffix makes the value Long, matching the
         * millisecond timestamps it is compared with.
         */
        const val TIMESTAMP_24H = 24 * 60 * 60 * 1000L
    }
}
