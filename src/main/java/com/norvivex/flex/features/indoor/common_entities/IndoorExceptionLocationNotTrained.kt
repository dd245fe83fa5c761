package com.norvivex.flex.features.indoor.common_entities

import com.norvivex.flex.R

/**
 * Indoor error titled with the location-not-trained string, without a description.
 */
class IndoorExceptionLocationNotTrained : IndoorException(R.string.location_not_trained)
