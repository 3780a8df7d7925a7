/*
 * Runs a device pairing flow: on start and on each button press it posts to the "start" endpoint
 * on a single background thread, shows the returned code, then polls the "poll" endpoint with the
 * code and secret until approval, expiry or destroy. Approval brings a base64 WireGuard
 * configuration, which is parsed to validate it, written into app storage through a temporary
 * file, and followed by opening MainActivity. Network and file work stays on the executor, while
 * view and field updates run through the main-looper handler. Every callback carries the
 * generation it was started under and is dropped once that number has moved on or the activity is
 * finishing.
 */
package com.pelvarel.firevpn

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.wireguard.config.Config
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONException
import org.json.JSONObject

class ActivationActivity : Activity() {
    private val executor = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A system property can override the base URL; endpoint names are appended directly, so the
     * URL must end with a slash.
     */
    private val baseUrl = System.getProperty("svvpn.activation.url") ?: "https://northgate-media.example/wp-json/svvpn-tv/v1/"
    private lateinit var codeText: TextView
    private lateinit var statusText: TextView
    private lateinit var retryButton: Button
    /**
     * Set together on the main thread once a code is accepted and read when each poll is built;
     * expiresAt is a wall-clock deadline in milliseconds, and 0 means no code yet.
     */
    private var code = ""
    private var secret = ""
    private var expiresAt = 0L
    // Bumped on every new request and on destroy so stale callbacks are ignored.
    private var generation = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val gold = Color.rgb(250, 204, 21)
        val slate = Color.rgb(15, 23, 42)
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; setBackgroundColor(slate); setPadding(48, 24, 48, 24) }
        text(root, "NORTHGATE MEDIA", 34f, gold)
        text(root, "ACTIVATE SECURITYVAULT VPN", 22f, Color.WHITE)
        codeText = text(root, "PREPARING CODE...", 36f, gold).apply { typeface = Typeface.MONOSPACE; letterSpacing = .13f }
        text(root, "On your phone, sign in to Northgate Media and open:", 17f, Color.WHITE)
        text(root, "northgate-media.example/vpn-tv-activate/", 22f, gold)
        text(root, "Enter the code above and approve your VPN order.", 17f, Color.WHITE)
        statusText = text(root, "Contacting activation service...", 18f, Color.LTGRAY)
        retryButton = Button(this).apply { text = "GENERATE NEW CODE"; setOnClickListener { requestCode() } }
        root.addView(retryButton)
        setContentView(root); retryButton.requestFocus(); requestCode()
    }

    /**
     * Builds a centered, full-width label with a 20 px bottom margin, adds it to root and returns
     * it so callers can keep a reference.
     */
    private fun text(root: LinearLayout, content: String, size: Float, color: Int) = TextView(this).apply { text = content; textSize = size; setTextColor(color); gravity = Gravity.CENTER; layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = 20 } }.also(root::addView)

    private fun requestCode() {
        // Incrementing first turns every pending poll or response from an earlier code stale, e.g.
        // a retry at generation 3 makes it 4, so callbacks holding 3 return early.
        val sequence = ++generation
        retryButton.isEnabled = false
        statusText.text = "Requesting secure activation code..."; codeText.text = "--------"
        executor.execute {
            try {
                val response = postJson("start", JSONObject())
                val issuedCode = response.getString("code")
                val issuedSecret = response.getString("secret")
                require(Regex("[A-HJ-NP-Z2-9]{8}").matches(issuedCode) && Regex("[a-f0-9]{64}").matches(issuedSecret))
                // The deadline is ten minutes after the code is accepted, the code shows as two
                // groups of four such as "ABCD EFGH", and the first poll follows 3 s later.
                handler.post { if (isFinishing || isDestroyed || generation != sequence) return@post; code = issuedCode; secret = issuedSecret; expiresAt = System.currentTimeMillis() + 600_000L; codeText.text = issuedCode.chunked(4).joinToString(" "); statusText.text = "Waiting for approval on your phone (10 minutes)."; retryButton.isEnabled = true; schedulePoll(sequence, 3_000L) }
            } catch (_: Exception) { handler.post { if (isFinishing || isDestroyed || generation != sequence) return@post; codeText.text = "NOT AVAILABLE"; statusText.text = "Activation service unavailable. Retry or contact support."; retryButton.isEnabled = true } }
        }
    }

    /**
     * Each poll reschedules itself, 5 s after a not-yet-approved answer and 7 s after any error,
     * and stops on expiry, on approval or when the sequence is stale.
     */
    private fun schedulePoll(sequence: Int, delayMs: Long) {
        handler.postDelayed({
            if (isFinishing || isDestroyed || generation != sequence) return@postDelayed
            if (System.currentTimeMillis() >= expiresAt) { statusText.text = "Code expired. Generate a new code."; return@postDelayed }
            // Built on the main thread so the executor gets the code and secret pair that belongs
            // to this sequence.
            val request = JSONObject().put("code", code).put("secret", secret)
            executor.execute {
                try {
                    val response = postJson("poll", request)
                    if (response.optString("status") == "approved") {
                        val config = Base64.decode(response.getString("config_b64"), Base64.DEFAULT)
                        // Rejects an empty payload or one over 16 KiB, e.g. 16 385 bytes, before
                        // it is parsed.
                        require(config.size in 1..(16 * 1024))
                        // Validate the configuration before it replaces the stored one.
                        ByteArrayInputStream(config).use { Config.parse(it) }
                        // Writing to a temporary file in the same directory and then renaming it
                        // means a partly written file never takes the destination name; the
                        // finally block deletes the temporary file if the rename did not happen,
                        // and permissions are then narrowed to the owner.
                        val destination = File(filesDir, "svtest.conf")
                        val temporary = File.createTempFile("svtv-",".tmp",filesDir)
                        try { temporary.outputStream().use { it.write(config); it.fd.sync() }; check(!destination.exists() || destination.delete()) { "Cannot replace VPN configuration" }; check(temporary.renameTo(destination)) { "Cannot save VPN configuration" }; destination.setReadable(false,false); destination.setWritable(false,false); destination.setReadable(true, true); destination.setWritable(true, true)} finally { if (temporary.exists()) temporary.delete() }
                        // Zeroes the decoded bytes once they have been written.
                        config.fill(0)
                        handler.post { if (isFinishing || isDestroyed || generation != sequence) return@post; statusText.text = "ACTIVATED — OPENING VPN"; startActivity(Intent(this, MainActivity::class.java)); finish() }
                    } else handler.post { if (!isFinishing && !isDestroyed && generation == sequence) { statusText.text = "Waiting for approval on your phone..."; schedulePoll(sequence, 5_000L) } }
                } catch (_: Exception) { handler.post { if (!isFinishing && !isDestroyed && generation == sequence) { statusText.text = "Waiting for activation service — retrying..."; schedulePoll(sequence, 7_000L) } } }
            }
        }, delayMs)
    }

    /**
     * Blocks on the network, so it runs only on the executor; a non-2xx status throws
     * IllegalStateException from check, which callers catch together with I/O and JSON errors.
     */
    @Throws(IOException::class, JSONException::class)
    private fun postJson(endpoint: String, body: JSONObject): JSONObject {
        val connection = URL(baseUrl + endpoint).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 10_000
            connection.readTimeout = 20_000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Cache-Control", "no-store")
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            check(connection.responseCode in 200..299) { "Activation server response ${connection.responseCode}" }
            return JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        } finally { connection.disconnect() }
    }

    /**
     * Bumping the generation and clearing the handler stops pending polls, and shutdownNow
     * interrupts a running request; any result posted later is rejected by the isDestroyed check.
     */
    override fun onDestroy() { generation++; handler.removeCallbacksAndMessages(null); executor.shutdownNow(); super.onDestroy() }
}
