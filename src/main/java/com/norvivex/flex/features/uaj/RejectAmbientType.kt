/*
 * Base for rejection kinds; each subclass supplies its fixed type string.
 */
package com.norvivex.flex.features.uaj

abstract class RejectAmbientType(val typeString: String)
