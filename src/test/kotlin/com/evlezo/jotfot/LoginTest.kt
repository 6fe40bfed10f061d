/*
 * Drives LoginActivity through its form. A valid seller reaches MainActivity with the id and name
 * saved. An empty mobile, an empty password, a wrong password and a lost connection each keep the
 * user on sign-in with either a field error or a snackbar. Snackbar text is read from the
 * snackbar's text view inside the window's decor view.
 */
package com.evlezo.jotfot

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.evlezo.jotfot.activity.LoginActivity
import com.evlezo.jotfot.activity.MainActivity
import com.evlezo.jotfot.helper.Session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LoginTest : AppTest() {

    @Test
    fun seededSellerSignsInAndHomeOpens() {
        val login = signIn()
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        val session = Session(app)
        assertEquals("1", session.getData("id"))
        assertEquals("Maya Patel", session.getData("name"))
    }

    @Test
    fun badInputStaysOnSignIn() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val mobile = login.findViewById<EditText>(R.id.edtLoginMobile)
        val password = login.findViewById<EditText>(R.id.edtLoginPassword)
        val button = login.findViewById<View>(R.id.btnLogin)

        // The mobile error appears with both fields empty; the password error is checked only
        // after a mobile number has been entered.
        button.performClick()
        assertEquals(login.getString(R.string.enter_mobile_number), mobile.error)

        mobile.setText("9876543210")
        button.performClick()
        assertEquals(login.getString(R.string.password_required), password.error)

        password.setText("wrong-password")
        button.performClick()
        // A wrong password gets as far as the server. Its message is shown unchanged, and the
        // session stays signed out.
        waitUntil("the server's message") { snackbarText(login) != null }
        assertEquals("Invalid mobile or password", snackbarText(login))
        assertFalse(Session(app).isUserLoggedIn)

        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, a fresh sign-in screen shows the no-internet snackbar even
        // though both fields are empty.
        shadowOf(cm).setActiveNetworkInfo(null)
        val offline = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        offline.findViewById<View>(R.id.btnLogin).performClick()
        waitUntil("the no-connection message") { snackbarText(offline) != null }
        assertEquals(offline.getString(R.string.no_internet_message), snackbarText(offline))
    }

    /**
     * Returns null until a snackbar has been shown in that window.
     */
    private fun snackbarText(activity: android.app.Activity): String? =
        activity.window.decorView.findViewById<TextView>(R.id.snackbar_text)?.text?.toString()
}
