package com.norvivex.flex.features.indoor.common_entities

import com.norvivex.flex.R

/**
 * Indoor error titled with the too-early HTTP string, without description.
 */
class IndoorExceptionTooEarly() : IndoorException(R.string.http_too_early)
