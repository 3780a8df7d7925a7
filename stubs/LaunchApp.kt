/*
 * Stand-in for the Android host, for the README's start command. Under Robolectric it launches
 * ActivationActivity as the launcher does, keeps the main looper going in real time and prints the
 * screen's texts as they change. When the app starts MainActivity, it opens it, prints
 * MainFragment's status and ends; it also ends after five minutes without approval. It is not part
 * of the default test run: mvn -q test -Dtest=LaunchApp -Dsvvpn.activation.url=...
 */
package stubs

import android.app.Activity
import android.os.Looper
import com.pelvarel.firevpn.ActivationActivity
import com.pelvarel.firevpn.MainActivity
import com.pelvarel.firevpn.texts
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    private var shown = emptyList<String>()

    @Test
    fun run() {
        val activation = Robolectric.buildActivity(ActivationActivity::class.java).setup().get()
        repeat(3000) {
            show(activation)
            val next = shadowOf(activation).nextStartedActivity ?: return@repeat
            val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
            repeat(20) { show(main) }
            return
        }
        println("No approval within five minutes")
    }

    /** Lets 100 ms pass, then prints the texts that are new on the screen. */
    private fun show(activity: Activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(100)
        val texts = texts(activity.window.decorView)
        texts.filterNot(shown::contains).forEach { println("| $it") }
        shown = texts
    }
}
