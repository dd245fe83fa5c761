/*
 * Carries an operation's outcome as a success flag plus optional data or an IndoorException; the
 * data-only constructor always marks success.
 */
package com.norvivex.flex.features.indoor.common_entities

class InResult<T>(
  val isSuccess: Boolean,
  val data: T? = null,
  private val error: IndoorException? = null
) {

  companion object {
    fun <T> success(data: T) = InResult(true, data)

    fun <T> failure(error: IndoorException) = InResult<T>(false, error = error)
  }

  constructor(data: T? = null) : this(true, data, null)

  /**
   * Computed once from isSuccess when the object is built.
   */
  val isFailure = isSuccess.not()

  fun getOrNull(): T? {
    return data
  }

  /**
   * Null data yields the default even when isSuccess is true.
   */
  fun getOrDefault(default: T): T {
    return data ?: default
  }

  fun getErrorOrNull(): IndoorException? {
    return error
  }
}
