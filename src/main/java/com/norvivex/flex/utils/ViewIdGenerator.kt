package com.norvivex.flex.utils

import java.util.concurrent.atomic.AtomicInteger

class ViewIdGenerator {
    companion object {
        private val sNextGeneratedId = AtomicInteger(1)
        fun createViewId(): Int {
            // Retry until the compare-and-set wins, so concurrent callers never get the same id
            // before the counter wraps.
            while (true) {
                val result = sNextGeneratedId.get()
                // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
                var newValue = result + 1
                if (newValue > 0x00FFFFFF)
                    newValue = 0x00000001 // Roll over to 1, not 0.
                if (sNextGeneratedId.compareAndSet(result, newValue)) {
                    return result
                }
            }
        }
    }
}
