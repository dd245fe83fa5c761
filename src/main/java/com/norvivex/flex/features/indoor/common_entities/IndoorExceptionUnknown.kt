package com.norvivex.flex.features.indoor.common_entities

import com.norvivex.flex.R

/**
 * Indoor error titled with the generic other-error string, without description.
 */
class IndoorExceptionUnknown() : IndoorException(R.string.indoor_other_error)
