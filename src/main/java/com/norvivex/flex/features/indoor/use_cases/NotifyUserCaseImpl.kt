package com.norvivex.flex.features.indoor.use_cases

import com.norvivex.flex.features.indoor.common_entities.IndoorDialog
import com.norvivex.flex.features.indoor.common_entities.IndoorMessage
import com.norvivex.flex.features.indoor.use_cases.interfaces.NotifyUserCase

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

import java.util.Stack

internal class NotifyUserCaseImpl: NotifyUserCase {
    private val messageStack = ObservableStack<IndoorMessage>()
    private val dialogStack = ObservableStack<IndoorDialog>()

    override val receiveMessage: Observable<IndoorMessage>
        get() = messageStack.observable

    override val receiveDialog: Observable<IndoorDialog>
        get() = dialogStack.observable

    override fun showMessage(message: IndoorMessage) {
        messageStack.push(message)
    }

    /**
     * Resource ids of zero or below are dropped without a message.
     */
    override fun showMessage(textRes: Int) {
        if (textRes > 0) {
            showMessage(IndoorMessage(textRes))
        }
    }

    override fun showDialog(dialogMessage: IndoorDialog) {
        dialogStack.push(dialogMessage)
    }

    /**
     * Simple monitorable LIFO stack.
     * If there is someone listening Observable which is returned by [observable] property,
     * new items goes to the listener one by one. Otherwise, they goes to the stack.
     * When one listener subscribed for the [observable] property, all stored items are
     * immediately goes to the listener and current new items bypass stack
     * until listener subscription disposes.
     * */
    private inner class ObservableStack<T>: Stack<T>() {
        /**
         * PublishSubject does not replay, so items pushed while nobody listens must wait in the
         * stack.
         */
        private val dataSubject: PublishSubject<T> = PublishSubject.create()

        override val size: Int
            get() = super.size

        override fun removeAt(index: Int): T {
            return super.removeAt(index)
        }

        private fun popAll(): Collection<T> {
            // A LinkedHashSet keeps the LIFO order in which stored items are popped.
            val results = LinkedHashSet<T>() // avoid duplication
            while (!super.isEmpty()) {
                results.add(pop())
            }
            return results
        }

        /**
         * The stack is drained when this getter runs, not on subscribe. Items pushed after that
         * but before subscribing stay stored until the next access.
         */
        val observable: Observable<T>
            get() = dataSubject.startWith(popAll())

        override fun push(item: T): T {
            // Items skip the stack only while someone is subscribed. With no listener, an item
            // already stored is not stored twice.
            if (dataSubject.hasObservers()) {
                dataSubject.onNext(item)
            } else if (!super.contains(item)) {
                super.push(item) // avoid duplication
            }
            return item
        }
    }
}
