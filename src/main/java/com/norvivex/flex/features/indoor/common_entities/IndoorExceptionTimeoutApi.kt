package com.norvivex.flex.features.indoor.common_entities

/**
 * Indoor error passing zero as title resource and no description.
 */
class IndoorExceptionTimeoutApi() : IndoorException(0)
