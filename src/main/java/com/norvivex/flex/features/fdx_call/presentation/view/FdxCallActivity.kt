package com.norvivex.flex.features.fdx_call.presentation.view

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import com.norvivex.flex.R
import com.norvivex.flex.app.main.view.BaseActivity
import com.norvivex.flex.common.extension.toast
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.fdx_call.domain.sip.FdxCallStateMachineImpl
import com.norvivex.flex.features.fdx_call.presentation.FdxCallFeature
import com.norvivex.flex.features.fdx_call.presentation.user_list.ConnectedUsersButton
import com.norvivex.flex.features.fdx_call.presentation.user_list.UsersListView
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.ptt.PttManager
import io.reactivex.android.schedulers.AndroidSchedulers
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Screen of a started full-duplex call (FdxCallNavigation.startCall): who is in the call, who
 * talks, PTT and hang-up. It closes itself when the call leaves SessionStarted.
 */
class FdxCallActivity : BaseActivity() {

    private val viewModel: FdxCallViewModel by viewModel()
    private val fdxCallFeature = FeatureHelper(FdxCallFeature::class.java)
    private lateinit var usersListView: UsersListView

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fdx_call)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        usersListView = UsersListView(this)
        val usersButton = findViewById<ConnectedUsersButton>(R.id.display_userlist_button)
        usersButton.setOnClickListener { usersListView.showPopupWindowOver(usersButton) }

        viewModel.callActiveUsers.observe(this, { users ->
            usersButton.setUsersCount(users.size)
            usersListView.updateUserList(users.toMutableList())
        })
        viewModel.lastTalkingUser.observe(this, { findViewById<TextView>(R.id.talkingUser).text = it })
        viewModel.messageResId.observe(this, { toast(it) })

        val pttManager = ServiceManagers.get(PttManager::class.java)
        findViewById<Button>(R.id.btn_ptt).setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                pttManager?.requestPtt(true, 0)
            } else if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                pttManager?.requestPtt(false, 0)
            }
            false
        }
        findViewById<ImageButton>(R.id.btnCancel).setOnClickListener { viewModel.pttOffOnCancel() }

        fdxCallFeature.ui { feature ->
            feature.interactor.getCurrentCallState()
                .compose(bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { if (it !is FdxCallStateMachineImpl.SessionStarted) finish() }
        }
    }

    override fun onBackPressed() {
        viewModel.pttOffOnCancel()
    }

    override fun onDestroy() {
        fdxCallFeature.pause()
        usersListView.destroy()
        super.onDestroy()
    }
}
