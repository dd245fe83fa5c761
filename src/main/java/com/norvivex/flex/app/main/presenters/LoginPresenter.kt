/*
 * Empty ViewModel that declares no state or methods of its own.
 */
package com.norvivex.flex.app.main.presenters

import androidx.lifecycle.ViewModel

class LoginPresenter : ViewModel()
