package com.norvivex.flex.features.indoor.common_entities

import com.norvivex.flex.R

/**
 * Indoor error titled with the server exchange error string, no description.
 */
class IndoorExceptionServerExchange() : IndoorException(R.string.server_exchange_error)
