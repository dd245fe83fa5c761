/*
 * Empty class with no fields or behaviour of its own.
 */
package com.norvivex.flex.features.fdx_call.data.model

class PttUpdateEntity
