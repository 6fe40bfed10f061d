package com.evlezo.jotfot

import android.app.Activity
import android.os.Looper
import android.widget.EditText
import com.evlezo.jotfot.activity.LoginActivity
import com.evlezo.jotfot.activity.MainActivity
import com.evlezo.jotfot.helper.Session
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sellerapi.SellerApiStub

/** Base of the tests: a fresh seller API stand-in for each test, and waits for its answers. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startApi() {
        SellerApiStub.start()
        SellerApiStub.reset()
    }

    /** Runs the main looper, where Volley hands its answers, until [done] holds. */
    fun waitUntil(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out waiting for $what")
    }

    /** Signs in through LoginActivity as a user does; returns the MainActivity intent it starts. */
    fun signIn(mobile: String = "9876543210", password: String = "12345678"): Activity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.edtLoginMobile).setText(mobile)
        login.findViewById<EditText>(R.id.edtLoginPassword).setText(password)
        login.findViewById<android.view.View>(R.id.btnLogin).performClick()
        waitUntil("sign-in") { Session(app).isUserLoggedIn }
        return login
    }

    fun <T : Activity> start(cls: Class<T>, intent: android.content.Intent? = null): T =
        Robolectric.buildActivity(cls, intent).setup().get()

    fun home(): MainActivity = start(MainActivity::class.java)
}
