/*
 * Screen where the current user changes their password: the Reset button checks the three fields
 * locally, then hands the old and new password, SHA-1 hashed when HashUtils.useHash() is on, to
 * the feature's doPasswordChange and shows each code emitted by resetPasswordSubject. The whole UI
 * is driven by the single integer lastResult through updateUI. Negative values are screen states,
 * 0 is success and other values are error codes mapped to strings. lastResult is written to
 * default SharedPreferences in onPause and read back in onResume. Connection events switch the
 * screen between idle and no-network, and Logout or losing the allow_stngs permission closes it.
 */
package com.norvivex.flex.features.reset_password

import android.app.Activity
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.norvivex.flex.R
import com.norvivex.flex.Settings
import com.norvivex.flex.app.main.view.BaseActivity
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.connection.ConnectionManager
import com.norvivex.flex.service.managers.connection.IConnectionObserver
import com.norvivex.flex.service.managers.connection.IConnectionState
import com.norvivex.flex.service.managers.user.IUserObserver
import com.norvivex.flex.service.managers.user.UserManager
import com.norvivex.flex.service.model.User
import com.norvivex.flex.utils.HashUtils
import com.norvivex.flex.utils.PasswordValidator
import io.reactivex.android.schedulers.AndroidSchedulers

class ResetPasswordActivity : BaseActivity(), IConnectionObserver {

    companion object {
        /**
         * Only C_ERR is ever written, holding lastResult; the other three keys are only removed in
         * saveConfig.
         */
        const val C_CUR = "rpa_cur"
        const val C_NEW1 = "rpa_new1"
        const val C_NEW2 = "rpa_new2"
        const val C_ERR = "rpa_err"

        /**
         * Kept in the companion, so it is shared by every instance and outlives activity
         * recreation within the process.
         */
        var lastResult: Int = -1

        /**
         * The states are negative so they cannot collide with result code 0 or the positive error
         * codes.
         */
        const val STATE_IDLE = -1;          /** состояние R.color.green_3 */
        const val STATE_IN_PROGRESS = -2;   /** состояние R.color.green_3 */
        const val STATE_NO_NETWORK = -3;    /** состояние R.color.red_1 */

    }

    /**
     * Null until onCreate, so every use goes through let and is skipped while null.
     */
    var preferences: SharedPreferences? = null

    val resetPasswordFeature = FeatureHelper<ResetPasswordFeature>(ResetPasswordFeature::class.java)

    val userObserver: IUserObserver = UserObserver()

    /**
     * Codes 13–16 are set by the local checks in the Reset handler, while any other code reaching
     * lastResult, including those emitted by resetPasswordSubject, is mapped here too; the
     * negative states map to "undefined", but updateUI hides the result text in those states.
     */
    private fun getLastResultStr(): String {
        when (lastResult) {
            0 -> return resources.getString(R.string.rpa_ok)
            1 -> return resources.getString(R.string.rpa_err1)
            2 -> return resources.getString(R.string.rpa_err2)
            3 -> return resources.getString(R.string.rpa_uniq_require)
            13 -> return resources.getString(R.string.rpa_err3)
            14 -> return resources.getString(R.string.rpa_minimum_length_require)
            15 -> return resources.getString(R.string.rpa_symbols_require)
            16 -> return resources.getString(R.string.rpa_userid_require)
            else -> return "undefined"
        }

    }

   internal inner class UserObserver: IUserObserver {
       override fun onUserAdd(user: User) {}

       override fun onUserUpdate(user: User) {}

       override fun onUserRemove(user: User) {}

       override fun onListUpdated() {}

       override fun onCurrentUserUpdate() {
           val managers = ServiceManagers.get(UserManager::class.java)
           // A missing manager, user or config entry all fall back to "0", which closes the
           // screen.
           val allow_stngs = managers?.currentUser?.getConfig("allow_stngs", "0") ?: "0"
           if(allow_stngs == "0") finish()
       }

   }

