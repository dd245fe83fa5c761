/*
 * IndoorException subtype passing 0, so callers can tell it apart only by type.
 */
package com.norvivex.flex.features.indoor.common_entities

class NotAvailableBtAdapterExc : IndoorException(0)
