/*
 * Builds a single-button VPN screen entirely in code and toggles a tunnel through the shared
 * SVVpnController. A click checks for a profile, then either disconnects or asks the system for
 * VPN consent, and the permission result feeds into changeVpnState. Every blocking controller call
 * runs on one worker thread, and its result is posted back to the main looper. Each posted block
 * checks that the fragment is still attached before touching views. tunnelStarted is the state
 * shared between these paths, and it is only written inside main-thread posts.
 */
package com.pelvarel.firevpn

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment

import com.wireguard.android.backend.Tunnel

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MainFragment : Fragment() {
    private lateinit var statusLabel: TextView
    private lateinit var connectButton: Button
    private lateinit var controller: SVVpnController
    /**
     * Decides whether a click connects or disconnects. It is set only from states the controller
     * reports, never optimistically.
     */
    private var tunnelStarted = false

    private val yellow = Color.rgb(250, 204, 21)
    private val dark = Color.rgb(15, 23, 42)
    private val white = Color.WHITE
    private val grey = Color.rgb(180, 190, 205)
    /**
     * A single thread runs controller calls one at a time in submission order, so an onResume
     * status check and a connect or disconnect never overlap.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Registered as a field initializer because AndroidX requires result launchers to be
     * registered before the fragment reaches the created state.
     */
    private val permissionLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (!isAdded) return@registerForActivityResult

            if (result.resultCode == Activity.RESULT_OK) {
                changeVpnState(true)
            } else {
                statusLabel.text = "VPN PERMISSION DENIED"
                Toast.makeText(requireContext(), "VPN permission was not granted", Toast.LENGTH_LONG).show()
            }
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val context = requireContext()
        controller = SVVpnController.shared(context)

        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(dark)
            setPadding(dp(24), dp(16), dp(24), dp(16))
        }

        addLabel(context, layout, "SV LONDON UK", 36f, yellow, bold = true)
        addLabel(context, layout, "PRIVATE VPN SECURITY", 18f, white, 12)

        // This first text reflects only whether a profile exists; onResume replaces it once the
        // real tunnel state is known.
        statusLabel = addLabel(
            context,
            layout,
            if (controller.hasProfile()) "VPN PROFILE READY" else "VPN NOT CONFIGURED",
            24f,
            white,
            48,
            bold = true
        )
        addLabel(context, layout, "Secure your Fire TV connection", 18f, grey, 12)

        connectButton = Button(context).apply {
            text = "CONNECT VPN"
            textSize = 20f
            isAllCaps = false
            setTextColor(Color.BLACK)
            backgroundTintList = ColorStateList.valueOf(yellow)
            isFocusable = true
            // Enlarging the focused button by 8% marks which control has focus when navigating
            // without touch.
            setOnFocusChangeListener { view, hasFocus ->
                view.scaleX = if (hasFocus) 1.08f else 1f
                view.scaleY = if (hasFocus) 1.08f else 1f
            }
            setOnClickListener {
                if (!controller.hasProfile()) {
                    statusLabel.text = "VPN NOT CONFIGURED"
                    Toast.makeText(context, "No test VPN profile installed yet", Toast.LENGTH_LONG).show()
                    return@setOnClickListener
                }
                // A tunnel already up is stopped without asking for consent, because consent only
                // matters for starting.
                if (tunnelStarted) {
                    changeVpnState(false)
                    return@setOnClickListener
                }

                // prepare returns null when this app already holds VPN consent. Otherwise it
                // returns the system consent intent, and the flow resumes in permissionLauncher's
                // callback.
                val permissionIntent = VpnService.prepare(context)
                if (permissionIntent != null) {
                    permissionLauncher.launch(permissionIntent)
                } else {
                    changeVpnState(true)
                }
            }
        }

        layout.addView(
            connectButton,
            LinearLayout.LayoutParams(dp(300), dp(64)).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                topMargin = dp(35)
            }
        )

        addLabel(context, layout, "WireGuard  |  AdGuard Home  |  Quad9", 16f, grey, 35)
        // Posting defers focus until the layout is attached, so the button starts focused.
        layout.post { connectButton.requestFocus() }
        return layout
    }

    private fun addLabel(
        context: Context,
        layout: LinearLayout,
        value: String,
        size: Float,
        color: Int,
        topMargin: Int = 0,
        bold: Boolean = false
    ): TextView = TextView(context).apply {
        text = value
        textSize = size
        setTextColor(color)
        gravity = Gravity.CENTER
        if (bold) setTypeface(null, android.graphics.Typeface.BOLD)
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { this.topMargin = dp(topMargin) }
    }.also(layout::addView)

    override fun onResume() {
        super.onResume()
        // Reading an unassigned lateinit property throws, so the check is skipped unless
        // onCreateView has assigned all three.
        if (!::controller.isInitialized || !::statusLabel.isInitialized) return
        if (!::connectButton.isInitialized) return
        // The button stays disabled until the check finishes, so a click cannot queue a
        // conflicting operation behind it.
        connectButton.isEnabled = false
        statusLabel.text = "CHECKING VPN STATUS..."
        worker.execute {
            try {
                if (controller.wantsVpnConnected() && controller.hasProfile()) {
                    try {
                        // A failed reconnect is only logged, so the state query below still runs
                        // and the screen shows the actual state.
                        controller.restoreConnectionIfWanted()
                    } catch (e: Exception) {
                        Log.w("SVLondonVPN", "Reconnect on app open failed", e)
                    }
                }
                val isUp = controller.getState() == Tunnel.State.UP
                mainHandler.post {
                    if (!isAdded || view == null) return@post
                    tunnelStarted = isUp
                    statusLabel.text = when {
                        isUp -> "VPN TUNNEL ACTIVE"
                        // This hasProfile call runs on the main thread, unlike the state query.
                        controller.hasProfile() -> "VPN PROFILE READY"
                        else -> "VPN NOT CONFIGURED"
                    }
                    connectButton.text = if (isUp) "DISCONNECT VPN" else "CONNECT VPN"
                    connectButton.isEnabled = true
                }
            } catch (e: Exception) {
                mainHandler.post {
                    if (!isAdded || view == null) return@post
                    statusLabel.text = "VPN STATUS UNAVAILABLE"
                    connectButton.isEnabled = false
                }
            }
        }
    }

    private fun changeVpnState(connect: Boolean) {
        connectButton.isEnabled = false
        statusLabel.text = if (connect) "STARTING VPN..." else "STOPPING VPN..."

        worker.execute {
            try {
                // The wanted flag is cleared before disconnecting, so it stays off even if
                // disconnect throws. It is set only after a connect reports UP, so a failed
                // connect leaves it unchanged.
                if (!connect) controller.setVpnWanted(false)
                val state = if (connect) controller.connect() else controller.disconnect()
                if (connect && state == Tunnel.State.UP) controller.setVpnWanted(true)

                mainHandler.post {
                    if (!isAdded || view == null) return@post
                    // Derived from the returned state, not from the request. If disconnect returns
                    // UP, the button keeps offering DISCONNECT.
                    tunnelStarted = state == Tunnel.State.UP
                    statusLabel.text = if (tunnelStarted) "TUNNEL STARTED - VERIFY CONNECTION" else "VPN DISCONNECTED"
                    connectButton.text = if (tunnelStarted) "DISCONNECT VPN" else "CONNECT VPN"
                    connectButton.isEnabled = true
                }
            } catch (e: Exception) {
                mainHandler.post {
                    if (!isAdded || view == null) return@post
                    statusLabel.text = "VPN OPERATION FAILED"
                    // tunnelStarted and the button text keep their previous values, so the next
                    // click repeats the same direction.
                    connectButton.isEnabled = true
                    Toast.makeText(
                        requireContext(),
                        "VPN operation failed - connection not confirmed",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    override fun onDestroy() {
        // shutdown still runs tasks already queued; their posts are dropped by the isAdded check.
        worker.shutdown()
        super.onDestroy()
    }

    /**
     * Converts dp to pixels, rounding to nearest: 35 dp at density 1.5 gives 52.5 + 0.5 = 53 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()
}