    /**
     * The null state, and any state other than Synchronised or Logout, shows the no-network state;
     * Synchronised resets to idle, replacing whatever result was on screen.
     */
    override fun onConnectionStateChanged(state: IConnectionState?) {
        this.runOnUiThread(Runnable {
            when (state?.getState()) {
                IConnectionState.State.Synchronised -> {
                    onResultPasswordChange(STATE_IDLE)
                }
                IConnectionState.State.Logout -> {
                    finish()
                }
                else -> {
                    onResultPasswordChange(STATE_NO_NETWORK)
                }
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must be assigned before the saveConfig call below, which writes through it.
        preferences = PreferenceManager.getDefaultSharedPreferences(this)

        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        setContentView(R.layout.activity_reset_password)

        // Only a fresh start clears the fields and resets the stored result; on recreation the
        // static lastResult and the restored field texts are kept.
        if (savedInstanceState == null) {
            saveConfig(true)
        }

        // регистрация обработчика на событие
        findViewById<Button>(R.id.btnReset).setOnClickListener {
            // 0 - успешная смена пароля
            if (lastResult == 0) {
                // After a success the button shows the OK text, so a second tap just closes the
                // screen.
                finish()
                return@setOnClickListener
            }

            val curPass = findViewById<EditText>(R.id.etCurP).text.toString()
            val pass = findViewById<EditText>(R.id.etP1).text.toString()
            val pass2 = findViewById<EditText>(R.id.etP2).text.toString()

            // Checks run in a fixed order and stop at the first failure: for example, a short new
            // password typed differently twice reports 13, not 14.
            if (pass != pass2) {
                onResultPasswordChange(13)
                return@setOnClickListener
            }
            // The length, pattern and login checks apply only when hashing is enabled.
            if (HashUtils.useHash() && !PasswordValidator.validateLength(pass)) {
                onResultPasswordChange(14)
                return@setOnClickListener
            }
            if (HashUtils.useHash() && !PasswordValidator.validateRegexp(pass)) {
                onResultPasswordChange(15)
                return@setOnClickListener
            }
            resetPasswordFeature.use {
                // Needs the feature's current user, so this check runs inside use, unlike the
                // others.
                if(HashUtils.useHash() && !PasswordValidator.validateLoginEquals(it.getCurrentUser().name, pass)) {
                    onResultPasswordChange(16)
                    return@use
                }
                // The request starts from doOnSubscribe, so this chain is already attached to the
                // subject when doPasswordChange runs. Each emitted code goes to
                // onResultPasswordChange, completion closes the screen, and errors are only
                // printed.
                it.resetPasswordSubject
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe {
                            if(HashUtils.useHash()) onStartPasswordChange(HashUtils.getSha1Hash(curPass), HashUtils.getSha1Hash(pass))
                            else onStartPasswordChange(curPass, pass)

                        }
                        .doOnNext { onResultPasswordChange(it) }
                        .doOnComplete { finish() } // авто возврат в предыдущий Activity после успешно завершенной операции
                        .subscribe( {}, {it.printStackTrace()} )
            }
        }

        // вернуться в пред activity
        findViewById<ImageView>(R.id.rpa_arrow_back).setOnClickListener {
            finish()
        }

        // Returning false from onResetEdit leaves the keyboard's default editor action in place;
        // any edit action or focus change clears the previous result message.
        findViewById<EditText>(R.id.etCurP).setOnEditorActionListener { v, actionId, event -> onResetEdit() }
        findViewById<EditText>(R.id.etP1).setOnEditorActionListener { v, actionId, event -> onResetEdit() }
        findViewById<EditText>(R.id.etP2).setOnEditorActionListener { v, actionId, event -> onResetEdit() }

        findViewById<EditText>(R.id.etCurP).setOnFocusChangeListener { v, hasFocus -> onResetEdit() }
        findViewById<EditText>(R.id.etP1).setOnFocusChangeListener { v, hasFocus -> onResetEdit() }
        findViewById<EditText>(R.id.etP2).setOnFocusChangeListener { v, hasFocus -> onResetEdit() }

        findViewById<TextView>(R.id.hint).apply {
            // The hint is shown only when the extra password rules above are enforced.
            visibility = if(HashUtils.useHash()) View.VISIBLE else View.GONE
        }

        // Paired with the unregister in onDestroy, unlike the connection observer, which follows
        // onResume and onPause.
        ServiceManagers.registerObserver(userObserver)

    } // onCreate

    private fun onResetEdit(): Boolean {
        lastResult = STATE_IDLE
        updateUI()
        return false
    } // onResetEdit

    private fun updateUI(){

        // Returns early if the layout has no result view, for example before setContentView has
        // run.
        if (findViewById<TextView>(R.id.rpa_result) == null) return

        val green = resources.getColor(R.color.green_3)
        val gray = resources.getColor(R.color.gray_6)
        val red = resources.getColor(R.color.red_1)

        // The text is always refreshed; the branches below decide whether it is visible.
        findViewById<TextView>(R.id.rpa_result).setText(getLastResultStr())

        findViewById<TextView>(R.id.rpa_title).text = resources.getString(R.string.rpa_title)
        findViewById<TextView>(R.id.rpa_title).setTextColor(green)

        when (lastResult) {
            // Idle hides the progress bar and result and enables input.
            STATE_IDLE -> {
                findViewById<ProgressBar>(R.id.rpa_progress).visibility = View.GONE

                findViewById<TextView>(R.id.rpa_result).visibility = View.GONE
                findViewById<TextView>(R.id.rpa_result).setTextColor(green)

                findViewById<EditText>(R.id.etCurP).isEnabled = true
                findViewById<EditText>(R.id.etP1).isEnabled = true
                findViewById<EditText>(R.id.etP2).isEnabled = true
                findViewById<Button>(R.id.btnReset).isEnabled = true
                findViewById<Button>(R.id.btnReset).text = resources.getString(R.string.rpa_btn_do)
            } // STATE_IDLE
            // No network disables all input and turns the title red with the network error text.
            STATE_NO_NETWORK -> {
                findViewById<ProgressBar>(R.id.rpa_progress).visibility = View.GONE

                findViewById<TextView>(R.id.rpa_result).visibility = View.GONE
                findViewById<TextView>(R.id.rpa_result).setTextColor(green)

                findViewById<TextView>(R.id.rpa_title).text = resources.getString(R.string.network_error)
                findViewById<TextView>(R.id.rpa_title).setTextColor(red)

                findViewById<EditText>(R.id.etCurP).isEnabled = false
                findViewById<EditText>(R.id.etP1).isEnabled = false
                findViewById<EditText>(R.id.etP2).isEnabled = false
                findViewById<Button>(R.id.btnReset).isEnabled = false
                findViewById<Button>(R.id.btnReset).text = resources.getString(R.string.rpa_btn_do)
            } // STATE_NO_NETWORK
            // In progress shows the progress bar and disables input until a result arrives.
            STATE_IN_PROGRESS -> {
                findViewById<ProgressBar>(R.id.rpa_progress).visibility = View.VISIBLE

                findViewById<TextView>(R.id.rpa_result).visibility = View.GONE
                findViewById<TextView>(R.id.rpa_result).setTextColor(green)

                findViewById<EditText>(R.id.etCurP).isEnabled = false
                findViewById<EditText>(R.id.etP1).isEnabled = false
                findViewById<EditText>(R.id.etP2).isEnabled = false
                findViewById<Button>(R.id.btnReset).isEnabled = false
                findViewById<Button>(R.id.btnReset).text = resources.getString(R.string.rpa_btn_do)
            } // STATE_IN_PROGRESS
            // Success shows the green message and relabels the button, which the click handler
            // then treats as close.
            0 -> {
                findViewById<ProgressBar>(R.id.rpa_progress).visibility = View.GONE

                findViewById<TextView>(R.id.rpa_result).visibility = View.VISIBLE
                findViewById<TextView>(R.id.rpa_result).setTextColor(green)

                findViewById<EditText>(R.id.etCurP).isEnabled = true
                findViewById<EditText>(R.id.etP1).isEnabled = true
                findViewById<EditText>(R.id.etP2).isEnabled = true
                findViewById<Button>(R.id.btnReset).isEnabled = true
                findViewById<Button>(R.id.btnReset).text = resources.getString(R.string.rpa_btn_ok)
            } // Success
            else -> { // ошибки
                findViewById<ProgressBar>(R.id.rpa_progress).visibility = View.GONE

                findViewById<TextView>(R.id.rpa_result).visibility = View.VISIBLE
                findViewById<TextView>(R.id.rpa_result).setTextColor(gray)

                findViewById<EditText>(R.id.etCurP).isEnabled = true
                findViewById<EditText>(R.id.etP1).isEnabled = true
                findViewById<EditText>(R.id.etP2).isEnabled = true
                findViewById<Button>(R.id.btnReset).isEnabled = true
                findViewById<Button>(R.id.btnReset).text = resources.getString(R.string.rpa_btn_do)
            }
        }
    } // updateUI

    /**
     * onResume calls this first; the connection callback that follows right after replaces the
     * loaded value with idle or no-network unless the state is Logout.
     */
    private fun loadConfig() {
        preferences?.let { pref ->
            lastResult = pref.getInt(C_ERR, STATE_IDLE)
            updateUI()
        }
    }

    /**
     * The three C_ keys are always removed; IS_RESET also clears the fields and sets lastResult to
     * idle before it is stored.
     */
    private fun saveConfig(IS_RESET:Boolean = false) {
        if (IS_RESET) {
            lastResult = STATE_IDLE
            findViewById<EditText>(R.id.etCurP).setText("")
            findViewById<EditText>(R.id.etP1).setText("")
            findViewById<EditText>(R.id.etP2).setText("")
            findViewById<TextView>(R.id.rpa_result).setText("")
        }
        preferences?.let { pref ->
            with (pref.edit()) {
                remove(C_CUR)
                remove(C_NEW1)
                remove(C_NEW2)
                putInt(C_ERR, lastResult)
                apply()
            }
        }
    }


    /**
     * The current connection state is replayed at once, so the screen shows the right state even
     * when no event arrives.
     */
    override fun onResume() {
        super.onResume()
        loadConfig()
        ServiceManagers.registerObserver(this)
        val managers = ServiceManagers.get(ConnectionManager::class.java)
        onConnectionStateChanged(managers?.connectionState)
    }

    override fun onPause() {
        // Stores the current lastResult without clearing the fields, so loadConfig can restore it
        // on resume.
        saveConfig()
        hideKeyboard()
        super.onPause()
        ServiceManagers.unregisterObserver(this)
    }

    override fun onDestroy() {
        ServiceManagers.unregisterObserver(userObserver)
        super.onDestroy()
    }

    /**
     * Puts the UI into the in-progress state before sending the request, so the fields and button
     * are disabled while it runs.
     */
    fun onStartPasswordChange(old_pass:String, new_pass:String)  {
        lastResult = STATE_IN_PROGRESS
        updateUI()
        resetPasswordFeature.use {
            it.doPasswordChange(old_pass, new_pass)
        }
    }

    fun onResultPasswordChange(result:Int) {
        lastResult = result
        // The etP1 null check skips the success side effects when the layout is not present.
        if(lastResult == 0 && findViewById<EditText>(R.id.etP1) != null) {

            val settings = Settings(this)
            // After a successful change the stored password is cleared, and the two flags below
            // are set so that a password-saving prompt is asked again.
            settings.setPassword("")          // сброс пароля. надо авторизоваться

            preferences?.let { pref ->
                with (pref.edit()) {
                    putBoolean("userphrase_save_ask", true)
                    putBoolean("userphrase_save", false)
                    apply()
                }
            }

        } // результат операции смены пароля
        updateUI()
    }

    private fun hideKeyboard() {
        val inputMethodManager = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        // Skipped when no view has focus, since there is then no window token to pass.
        if (currentFocus != null)
            inputMethodManager!!.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
    }


}
