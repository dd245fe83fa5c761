/*
 * Sealed base of indoor errors, holding title and description resource ids.
 */
package com.norvivex.flex.features.indoor.common_entities

import androidx.annotation.StringRes

sealed class IndoorException(
  @StringRes val titleRes: Int,
  @StringRes val descrRes: Int = 0
) : Throwable()
