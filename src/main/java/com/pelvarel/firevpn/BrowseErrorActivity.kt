/*
 * Shows the main browse fragment, then stacks an error fragment and a spinner fragment in the same
 * container; three seconds later a handler removes the spinner and asks the error fragment to fill
 * in its content. On recreation, the restored error and spinner fragments are removed before new
 * ones are added, so the pair is not duplicated. The handler is created in testError, which
 * onCreate always calls, so onDestroy can clear it.
 */
package com.pelvarel.firevpn

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/**
 * Shows a loading spinner over an error fragment, then removes the spinner after a delay
 * and fills in the error content.
 */
class BrowseErrorActivity : FragmentActivity() {
    /**
     * The delay is in milliseconds, and the spinner size is in pixels, passed straight to
     * FrameLayout.LayoutParams.
     */
    companion object {
        private const val TIMER_DELAY: Long = 3000
        private const val SPINNER_WIDTH: Int = 100
        private const val SPINNER_HEIGHT: Int = 100
    }

    private lateinit var mErrorFragment: ErrorFragment
    private lateinit var mSpinnerFragment: SpinnerFragment
    private lateinit var mHandler: Handler

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        if (savedInstanceState == null) {
            // commitNow attaches the browse fragment before testError adds more fragments to the
            // same container.
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.main_browse_fragment, MainFragment())
                .commitNow()
        } else {
            // After recreation, drop the restored error and spinner pair; testError adds a new one.
            val transaction = supportFragmentManager.beginTransaction()
            supportFragmentManager.fragments
                .filter { it is ErrorFragment || it is SpinnerFragment }
                .forEach { transaction.remove(it) }
            transaction.commitNow()
        }
        testError()
    }

    override fun onDestroy() {
        // Prevents the delayed spinner removal from running against a destroyed activity.
        mHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun testError() {
        mErrorFragment = ErrorFragment()
        supportFragmentManager
            .beginTransaction()
            .add(R.id.main_browse_fragment, mErrorFragment)
            .commit()
        // Added after the error fragment, so it is drawn above it in the shared container.
        mSpinnerFragment = SpinnerFragment()
        supportFragmentManager
            .beginTransaction()
            .add(R.id.main_browse_fragment, mSpinnerFragment)
            .commit()
        // onCreate runs on the main thread, so this is the main looper; checkNotNull throws if the
        // thread has no looper.
        mHandler = Handler(checkNotNull(Looper.myLooper()))
        mHandler.postDelayed(
            {
                // The user may have left within the delay; the spinner's removal need not be saved.
                supportFragmentManager.beginTransaction().remove(mSpinnerFragment).commitAllowingStateLoss()
                mErrorFragment.setErrorContent()
            },
            TIMER_DELAY,
        )
    }

    class SpinnerFragment : Fragment() {
        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?,
        ): View {
            val progressBar = ProgressBar(container?.context)
            // Fixed size and centering apply only in a FrameLayout container; in any other
            // container no layout params are set here.
            if (container is FrameLayout) {
                progressBar.layoutParams =
                    FrameLayout.LayoutParams(
                        SPINNER_WIDTH,
                        SPINNER_HEIGHT,
                        Gravity.CENTER,
                    )
            }
            return progressBar
        }
    }
}
