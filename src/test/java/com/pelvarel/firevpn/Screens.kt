package com.pelvarel.firevpn

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Runs the main looper one fake second at a time, so worker threads can post back, until done. */
fun waitUntil(condition: () -> Boolean) {
    repeat(300) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        if (condition()) return
        Thread.sleep(20)
    }
    throw AssertionError("The screen never reached the expected state")
}

fun views(view: View): List<View> =
    listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

fun texts(view: View): List<String> = views(view).filterIsInstance<TextView>().map { it.text.toString() }

fun button(view: View): Button = views(view).filterIsInstance<Button>().single()
