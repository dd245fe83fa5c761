/*
 * Builds the about screen. It inflates the layout, then adjusts the application label, the
 * powered-by label, the colours and the company logo depending on which prefixes a fixed
 * lowercased string starts with. A tap on the root container closes the screen. The site text is
 * linkified first and then handed to stripUnderlines, which keeps the links clickable but draws
 * them without underlines. onResume sets the application label text again from the PTT mode
 * setting, so that text replaces whatever onCreate put there.
 */
package com.norvivex.flex.app

import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.text.util.Linkify
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.norvivex.flex.R
import com.norvivex.flex.Settings
import com.norvivex.flex.app.main.view.BaseActivity

class AboutActivity : BaseActivity() {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before setContentView, since Android rejects window features requested after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        setContentView(R.layout.activity_about)

        // Nullable, so the safe calls below do nothing if the layout lacks this view.
        val label : TextView? = findViewById(R.id.labelApplication)

        if ("airsys".toLowerCase().startsWith("entel") ||
            "airsys".toLowerCase().startsWith("basf") ||
            "airsys".toLowerCase().startsWith("lyondellbasell")) {

            // Formats short_name_application with the upper-cased version name as its argument.
            label?.text = resources.getString(
                R.string.short_name_application, getString(R.string.app_version_name).toUpperCase())

            (findViewById<TextView>(R.id.labelApplication))?.visibility = View.VISIBLE
            (findViewById<TextView>(R.id.labelPowered))?.visibility = View.VISIBLE
        }

        if ("airsys".toLowerCase().startsWith("progility")) {

            val color : Int
            // API 23 added the getColor overload taking a theme; older devices use the
            // one-argument form.
            if (Build.VERSION.SDK_INT >= 23) {
                color = resources.getColor(R.color.green_2, null)
            } else {
                color = resources.getColor(R.color.green_2)
            }

            (findViewById<TextView>(R.id.labelApplication))?.setTextColor(color)
            (findViewById<TextView>(R.id.about_site))?.setTextColor(color)
            (findViewById<TextView>(R.id.labelPowered))?.visibility = View.INVISIBLE
        }

        if ("airsys".toLowerCase().startsWith("tasstasamsungtrial")) {

            (findViewById<TextView>(R.id.labelPowered))?.text = resources.getString(R.string.samsung_trial_version)
            (findViewById<TextView>(R.id.labelPowered))?.visibility = View.VISIBLE
        }


        val rootContainer: ConstraintLayout = findViewById(R.id.about_root_container)
        // Taps on the background that no child consumes finish the activity.
        rootContainer.setOnClickListener { finish() }

        // Make links visible and clickable.
        Linkify.addLinks(findViewById<TextView>(R.id.about_site), Linkify.WEB_URLS)

        // Remove underline of link
        val site : TextView = findViewById(R.id.about_site)
        // Must run after Linkify, because the spans it replaces are the ones Linkify just added.
        stripUnderlines(site)

        if ("airsys".toLowerCase().startsWith("aina")) {
            (findViewById(R.id.about_company_logo) as ImageView).setImageResource(R.drawable.company_logo_aina_white)
        }
    }

    public override fun onResume() {
        super.onResume()

        // Runs on every resume, so a mode change made elsewhere shows on return.
        findViewById<TextView>(R.id.labelApplication).text =
                resources.getString(
                    if (Settings(this).isAppModePTT) R.string.company_application_ptt
                    else R.string.company_application_smart)

        if ("airsys".toLowerCase().startsWith("priocom")) {
            (findViewById(R.id.labelApplication) as TextView).isAllCaps = false
        }
    }

    private fun stripUnderlines(textView: TextView) {
        val text = textView.getText()
        // Copies the text into a SpannableString so spans can be removed and re-added.
        val spannable = SpannableString(text)
        val spans = spannable.getSpans(0, spannable.length, URLSpan::class.java)
        for (span in spans) {
            // Start and end are read before removeSpan, since a removed span no longer reports its
            // range.
            val start = spannable.getSpanStart(span)
            val end = spannable.getSpanEnd(span)
            spannable.removeSpan(span)
            val urlSpan = span.url
            val noUnderlineSpan = URLSpanNoUnderline(urlSpan)
            // The replacement covers the same range, so a link spanning characters 0 to 15 keeps
            // exactly 0 to 15.
            spannable.setSpan(noUnderlineSpan, start, end, 0)
        }
        textView.text = spannable
        // Without LinkMovementMethod the spans would draw but not react to taps.
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    inner class URLSpanNoUnderline(url: String): URLSpan(url) {

        override fun updateDrawState(ds: TextPaint) {
            // The super call applies the link colour and underline, and the next line then turns
            // only the underline off.
            super.updateDrawState(ds)
            ds.isUnderlineText = false
        }
    }
}
