/*
 * Shows call history entries in a RecyclerView and filters them by call type. The full set lives
 * in contentFull and is guarded by its own lock. CallTypeFilter builds a filtered copy on the
 * Filter worker thread, then publishResults sorts it, diffs it against the visible list and swaps
 * it into contentDisplayed. Swiped rows go onto an undo stack, where restoreItem can put them back
 * or getDeletedEntries hands them out. Row taps change the selected flag on the entry and the
 * presenter's current entry, and the play button starts or stops playback through the presenter.
 */
package com.norvivex.flex.features.history_list.view.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.Filter
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.norvivex.flex.R
import com.norvivex.flex.features.history_list.model.HistoryEntry
import com.norvivex.flex.features.history_list.presenter.HistoryListPresenter
import com.norvivex.flex.features.history_list.view.CircleAngleAnimation
import com.norvivex.flex.features.history_list.view.CircleView
import com.norvivex.flex.features.history_list.view.adapter.IHistoryListAdapter.CallType
import com.norvivex.flex.utils.runOnMainThread

import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlinx.android.extensions.LayoutContainer

/**
 * time returns a retention span in milliseconds that checkCanPlay subtracts from now, and
 * canListenChannel decides per channel whether playback is allowed.
 */
class HistoryListAdapter(
	private var historyPresenter: HistoryListPresenter,
	private val time: () -> Long,
	private val canListenChannel: (channelId: Int) -> Boolean
): RecyclerView.Adapter<RecyclerView.ViewHolder>(), IHistoryListAdapter {

	companion object {
		const val backgroundSelected = R.color.gray_4
		const val backgroundUnselected = R.color.gray_10

		const val historyDownload = R.drawable.ic_history_download
		const val historyPlay = R.drawable.ic_history_play
		const val historyStop = R.drawable.ic_history_stop
	}

	private var parentRecycler: RecyclerView? = null

	private val targetDateFormat = SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH)
	private val targetTimeFormat = SimpleDateFormat("HH:mm", Locale.ENGLISH)

	/**
	 * GMT is used so a duration in milliseconds, formatted as a Date, reads as elapsed time: 75000
	 * shows as 00:01:15 with no local offset added.
	 */
	private val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).apply {
		timeZone = TimeZone.getTimeZone("GMT")
	}

	/**
	 * Sorted, filtered view of contentFull that the RecyclerView reads; publishResults replaces it
	 * as a whole.
	 */
	private var contentDisplayed: ArrayList<HistoryEntry> = ArrayList()
	/**
	 * Every entry, whatever the filter. Each access goes through synchronized(contentFull) because
	 * performFiltering reads it off the main thread.
	 */
	private val contentFull = ArrayList<HistoryEntry>()

	/**
	 * Stack of swiped entries: push and pop work at the head (newest), removeLast takes the
	 * oldest.
	 */
	private var itemsForDeletion = ArrayDeque<HistoryEntry>()

	override fun getItemCount(): Int {
		return contentDisplayed.size
	}

	override fun onItemDismiss(position: Int) {
		removeItemFromList(position)
	}

	/**
	 * Entries come out oldest first. With getAll false the newest deletion stays behind so it can
	 * still be undone: after swiping A, B, C the deque is [C, B, A], this returns [A, B] and C
	 * remains.
	 */
	override fun getDeletedEntries(getAll: Boolean): List<HistoryEntry> {
		val list: MutableList<HistoryEntry> = mutableListOf()
		if (getAll) {
			while (itemsForDeletion.isNotEmpty()) {
				list.add(itemsForDeletion.removeLast())
			}

		} else {
			while (itemsForDeletion.size > 1) {
				list.add(itemsForDeletion.removeLast())
			}
		}
		return list
	}

	/**
	 * Takes back the most recent deletion, adds it to both lists, re-sorts them by HistoryEntry's
	 * natural order and notifies at its sorted index.
	 */
	override fun restoreItem() {
		if (itemsForDeletion.isEmpty()) return

		val deletedItem = itemsForDeletion.pop()
		synchronized(contentFull) {
			contentFull.add(deletedItem)
			contentFull.sort()
		}
		contentDisplayed.add(deletedItem)
		contentDisplayed.apply { sort() }
		notifyItemInserted(contentDisplayed.indexOf(deletedItem))
	}

	override val callTypeSelected: CallType
		get() = callTypeFilter.lastType

	/**
	 * position indexes contentDisplayed. Removal from both lists is by equality, and the entry is
	 * kept on the undo stack rather than discarded.
	 */
	private fun removeItemFromList(position: Int) {
		val itemToRemove = contentDisplayed[position]
		contentDisplayed.remove(itemToRemove)
		synchronized(contentFull) {
			contentFull.remove(itemToRemove)
		}
		itemsForDeletion.push(itemToRemove)
		notifyItemRemoved(position)
		historyPresenter.showDeleteMsg(R.string.t_history_entry_deleted)
	}

	private val callTypeFilter = CallTypeFilter()

	/**
	 * The setter only starts an asynchronous filter. lastType changes once performFiltering runs,
	 * so reading right after a set can still return the previous type.
	 */
	override var callSwitchSelected: CallType
		get() = callTypeFilter.lastType
		set(value) {
			callTypeFilter.filter(value.name)
		}

	override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
		super.onAttachedToRecyclerView(recyclerView)
		parentRecycler = recyclerView
	}

	override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
		parentRecycler = null
		super.onDetachedFromRecyclerView(recyclerView)
	}

	inner class HistorySelectedViewHolder(
			override val containerView: View,
			val playable: Boolean
	):
			RecyclerView.ViewHolder(containerView), LayoutContainer {

		val playSelected: ConstraintLayout = containerView.findViewById(R.id.playingSound)
		val titleSelected: TextView = containerView.findViewById(R.id.channelInfo)
		val statusImage: ImageView = containerView.findViewById(R.id.status_image2)
		val creationTime: TextView = containerView.findViewById(R.id.tvTime2)
		val creationDate: TextView = containerView.findViewById(R.id.tvDate2)
		val lengthPlayTime: TextView? = if (playable) containerView.findViewById(R.id.playTime) else null
		val playProgress: SeekBar? = if (playable) containerView.findViewById(R.id.pbPlayed) else null
		val playStopImage: ImageView? = if (playable) containerView.findViewById(R.id.playImage) else null
		val playCircle: CircleView? = if (playable) containerView.findViewById(R.id.playCircle) else null

	}

	/**
	 * Entries with no playable get view type 1 (the missed-call layout). All others get 0.
	 */
	override fun getItemViewType(position: Int): Int {
		val historyEntryConcrete: HistoryEntry = contentDisplayed[position]
		return when (historyEntryConcrete.playable) {
			null -> 1
			else -> 0
		}
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
		return when (viewType) {
			// playable=false leaves every player view in the holder null, so bind code reaches
			// them through safe calls.
			1 -> HistorySelectedViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.history_view_missed, parent, false), false)
			else -> HistorySelectedViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.history_view_selected, parent, false), true)
		}
	}

	override fun notifyCurrentItemChanged() {
		// Posted to the main thread because RecyclerView notifications must come from there.
		runOnMainThread {
			historyPresenter.historyEntry?.let { notifyItemChanged(it) }
		}
	}

	/**
	 * The playPosition or selected value goes along as a payload. onBindViewHolder with payloads
	 * is not overridden, so a full bind still runs. An entry with neither playable nor journalId
	 * sends no notification.
	 */
	override fun notifyItemChanged(item: HistoryEntry) {
		if (item.playable != null) {
			notifyItemChanged(contentDisplayed.indexOf(item), item.playable?.playPosition)
		} else if (item.journalId != null) {
			notifyItemChanged(contentDisplayed.indexOf(item), item.selected)
		}
	}

	override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
		val typeHolder = holder as HistorySelectedViewHolder
		bindViewHolder(typeHolder, position)
	}

	/**
	 * Click listeners capture the entry but read holder.adapterPosition when clicked, because the
	 * row may have moved after binding.
	 */
	private fun bindViewHolder(holder: HistorySelectedViewHolder, position: Int) {
		val historyEntryConcrete: HistoryEntry = contentDisplayed[position]
		holder.titleSelected.text = historyEntryConcrete.title
		holder.creationTime.text = targetTimeFormat.format(historyEntryConcrete.createdAt)
		holder.creationDate.text = targetDateFormat.format(historyEntryConcrete.createdAt)
		holder.statusImage.setImageResource(historyEntryConcrete.drawableRes)

		holder.playSelected.setBackgroundResource(
				if (historyEntryConcrete.selected) backgroundSelected else backgroundUnselected
		)

		// Missed entries only support tap-to-select, so the player setup below is skipped.
		if (historyEntryConcrete.playable == null) {
			holder.playSelected.setOnClickListener {
				onItemSelected(historyEntryConcrete)
				notifyItemChanged(holder.adapterPosition, historyEntryConcrete)
			}
			return
		}

		// A null length shows as 00:00:00.
		holder.lengthPlayTime?.text = timeFormat.format(Date((historyEntryConcrete.playable?.length ?: 0).toLong()))

		// play/stop/load checker
		historyEntryConcrete.playable.let {
			// Not loaded shows the download icon, playing shows stop, stopped shows play, and an
			// unknown playing state falls back to download.
			if (it != null && !it.loaded) {
				holder.playStopImage?.setImageResource(historyDownload)
			} else {
				if (it?.playing == true) holder.playStopImage?.setImageResource(historyStop)
				else if (it?.playing == false) holder.playStopImage?.setImageResource(historyPlay)
				else holder.playStopImage?.setImageResource(historyDownload)
			}
		}

		// seek bar loaded check
		historyEntryConcrete.playable.let {
			// Progress is a percentage. playPosition 30000 with length 120000 gives 25. A zero
			// length is skipped so nothing divides by zero.
			val playable = it?.length?.takeIf { len -> len > 0 }
			if (playable != null) {
				holder.playProgress?.progress = (it?.playPosition ?: 0) * 100 / playable
			}
			if (it != null && !it.loaded) {
				holder.playProgress?.progress = 0
			}
			// Seeking is only possible on a selected, loaded entry.
			holder.playProgress?.isEnabled = historyEntryConcrete.selected && historyEntryConcrete.playable?.loaded ?: false
		}

		// circle animation
		holder.playCircle?.let{ circle ->
			val playable = historyEntryConcrete.playable
			// While a selected entry downloads, the spinner starts only if the circle has no
			// animation attached, so repeated rebinds don't reset it.
			if (playable?.downloading ?: false && historyEntryConcrete.selected) {
				circle.also {
					if (circle.animation == null) {
						it.angle = 0f
						val anim: Animation = CircleAngleAnimation(circle, 360)
						anim.duration = 2000
						circle.startAnimation(anim)
					}
					it.visibility = View.VISIBLE
				}
			} else {
				circle.also {
					circle.clearAnimation()
					it.visibility = View.INVISIBLE
				}
			}
		}


		holder.playSelected.setOnClickListener {
			onItemSelected(historyEntryConcrete)
			notifyItemChanged(holder.adapterPosition, historyEntryConcrete.playable?.playPosition)
		}

		holder.playStopImage?.setOnClickListener {
			selectAndPlay(historyEntryConcrete)
			notifyItemChanged(holder.adapterPosition, historyEntryConcrete.playable?.playPosition)
		}

		// Acts only on user drags of the presenter's current entry, and only while it is selected,
		// loaded and non-empty. Progress 25 with length 120000 stores 30000. The player is told to
		// seek only while playing; otherwise the position is just kept for later.
		holder.playProgress?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
			override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
				historyPresenter.historyEntry
					?.takeIf { fromUser && it.selected && it.playable?.loaded ?: false && it.playable?.length ?: 0 > 0 }
					?.let {
						val newPlayPosition = progress * (it.playable?.length ?: 1) / 100
						it.playable?.playPosition = newPlayPosition
						if (it.playable?.playing ?: false) {
							historyPresenter.seekToPosition(newPlayPosition)
						}
					}
			}

			override fun onStartTrackingTouch(seekBar: SeekBar?) {}
			override fun onStopTrackingTouch(seekBar: SeekBar?) {}
		})
	}

	/**
	 * The channel permission is checked first. The entry must then be newer than now minus time()
	 * and longer than 1000. With a 7-day span, an entry from 8 days ago is rejected. Each failure
	 * tells the user why.
	 */
	private fun checkCanPlay(historyEntry: HistoryEntry): Boolean {
		val playable = historyEntry.playable
		val channelId = playable?.channelId
		if (channelId != null) {
			if (!canListenChannel(channelId.toInt())) {
				historyPresenter.notifyUser(R.string.no_permissions_to_listen)
				return false
			}
		}

		val toKeep = Date(Date().time - time())
		if (playable == null || !toKeep.before(historyEntry.createdAt) || playable.length <= 1000) {
			historyPresenter.notifyUser(R.string.t_history_file_not_valid)
			return false
		}
		return true
	}

	/**
	 * Selection happens before the check, so a refused entry still ends up selected. A null
	 * playing state does nothing.
	 */
	private fun selectAndPlay(historyEntry: HistoryEntry) {
		if (!historyEntry.selected) onItemSelected(historyEntry)

		if (!checkCanPlay(historyEntry)) return

		val playing = historyEntry.playable?.playing
		if (playing == true) {
			historyPresenter.stopPlay()
		} else if (playing == false) {
			historyPresenter.downloadAndPlay(historyEntry)
		}
	}

	/**
	 * Tapping the current entry toggles it. Tapping another entry clears the old selection, stops
	 * it and rewinds it to 0 if it was playing, then selects the new one and shows its call
	 * actions.
	 */
	private fun onItemSelected(historyEntry: HistoryEntry) {
		if (historyPresenter.historyEntry == historyEntry) {
			historyEntry.selected = !historyEntry.selected
			if (historyEntry.selected) {
				historyPresenter.showCallActions(historyEntry)
			} else {
				historyPresenter.hideCallActions()
			}
		}
		else {
			// clear previous selection
			historyPresenter.historyEntry
					?.takeIf { it.selected }
					?.let {
						it.selected = false
						if (it.playable?.playing ?: false) {
							historyPresenter.stopPlay()
							it.playable?.playPosition = 0
							it.playable?.playing = false
						}
						notifyItemChanged(it)
					}

			historyEntry.selected = true
			historyPresenter.showCallActions(historyEntry)
		}
	}

	/**
	 * Over capacity, both lists are merged, sorted newest first and cut to the limit. With
	 * capacity 100, 95 held and 10 new, the 100 newest of 105 are kept. Otherwise new items are
	 * appended unsorted, because publishResults sorts later.
	 */
	override fun insertItems(newItems: List<HistoryEntry>, maxHistoryCapacity: Int) {
		synchronized(contentFull) {

			if ((contentFull.size + newItems.size) > maxHistoryCapacity) {
				val combined = ArrayList(contentFull)
				combined.addAll(newItems)

				if (combined.size > 1) {
					combined.sortByDescending { it.createdAt }
				}

				contentFull.clear()
				contentFull.addAll(combined.subList(0, maxHistoryCapacity.coerceAtMost(combined.size)))
			} else {
				contentFull.addAll(newItems)
			}

			// Reruns the current filter so the new items reach contentDisplayed.
			callTypeFilter.refreshFilter()

			if (newItems.isNotEmpty()) {
				runOnMainThread { parentRecycler?.layoutManager?.scrollToPosition(0) }
			}
		}
	}

	/**
	 * Only contentFull is emptied. Visible rows stay until the next filter run.
	 */
	override fun clearItems() {
		synchronized(contentFull) {
			contentFull.clear()
		}
	}

	inner class CallTypeFilter : Filter() {
		/**
		 * Starts on GROUP, which shows every entry.
		 */
		var lastType: CallType = CallType.GROUP

		fun refreshFilter() {
			filter(lastType.name)
		}

		/**
		 * Runs on the Filter worker thread. Any name other than INDIVIDUAL or MISSED falls back to
		 * GROUP, and the chosen type is recorded in lastType.
		 */
		override fun performFiltering(callType: CharSequence?): FilterResults {
			synchronized(contentFull) {
				val filteredList: ArrayList<HistoryEntry> = when(callType) {
					CallType.INDIVIDUAL.name -> {
						lastType = CallType.INDIVIDUAL

						val individualCalls = contentFull.filter{
							it.type.isIndividual
						}
						ArrayList(individualCalls)
					}
					CallType.MISSED.name -> {
						lastType = CallType.MISSED

						val missedCalls = contentFull.filter {
							it.type.isMissed
						}
						ArrayList(missedCalls)
					}
					else -> {
						lastType = CallType.GROUP
						ArrayList(contentFull)
					}
				}
				return FilterResults().apply { values = filteredList }
			}
		}

		/**
		 * Runs on the main thread. Both lists are sorted before diffing so DiffUtil compares them
		 * in display order, and contentDisplayed is swapped before dispatching updates so the
		 * adapter's count matches the diff.
		 */
		override fun publishResults(callType: CharSequence?, results: FilterResults?) {
			synchronized(contentDisplayed) {
				val oldList = ArrayList(contentDisplayed.sorted())
				val castResults: ArrayList<HistoryEntry> = (results?.values) as? ArrayList<HistoryEntry> ?: ArrayList()
				val filteredResults = castResults.sorted()
				val newList = ArrayList<HistoryEntry>(filteredResults)

				val diffResult: DiffUtil.DiffResult = DiffUtil.calculateDiff(HistoryDiffCallback(oldList, newList))
				contentDisplayed = newList
				diffResult.dispatchUpdatesTo(this@HistoryListAdapter)
				historyPresenter.scrollToTop()
			}
		}

	}

	inner class HistoryDiffCallback(private val oldItems: List<HistoryEntry>, private val newItems: List<HistoryEntry>)
			:	DiffUtil.Callback() {

		override fun areItemsTheSame(oldPos: Int, newPos: Int): Boolean {
			// Identity, not equality: the same entry object counts as the same row even after its
			// fields change.
			return oldItems[oldPos] === newItems[newPos]
		}

		override fun getOldListSize(): Int {
			return oldItems.size
		}

		override fun getNewListSize(): Int {
			return newItems.size
		}

		override fun areContentsTheSame(oldPos: Int, newPos: Int): Boolean {
			// Equality decides whether a kept row must be rebound.
			return oldItems[oldPos] == newItems[newPos]
		}
	}
}
