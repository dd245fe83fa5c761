/*
 * Base fragment that shares the activity's LifeCyclePause wiring, but pauses its subscriptions in
 * onPause rather than onStop. After destruction, it passes itself to the application's ref
 * watcher.
 */
package com.norvivex.flex.app.main.view

import androidx.fragment.app.Fragment
import com.norvivex.flex.app.main.FlexApplication
import com.norvivex.flex.utils.ILifeCyclePause
import com.norvivex.flex.utils.LifeCyclePause
import com.norvivex.flex.utils.LifecycleTransformer
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

abstract class BaseFragment : Fragment(), ILifeCyclePause {
	
	private val lifeCyclePause = LifeCyclePause()
	
	fun <T> bindTo(observable: Observable<T>, consumer: (T) -> Unit){
		disposer = observable.observeOn(AndroidSchedulers.mainThread()).subscribe({consumer(it)})
	}
	
	override fun onPause() {
		super.onPause()
		pause()
	}
	
	override fun onDestroy() {
		super.onDestroy()
		
		// The activity is null once the fragment is detached, and then the fragment is not
		// watched. The fragment is also not watched when getRefWatcher returns null.
		activity?.let { activity ->
			val refWatcher = FlexApplication.getRefWatcher(activity)
			refWatcher?.watch(this)
		}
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
	
}
