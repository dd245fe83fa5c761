/*
 * Describes a dialog by title, description and button label resources plus optional button and
 * cancel callbacks, comparing dialogs by their text alone.
 */
package com.norvivex.flex.features.indoor.common_entities

import androidx.annotation.StringRes

data class IndoorDialog(
  @StringRes val titleRes: Int,
  val descr: FormattedString,
  @StringRes val btnLabelRes: Int = 0,
  val btnAction: (() -> Unit)? = null,
  val doOnCancel: (() -> Unit)? = null,
) {

  // Callbacks are not part of equality
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as IndoorDialog

    if (titleRes != other.titleRes) return false
    // FormattedString does not override equals, so this matches only the very same instance.
    if (descr != other.descr) return false

    return btnLabelRes == other.btnLabelRes
  }

  override fun hashCode(): Int {
    var result = titleRes
    // The 31 multiplier makes the order of fields matter in the hash.
    result = 31 * result + descr.hashCode()
    result = 31 * result + btnLabelRes
    return result
  }

  class FormattedString(@StringRes val stringRes: Int, vararg val args: Int)
}
