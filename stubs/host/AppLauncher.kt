/*
 * Host stand-in for the start command: Robolectric plays the Android device. It brings up the
 * seller API stand-in, launches the manifest's launcher activity, signs in with a seeded seller as
 * a user would (-Dseller.mobile / -Dseller.password), and prints what the home screen then shows.
 */
package host

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.evlezo.jotfot.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sellerapi.SellerApiStub

@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun run() {
        println("Seller API stand-in at " + SellerApiStub.start())
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val signIn = open(launch)
        signIn.findViewById<EditText>(R.id.edtLoginMobile).setText(System.getProperty("seller.mobile", "9876543210"))
        signIn.findViewById<EditText>(R.id.edtLoginPassword).setText(System.getProperty("seller.password", "12345678"))
        signIn.findViewById<View>(R.id.btnLogin).performClick()
        val next = settle { shadowOf(signIn).nextStartedActivity }
        if (next == null) {
            println("Still on " + signIn.javaClass.simpleName + ":")
            show(signIn.window.decorView)
            return
        }
        val home = open(next)
        settle { null }
        println(home.javaClass.simpleName + " shows:")
        show(home.window.decorView)
    }

    private fun open(intent: android.content.Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** Runs the main looper for a few seconds, or until [found] gives something. */
    private fun <T> settle(found: () -> T?): T? {
        val end = System.currentTimeMillis() + 3000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            found()?.let { return it }
            Thread.sleep(20)
        }
        return null
    }

    private fun show(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("  " + view.text.toString().replace("\n", " "))
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i))
    }
}
