/*
 * Turns a drawable resource into a Bitmap. getBitmap loads the resource once to learn its drawable
 * type, then decodes raster resources with BitmapFactory or renders vector drawables onto a new
 * canvas. Any other type, or a resource that yields no drawable, gives null.
 */
package com.norvivex.flex.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.VectorDrawable
import android.os.Build
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

object BitmapExtractor {

    fun getBitmap(appContext: Context, @DrawableRes drawableRes: Int): Bitmap? {
        val drawable = AppCompatResources.getDrawable(appContext, drawableRes)
        return when {
            // The loaded drawable is used only for the type check; the resource is decoded a
            // second time into a new Bitmap.
            drawable is BitmapDrawable -> getBitmapFromPng(appContext, drawableRes)
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && drawable is VectorDrawable -> getBitmapFromSvg(drawable)
            drawable is VectorDrawableCompat -> getBitmapFromSvg(drawable)
            else -> null
        }
    }

    private fun getBitmapFromPng(context: Context, @DrawableRes pngRes: Int): Bitmap {
        return BitmapFactory.decodeResource(context.resources, pngRes)
    }

    private fun getBitmapFromSvg(svgRes: Drawable): Bitmap {
        val bitmap = Bitmap.createBitmap(svgRes.intrinsicWidth, svgRes.intrinsicHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Without these bounds draw() paints into the drawable's default empty bounds and the
        // bitmap stays blank; a 24×24 intrinsic size fills a 24×24 bitmap.
        svgRes.setBounds(0, 0, canvas.width, canvas.height)
        svgRes.draw(canvas)
        return bitmap
    }
}
