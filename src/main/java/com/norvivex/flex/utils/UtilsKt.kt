/*
 * Top-level helpers, exposed to Java as UtilsKt, for three jobs. They parse a colour from hex or a
 * fixed name table, post a block to the Android main thread through RxJava, and give an
 * assignment-style way to add a possibly null Disposable to a CompositeDisposable.
 */
@file:JvmName("UtilsKt")

package com.norvivex.flex.utils

import android.graphics.Color
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.util.Locale

/**
 * Keys are lower case; parseColor lowercases its input with Locale.ROOT before lookup, so "Grey"
 * matches.
 */
private var sColorNameMap = hashMapOf("black" to Color.BLACK, "darkgray" to Color.DKGRAY, "gray" to Color.GRAY, "lightgray" to Color.LTGRAY, "white" to Color.WHITE, "red" to Color.RED, "green" to Color.GREEN, "blue" to Color.BLUE, "yellow" to Color.YELLOW, "cyan" to Color.CYAN, "magenta" to Color.MAGENTA, "aqua" to 0xFF00FFFF.toInt(), "fuchsia" to 0xFFFF00FF.toInt(), "darkgrey" to Color.DKGRAY, "grey" to Color.GRAY, "lightgrey" to Color.LTGRAY, "lime" to 0xFF00FF00.toInt(), "maroon" to 0xFF800000.toInt(), "navy" to 0xFF000080.toInt(), "olive" to 0xFF808000.toInt(), "purple" to 0xFF800080.toInt(), "silver" to 0xFFC0C0C0.toInt(), "teal" to 0xFF008080.toInt())

fun parseColor(colorString: String): Int {
    // An empty string throws at this index before any format check.
    if (colorString[0] == '#') {
        // Use a long to avoid rollovers on #ffXXXXXX
        var color = java.lang.Long.parseLong(colorString.substring(1), 16)
        // #RRGGBB gets alpha forced to FF, and #AARRGGBB is used as is. #RGB repeats each digit
        // (times 17, so #F80 is 255, 136, 0). Any other length throws, and bad hex digits throw
        // NumberFormatException from parseLong.
        if (colorString.length == 7) {
            // Set the alpha value
            color = color or -0x1000000
        } else if (colorString.length == 4) {
            return Color.rgb(((color and 0xf00L) shr 8).toInt() * 17,
                    ((color and 0xf0L) shr 4).toInt() * 17,
                    (color and 0xfL).toInt() * 17)
        } else if (colorString.length != 9) {
            throw IllegalArgumentException("Unknown color")
        }
        return color.toInt()
    } else {
        val color = sColorNameMap[colorString.toLowerCase(Locale.ROOT)]

        return if (color != null) {
            color
        } else {
            throw IllegalArgumentException("Unknown color")
        }
    }
}

/**
 * The block runs through the main-thread scheduler, not inline; disposing the result before then
 * drops it.
 */
fun runOnMainThread(func: () -> Unit): Disposable =
        Observable.just(1).observeOn(AndroidSchedulers.mainThread())
                .subscribe { func() }

/**
 * Reading always gives null; assigning adds the value unless it is null.
 */
var CompositeDisposable.add: Disposable?
    get() = null
    set(value) { value?.let { add(it) } }

/**
 * The call forms of the setter above, as extension and as plain function: add d, null is ignored.
 */
@JvmName("addTo")
fun CompositeDisposable.setAdd(d: Disposable?) {
    add = d
}

@JvmName("addToComposite")
fun setAdd(composite: CompositeDisposable, d: Disposable?) {
    composite.add = d
}
