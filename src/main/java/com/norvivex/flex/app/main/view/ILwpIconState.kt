/*
 * Contract for a view that can display its Lwp state icon.
 */
package com.norvivex.flex.app.main.view

interface ILwpIconState {
	
	fun showLwpStateIcon()
	
}
