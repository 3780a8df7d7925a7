/*
 * Builds a dark, centered vertical layout in onCreateView. Only when setErrorContent is called
 * after that does the layout get a message and a dismiss button, which removes the fragment
 * through its parent fragment manager. setErrorContent needs the layout that onCreateView creates,
 * so the order of the two calls matters.
 */
package com.pelvarel.firevpn

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment

/**
 * An empty screen until setErrorContent fills it with an error message and a dismiss button that
 * removes this fragment.
 */
class ErrorFragment : Fragment() {
    /**
     * Assigned only in onCreateView. If setErrorContent reads it before then, Kotlin throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var layout: LinearLayout

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        layout = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(Color.rgb(15, 23, 42))
        }
        return layout
    }

    /**
     * Each call appends another message and button rather than replacing the ones already shown.
     */
    fun setErrorContent() {
        val context = requireContext()
        layout.addView(TextView(context).apply {
            text = "AN ERROR OCCURRED"
            textSize = 24f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
        })
        layout.addView(Button(context).apply {
            text = "DISMISS"
            setTextColor(Color.BLACK)
            backgroundTintList = ColorStateList.valueOf(Color.rgb(250, 204, 21))
            // commit does not remove the fragment at once; the removal runs on a later pass of the
            // main looper.
            setOnClickListener { parentFragmentManager.beginTransaction().remove(this@ErrorFragment).commit() }
        })
    }
}
