/*
 * Describes a text input dialog by title, optional message, hint, prefilled text and input type,
 * whose button callback receives the entered string. Equality compares the resource ids, the text
 * and the button label.
 */
package com.norvivex.flex.features.indoor.common_entities

import androidx.annotation.StringRes

data class IndoorInputDialog(
  @StringRes val titleRes: Int,
  @StringRes val messageRes: Int? = null,
  @StringRes val hintRes: Int? = null,
  val text: String? = null,
  val inputType: Int? = null,
  @StringRes val btnLabelRes: Int = 0,
  val btnAction: ((String) -> Unit)? = null,
  val doOnCancel: (() -> Unit)? = null,
) {

  // Input type and callbacks are not part of equality
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as IndoorInputDialog

    if (titleRes != other.titleRes) return false
    if (messageRes != other.messageRes) return false
    if (hintRes != other.hintRes) return false
    // Strings compare by content here.
    if (text != other.text) return false

    return btnLabelRes == other.btnLabelRes
  }

  override fun hashCode(): Int {
    // Null message or hint ids are skipped rather than hashed as zero; e.g. titleRes 5 with both
    // null and btnLabelRes 0 hashes to 31 * 5 + 0 = 155.
    var result = titleRes
    messageRes?.let { result = 31 * result + it }
    hintRes?.let { result = 31 * result + it }
    text?.let { result = 31 * result + (hintRes?.hashCode() ?: 0) }
    return 31 * result + btnLabelRes
  }
}
