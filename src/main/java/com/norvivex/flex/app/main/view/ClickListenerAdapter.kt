/*
 * Lets a lambda act as a View.OnClickListener, passing it each clicked view.
 */
package com.norvivex.flex.app.main.view

import android.view.View

class ClickListenerAdapter(private val function: (view: View) -> Unit) : View.OnClickListener {

    override fun onClick(view: View) {
        function(view)
    }

}
