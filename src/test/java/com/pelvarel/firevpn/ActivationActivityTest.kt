/*
 * Tests ActivationActivity under Robolectric against a real HTTP service. The service is either
 * ActivationServer, run from source as a child process, or an in-process HttpServer that returns
 * fixed bodies. Each helper sets the svvpn.activation.url system property to its service, so it
 * must run before launch. The tests wait with waitUntil, which advances the main looper so that
 * replies from worker threads get handled, and stopServices shuts both services down after every
 * test.
 */
package com.pelvarel.firevpn

import android.os.Looper
import android.util.Base64
import com.sun.net.httpserver.HttpServer
import com.wireguard.config.Config
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL
import java.net.URLEncoder
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config as RobolectricConfig

@RunWith(RobolectricTestRunner::class)
class ActivationActivityTest {
    /**
     * Two groups of four characters joined by one space, from an alphabet that leaves out I, O, 0
     * and 1, the same alphabet ActivationServer draws from. For example, ABCD EFGH matches and
     * abcd does not.
     */
    private val code = Regex("[A-HJ-NP-Z2-9]{4} [A-HJ-NP-Z2-9]{4}")
    /**
     * The same file in filesDir that SVVpnController reads as its profile, so the file that
     * activation saves is the one the VPN screen connects with.
     */
    private val profile get() = File(RuntimeEnvironment.getApplication().filesDir, "svtest.conf")
    private var service: Process? = null
    private var fake: HttpServer? = null

    /**
     * Runs after each test, including failed ones; either field is null when that test started no
     * service of that kind.
     */
    @After
    fun stopServices() {
        service?.destroy()
        fake?.stop(0)
    }

    /** Starts the stand-in activation service as README does and points the app at it. */
    private fun startService(port: Int = 0): String {
        // The relative source path resolves against the working directory, so the test run has to
        // start from the project root.
        val java = File(System.getProperty("java.home"), "bin/java").path
        // Port 0 makes the server choose a free port. Standard error is merged into standard
        // output, so the one stream read below carries both.
        val process = ProcessBuilder(java, "stubs/ActivationServer.java", port.toString()).redirectErrorStream(true).start()
        service = process
        val url = process.inputStream.bufferedReader().readLine().substringAfter(" on ")
        System.setProperty("svvpn.activation.url", url)
        return url
    }

    /** A service that answers start and poll with the given bodies. */
    private fun fakeService(start: String, poll: String) {
        // Each context answers any request with 200 and its fixed body. A length of 0 in
        // sendResponseHeaders means the body is sent chunked, without a length stated up front.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        mapOf("/start" to start, "/poll" to poll).forEach { (path, body) ->
            server.createContext(path) { exchange -> exchange.sendResponseHeaders(200, 0); exchange.responseBody.use { it.write(body.toByteArray()) } }
        }
        server.start()
        fake = server
        System.setProperty("svvpn.activation.url", "http://127.0.0.1:${server.address.port}/")
    }

    private fun launch() = Robolectric.buildActivity(ActivationActivity::class.java).setup().get()

    /**
     * Null until some text on screen matches the code pattern, which lets waitUntil poll for it.
     */
    private fun ActivationActivity.shownCode() = texts(window.decorView).firstOrNull(code::matches)

    @Test
    fun anApprovedCodeStoresTheConfigAndOpensMainActivity() {
        val url = startService()
        val activity = launch()
        waitUntil { activity.shownCode() != null }
        // Pressing the button must bring a new code. The wait asks for a code that is non-null and
        // different from the first, so the code already showing cannot satisfy it.
        val first = activity.shownCode()
        button(activity.window.decorView).performClick()
        waitUntil { activity.shownCode().let { it != null && it != first } }

        // Approves the code the way a phone would. The absolute path replaces the base path.
        // URLEncoder turns the space into +, and the server decodes it, strips whitespace and
        // upper-cases, so ABCD EFGH is matched as ABCDEFGH.
        val approval = URL(URL(url), "/vpn-tv-activate/").openConnection() as HttpURLConnection
        approval.doOutput = true
        approval.outputStream.use { it.write(("code=" + URLEncoder.encode(activity.shownCode(), "UTF-8")).toByteArray()) }
        assertEquals(200, approval.responseCode)

        // peek leaves the started intent in place; the next line reads it and removes it.
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
        // Config.parse throws if the saved file is missing or is not a valid WireGuard config,
        // which fails the test.
        profile.inputStream().use { Config.parse(it) }
    }

    @Test
    fun serviceDownShowsNotAvailableAndRetryGetsACode() {
        // Binds a free port and closes it at once, so nothing is listening there until
        // startService binds that same port.
        val port = ServerSocket(0).use { it.localPort }
        System.setProperty("svvpn.activation.url", "http://127.0.0.1:$port/wp-json/svvpn-tv/v1/")
        val activity = launch()
        val retry = button(activity.window.decorView)
        // The wait also needs the button to be enabled, so that the retry click below is not made
        // on a disabled button.
        waitUntil { "NOT AVAILABLE" in texts(activity.window.decorView) && retry.isEnabled }

        startService(port)
        retry.performClick()
        waitUntil { activity.shownCode() != null }
    }

    @Test
    fun aMalformedCodeIsNotAvailable() {
        // A four-letter lowercase code does not fit the code pattern, so the screen must show NOT
        // AVAILABLE instead of a code.
        fakeService("""{"code":"abcd","secret":"00"}""", "")
        val activity = launch()
        waitUntil { "NOT AVAILABLE" in texts(activity.window.decorView) }
    }

    @Test
    fun aConfigThatDoesNotParseIsNeverWrittenAndThePollRetries() {
        val config = Base64.encodeToString("[Interface]\nPrivateKey = nonsense\n".toByteArray(), Base64.NO_WRAP)
        // The secret has 64 hex characters, the length ActivationServer makes from 32 random
        // bytes. The poll reports approved, but the config's key does not parse, so no file may
        // appear and no MainActivity may start.
        fakeService("""{"code":"ABCDEFGH","secret":"${"a".repeat(64)}"}""", """{"status":"approved","config_b64":"$config"}""")
        val activity = launch()
        waitUntil { "Waiting for activation service — retrying..." in texts(activity.window.decorView) }
        assertFalse(profile.exists())
        assertNull(shadowOf(activity).peekNextStartedActivity())
    }

    /** Instrumenting the app's classes puts their System.currentTimeMillis on the looper's clock. */
    @Test
    @RobolectricConfig(instrumentedPackages = ["com.pelvarel.firevpn"])
    fun theCodeExpiresAfterTenMinutes() {
        fakeService("""{"code":"ABCDEFGH","secret":"${"a".repeat(64)}"}""", """{"status":"pending"}""")
        val activity = launch()
        waitUntil { activity.shownCode() == "ABCD EFGH" }
        // Ten minutes of looper time pass while every poll answers pending. waitUntil then adds
        // whole seconds, so this checks expiry shortly after ten minutes rather than at exactly
        // ten.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10))
        waitUntil { "Code expired. Generate a new code." in texts(activity.window.decorView) }
    }
}
