/*
 * Holds string resource ids for a message and an optional button label, plus an optional click
 * callback. Equality and hashing use only the two ids.
 */
package com.norvivex.flex.features.indoor.common_entities

import androidx.annotation.StringRes

data class IndoorMessage(
	@StringRes val messageRes: Int,
	@StringRes val btnLabelRes: Int = 0,
	val btnAction: (() -> Unit)? = null
) {

	// btnAction is not part of equality
	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (javaClass != other?.javaClass) return false

		other as IndoorMessage

		if (messageRes != other.messageRes) return false
		return btnLabelRes == other.btnLabelRes
	}

	override fun hashCode(): Int {
		// Combines both ids: for example, 5 and 2 give 157.
		return messageRes * 31 + btnLabelRes
	}
}
