/*
 * Checks under Robolectric that BrowseErrorActivity holds MainFragment, an ErrorFragment and a
 * SpinnerFragment, in the order the manager lists them. After three seconds of looper time the
 * spinner must be gone and the error fragment must show its content. The tests compare fragment
 * classes only. They cover the normal path, a stop or destroy within the three seconds, and
 * recreation.
 */
package com.pelvarel.firevpn

import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BrowseErrorActivityTest {
    @Test
    fun theSpinnerGivesWayToTheErrorContentAfterThreeSeconds() {
        val activity = Robolectric.buildActivity(BrowseErrorActivity::class.java).setup().get()
        val fragments = activity.supportFragmentManager
        assertEquals(
            listOf(MainFragment::class, ErrorFragment::class, BrowseErrorActivity.SpinnerFragment::class),
            fragments.fragments.map { it::class }
        )
        val error = fragments.fragments[1] as ErrorFragment
        // Before the three seconds pass, the error fragment's view exists but has no dismiss
        // button yet.
        assertFalse("DISMISS" in texts(error.requireView()))

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(listOf(MainFragment::class, ErrorFragment::class), fragments.fragments.map { it::class })
        assertTrue("AN ERROR OCCURRED" in texts(error.requireView()))

        // The click only schedules the removal; idle runs the pending commit before the check.
        button(error.requireView()).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(MainFragment::class), fragments.fragments.map { it::class })
    }

    @Test
    fun leavingWithinThreeSecondsNeitherCrashesNorLeavesTheSpinner() {
        // One activity is stopped and kept, and another is destroyed. Both come due in the same
        // idle, so the destroyed one must not crash the run, and the stopped one must still get
        // its error content.
        val stopped = Robolectric.buildActivity(BrowseErrorActivity::class.java).setup().pause().stop()
        Robolectric.buildActivity(BrowseErrorActivity::class.java).setup().pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val fragments = stopped.get().supportFragmentManager.fragments
        assertEquals(listOf(MainFragment::class, ErrorFragment::class), fragments.map { it::class })
        assertTrue("AN ERROR OCCURRED" in texts(fragments[1].requireView()))
    }

    @Test
    fun recreationKeepsOneErrorAndSpinnerPair() {
        // After recreation there must still be one error and spinner pair, not a second copy, and
        // the spinner must still leave after three seconds.
        val activity = Robolectric.buildActivity(BrowseErrorActivity::class.java).setup().recreate().get()
        val fragments = activity.supportFragmentManager
        assertEquals(
            listOf(MainFragment::class, ErrorFragment::class, BrowseErrorActivity.SpinnerFragment::class),
            fragments.fragments.map { it::class }
        )
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(listOf(MainFragment::class, ErrorFragment::class), fragments.fragments.map { it::class })
    }
}
