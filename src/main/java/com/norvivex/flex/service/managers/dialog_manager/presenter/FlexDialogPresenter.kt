/*
 * Keeps a stack of dialog containers and passes the top one to a bound view. Every change emits on
 * a BehaviorSubject, and the bound subscriber runs on the main thread. It shows the top dialog if
 * it is not yet marked shown, or tells the view to remove all when the stack is empty. Pushing a
 * new dialog first clears the previous top's shown flag, so removing the new one later lets the
 * old one show again.
 */
package com.norvivex.flex.service.managers.dialog_manager.presenter

import android.os.Bundle
import android.util.Log

import androidx.fragment.app.Fragment

import com.norvivex.flex.service.managers.dialog_manager.DialogContainer
import com.norvivex.flex.service.managers.dialog_manager.view.IFlexDialogView
import com.norvivex.flex.utils.Presenter

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.BehaviorSubject

import java.lang.ref.WeakReference
import java.util.Stack

class FlexDialogPresenter: Presenter(), IFlexDialogPresenter{

    private val dialogStack = Stack<DialogContainer>()

    /**
     * Seeded with Unit so a newly bound view renders the current stack at once.
     */
    private val update = BehaviorSubject.createDefault(Unit)

    override fun getHasDialogs(): Boolean {
        return !dialogStack.isEmpty()
    }

    override fun addDialog( dialogClass:Class<out Fragment>, dialogTag: String, bundle: Bundle?): Boolean{
        val container = DialogContainer(dialogTag, dialogClass, bundle = bundle)
        if(dialogStack.contains(container)){
            Log.d(TAG, "=> addDialog " + dialogClass.simpleName + " return=" + false + " dialogStack.count()=" + dialogStack.size)
            return false
        } else{
            Log.d(TAG, "=> addDialog " + dialogClass.simpleName + " return=" + true + " dialogStack.count()=" + dialogStack.size)
            // Example: with stack [A shown], adding B unmarks A, then B is pushed and shown;
            // removing B then shows A again.
            hideTopDialog()
            dialogStack.push(container)
            update.onNext(Unit)
            return true
        }
    }

    override fun removeDialog(dialogClass: Class<out Fragment>, dialogTag:String){
        // Matches by tag only. Removing an entry below the top leaves the top's flag set, so the
        // update shows nothing new.
        dialogStack.remove(DialogContainer(dialogTag, dialogClass))

        Log.d(TAG, "<= removeDialog " + dialogClass + " dialogStack.count()=" + dialogStack.size)

        update.onNext(Unit)
    }

    override fun removeAll() {
        Log.d(TAG, "<= removeAll dialogStack.count()=" + dialogStack.size)

        dialogStack.clear()
        update.onNext(Unit)
    }

    override fun isDialogShowing(dialogClass: Class<out Fragment>, dialogTag: String): Boolean {
        // Returns true for any queued tag, including dialogs hidden below the top, not only the
        // one on screen.
        return dialogStack.contains(DialogContainer(dialogTag, dialogClass))
    }


    override fun bindView(view: IFlexDialogView) {
        val viewRef = WeakReference<IFlexDialogView>(view)

        Log.d(TAG, "bindView view=" + view.javaClass.simpleName + " stack.size=" + dialogStack.size)

        val disposable = update
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToViewLifecycle(view))
                .subscribe(){dialog->
                    if(dialogStack.empty().not()){
                        val state = dialogStack.peek()
                        Log.d(TAG, "bindView onNext view=" + view.javaClass.simpleName + " topTag=" + state.dialogTag + " topIsShown=" + state.isShown + " stack.size=" + dialogStack.size)
                        if (!state.isShown) {
                            // isShown is set even if the view was collected, so this dialog is not
                            // shown again until a later push unmarks it.
                            viewRef.get()?.showDialog(state.dialogFragmentClass, state.dialogTag, state.bundle)
                            state.isShown = true
                        }
                    } else {
                        Log.d(TAG, "bindView onNext view=" + view.javaClass.simpleName + " EMPTY!!! dialogStack.count()=" + dialogStack.size)
                        viewRef.get()?.removeAll()
                    }
                }
        setDisposer(disposable)
    }

    override fun hideTopDialog() {
        Log.d(TAG, "hideTopDialog")
        if (getHasDialogs()) {
            dialogStack.peek().isShown = false
        }
    }

    companion object {
        const val TAG = "FlexDialogPresenter"
    }
}
