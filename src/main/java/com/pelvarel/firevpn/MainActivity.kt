package com.pelvarel.firevpn

import android.os.Bundle
import androidx.fragment.app.FragmentActivity

/**
 * Hosts the VPN screen, MainFragment, which ActivationActivity opens once the device is activated.
 */
class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Only on a fresh start. After recreation, the fragment manager restores MainFragment.
        if (savedInstanceState == null) {
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.main_browse_fragment, MainFragment())
                .commitNow()
        }
    }
}
