package com.norvivex.flex.features.indoor.common_entities

import com.norvivex.flex.R

/**
 * Indoor error with both a title and an extended description resource.
 */
class IndoorExceptionNoGps : IndoorException(
  R.string.indoor_grs_disabled_warning,
  R.string.indoor_grs_disabled_warning_ext
)
