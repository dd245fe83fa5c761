/*
 * One-method contract for dropping an error state; UserLocatingCase extends it.
 */
package com.norvivex.flex.features.indoor.presentation.interfaces

interface ErrorStateClearable {

    /**
     * сбрасывает состояние ошибки
     */
    fun clearErrorState()
}
