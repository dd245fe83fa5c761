/*
 * Open base for responses. Its defaults mean failure with an empty message.
 */
package com.norvivex.connectiongateway.retrofit.beans

open class BaseResponse (
    val success: Boolean = false,
    val message: String = ""
)
