/*
 * An indoor exception for an unsupported API version, which passes 0 to IndoorException.
 */
package com.norvivex.flex.features.indoor.common_entities

class ApiVersionIsNotSupportedExc: IndoorException(0)
