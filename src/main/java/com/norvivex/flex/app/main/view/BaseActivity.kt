/*
 * Base activity that ties Rx subscriptions to a shared LifeCyclePause helper, applies the screen
 * orientation saved in default preferences, and keeps the volume keys on the audio stream reported
 * by the service layer. onCreate registers audioObserver with ServiceManagers and onDestroy
 * unregisters it, so the observer stays active for the activity's whole life. onStop calls
 * pause(), which hands subscription teardown to LifeCyclePause. bindTo writes its subscription
 * through disposer into that same helper. finish sends every subclass except MainDrawerActivity
 * back to the main activity through the dialog manager.
 */
package com.norvivex.flex.app.main.view

import android.media.AudioManager
import android.os.Bundle
import android.preference.PreferenceManager
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.audio.IAudioObserver
import com.norvivex.flex.service.managers.audio.NorvivexAudioManager
import com.norvivex.flex.service.managers.dialog_manager.IFlexDialogManager
import com.norvivex.flex.utils.ILifeCyclePause
import com.norvivex.flex.utils.LifeCyclePause
import com.norvivex.flex.utils.LifecycleTransformer
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

abstract class BaseActivity : AppCompatActivity(), ILifeCyclePause{
    
    private val lifeCyclePause = LifeCyclePause()
    val audioObserver = AudioObserver()
    
    init {
        // Runs on each construction, before onCreate, so vector drawables from resources can be
        // inflated by any subclass layout.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
    }
    
    fun <T> bindTo(observable: Observable<T>, consumer: (T) -> Unit){
        disposer = observable.observeOn(AndroidSchedulers.mainThread()).subscribe({consumer(it)})
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    
        // "-1" is the default when the preference is missing, which maps to
        // SCREEN_ORIENTATION_UNSPECIFIED. A stored value that is not an integer makes toInt throw
        // here.
        val orientationStr = PreferenceManager.getDefaultSharedPreferences(this).getString("select_orientation",(-1).toString())
        requestedOrientation = orientationStr.toInt()
    
        ServiceManagers.registerObserver(audioObserver)
    }
    
    override fun onResume() {
    
        // The stream is chosen before super.onResume. When no NorvivexAudioManager is registered,
        // the volume keys fall back to STREAM_MUSIC.
        val audio = ServiceManagers.get(NorvivexAudioManager::class.java)
        volumeControlStream = audio?.volumeControlStream ?: AudioManager.STREAM_MUSIC
    
        super.onResume()
    }
    
    override fun onStop() {
        super.onStop()
        pause()
    }
    
    override fun onDestroy() {
        ServiceManagers.unregisterObserver(audioObserver)
        super.onDestroy()
    }
    
    override fun finish() {
        super.finish()
        // super.finish() has already run. The main drawer activity stops here, and every other
        // activity then asks the dialog manager to bring the main activity forward.
        if (this is MainDrawerActivity) return
        
        val dialogManager = ServiceManagers.get(IFlexDialogManager::class.java)
        dialogManager?.bringToMainActivity()
    }
    
    override fun <T> bindToLifecycle(): LifecycleTransformer<T> {
        return lifeCyclePause.bindToLifecycle()
    }
    
    override var disposer: Disposable
        get() = lifeCyclePause.disposer
        set(value) { lifeCyclePause.disposer = value }
    
    override fun pause() {
        lifeCyclePause.pause()
    }
    
    
    inner class AudioObserver : IAudioObserver{
        override fun onAudioChanged(inStream: Int, isInStarted: Boolean, outStream: Int, isOutStarted: Boolean) {
            // Only the output stream matters here. The input stream and both started flags are
            // ignored.
            volumeControlStream = outStream
        }
    }
    
    
}
