/*
 * Tests MainActivity's VPN screen under Robolectric with the GoBackend class from stubs, so
 * connecting and disconnecting only change which tunnel that class holds as up. A test may write
 * svtest.conf and set VPN consent through ShadowVpnService. It then opens the activity, waits for
 * the button to be enabled, and after each press waits for a status text with the button enabled
 * again. The controller is cleared first, so no test inherits another test's backend state.
 */
package com.pelvarel.firevpn

import android.app.Activity
import android.content.Intent
import android.widget.Button
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity

    /**
     * shared caches its first controller, together with the context and GoBackend it was built
     * with, in a private static field. Clearing that field by reflection makes the next shared
     * call build a new controller for this test.
     */
    @Before
    fun forgetController() {
        // The app has one controller per process; each test is a fresh process.
        SVVpnController::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /** Writes svtest.conf as activation does; the app already holds VPN consent. */
    private fun writeProfile(text: String = PROFILE) {
        // The path SVVpnController reads. Any text makes hasProfile true, even text that does not
        // parse.
        File(context.filesDir, "svtest.conf").writeText(text)
        ShadowVpnService.setPrepareResult(null)
    }

    private fun open(): Button {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val button = button(activity.window.decorView)
        // open returns only once the button is enabled, so a test's first press is not made on a
        // disabled button.
        waitUntil { button.isEnabled }
        return button
    }

    private fun press(button: Button, status: String) {
        button.performClick()
        // Waiting for the status text and for the button to be enabled again means the next press
        // comes after this operation has finished.
        waitUntil { status in texts(activity.window.decorView) && button.isEnabled }
    }

    @Test
    fun withoutProfileTheScreenSaysNotConfiguredAndAPressShowsAToast() {
        val button = open()
        assertTrue("VPN NOT CONFIGURED" in texts(activity.window.decorView))
        assertEquals("CONNECT VPN", button.text)

        // Without a profile, the press leaves the status unchanged and only raises a toast.
        press(button, "VPN NOT CONFIGURED")
        assertEquals("No test VPN profile installed yet", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun connectsAndDisconnects() {
        writeProfile()
        val button = open()
        assertTrue("VPN PROFILE READY" in texts(activity.window.decorView))

        press(button, "TUNNEL STARTED - VERIFY CONNECTION")
        assertEquals("DISCONNECT VPN", button.text)
        press(button, "VPN DISCONNECTED")
        assertEquals("CONNECT VPN", button.text)
    }

    @Test
    fun refusedConsentDeniesAndGrantedConsentConnects() {
        writeProfile()
        // A non-null prepare intent means consent is still needed, so pressing starts that intent
        // for a result.
        ShadowVpnService.setPrepareResult(Intent("android.net.VpnService.CONSENT"))
        val button = open()

        button.performClick()
        val consent = shadowOf(activity).nextStartedActivityForResult
        // RESULT_CANCELED counts as a refusal. The second press asks again, and RESULT_OK lets the
        // connect go ahead.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null)
        waitUntil { "VPN PERMISSION DENIED" in texts(activity.window.decorView) }

        button.performClick()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        waitUntil { "TUNNEL STARTED - VERIFY CONNECTION" in texts(activity.window.decorView) }
    }

    @Test
    fun aProfileThatDoesNotParseFails() {
        // The file exists, so hasProfile is true, but Config.parse rejects the key. The press must
        // end in failure with the button still on connect.
        writeProfile("[Interface]\nPrivateKey = not a key\n")
        val button = open()

        press(button, "VPN OPERATION FAILED")
        assertEquals("CONNECT VPN", button.text)
    }

    @Test
    fun theTunnelComesBackOnOpenWhenTheUserWantedIt() {
        writeProfile()
        // The wanted flag is saved before the screen opens, so the tunnel must already be up
        // without any press.
        SVVpnController.shared(context).setVpnWanted(true)

        val button = open()
        assertTrue("VPN TUNNEL ACTIVE" in texts(activity.window.decorView))
        assertEquals("DISCONNECT VPN", button.text)
    }

    companion object {
        /**
         * Parses as a WireGuard config. It has no Endpoint line, and the GoBackend in stubs needs
         * nothing beyond a config that is not null.
         */
        const val PROFILE = "[Interface]\nPrivateKey = mInSq1yTcPjd0B9tH4fONjS3nxNFQhofJQMQehW5F6C=\nAddress = 10.66.0.2/32\n" +
            "DNS = 10.66.0.1\n\n[Peer]\nPublicKey = 1dcTnUJ1cu7ib6e5nqZqCMPDe/2IdHbUYHWSC6nfoFY=\nAllowedIPs = 0.0.0.0/0\n"
    }
}
