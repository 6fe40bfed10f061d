/*
 * Signs sellers in. onCreate sets up the field icons, the password show and hide control,
 * clickable policy and terms links, and fetches the FCM token into the session under fcm_id. A tap
 * on the login button, routed through onButtonClick, checks connectivity and the fields, then
 * posts the mobile, password and stored fcm_id to MAIN_URL. On success it hands the first data
 * record to startMainActivity, which saves it in the session and replaces the task with
 * MainActivity. Failures are shown through setSnackBar, whose action restarts this screen.
 */
package com.evlezo.jotfot.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.android.material.snackbar.Snackbar
import com.google.firebase.messaging.FirebaseMessaging
import com.evlezo.jotfot.R
import com.evlezo.jotfot.helper.ApiConfig
import com.evlezo.jotfot.helper.AppController
import com.evlezo.jotfot.helper.Constant
import com.evlezo.jotfot.helper.Session
import com.evlezo.jotfot.helper.Utils
import com.evlezo.jotfot.helper.VolleyCallback

import org.json.JSONException
import org.json.JSONObject

class LoginActivity : AppCompatActivity() {
    lateinit var activity: Activity
    lateinit var session: Session

    override fun onCreate(savedInstanceState: Bundle?) {
        // All setup is inside one try block. Any exception is printed and the screen stays open
        // with setup only partly done.
        try {
            super.onCreate(savedInstanceState)
            setContentView(R.layout.activity_login)
            setSupportActionBar(findViewById(R.id.toolbar))
            // The !! relies on the toolbar set on the previous line being the support action bar.
            supportActionBar!!.setDisplayShowTitleEnabled(false)
            activity = this@LoginActivity
            session = Session(activity)

            findViewById<EditText>(R.id.edtLoginMobile).setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_mobile,
                    0, 0, 0
            )
            // The password field gets ic_password at its start and ic_show at its end. Both icons
            // are set before the field is handed to Utils.setHideShowPassword.
            findViewById<EditText>(R.id.edtLoginPassword).setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_password, 0, R.drawable.ic_show, 0
            )
            Utils.setHideShowPassword(findViewById(R.id.edtLoginPassword))
            privacyPolicy()
            // The two strings are joined with no separator, so any space must already be inside
            // the welcome string.
            findViewById<TextView>(R.id.tvWelcome).text = getString(R.string.welcome) + getString(R.string.app_name)

            // Sign-up opens outside the app through ACTION_VIEW on BASE_URL plus the sign-up page
            // path.
            findViewById<TextView>(R.id.tvSignUpSeller).setOnClickListener {
                startActivity(
                        Intent(
                                Intent.ACTION_VIEW, Uri.parse(
                                Constant.BASE_URL + "seller/sign-up-mobile.php"
                        )
                        )
                )
            }

            // The token arrives asynchronously. If the user taps login before it arrives, the
            // request sends whatever fcm_id was stored earlier.
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.w(
                            "TAG",
                            "Fetching FCM registration token failed", task.exception
                    )
                    return@addOnCompleteListener
                }
                val token = task.result

                // The session is written only when the token differs from the one already stored.
                if (token != session.getData("fcm_id")) {
                    session.setData("fcm_id", token)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * The public (View) signature is the form an android:onClick attribute needs. Only btnLogin is
     * handled; any other id does nothing when the device is online.
     */
    fun onButtonClick(view: View) {
        if (AppController.isConnected(activity)) {
            if (view.id == R.id.btnLogin) {
                var mobile = findViewById<EditText>(R.id.edtLoginMobile).text.toString()
                var password = findViewById<EditText>(R.id.edtLoginPassword).text.toString()

                // A true result from checkValidation is treated as invalid. Mobile is checked
                // first, so when both fields are empty only the mobile field shows an error.
                if (ApiConfig.checkValidation(mobile, false, false)) {
                    findViewById<EditText>(R.id.edtLoginMobile).error =
                            getString(R.string.enter_mobile_number)

                } else if (ApiConfig.checkValidation(password, false, false)) {
                    findViewById<EditText>(R.id.edtLoginPassword).error =
                            getString(R.string.password_required
                            )
                } else {
                    if (AppController.isConnected(activity)) {
                        val params = HashMap<String, String>()
                        // These are the posted form fields. The "" + prefix turns the stored
                        // fcm_id into a String for the map.
                        params["login"] = "1"
                        params["mobile"] = mobile
                        params["password"] = password
                        params["fcm_id"] = "" + session.getData("fcm_id")
                        // If result is false, this callback does nothing, so no snackbar appears
                        // for a failed request.
                        ApiConfig.requestToVolley(
                                object : VolleyCallback {
                                    override fun onSuccess(result: Boolean, response: String) {
                                        if (result) {
                                            try {
                                                val jsonObject = JSONObject(response)
                                                // The response is read as follows: error=false means
                                                // success, with the user record at data[0].
                                                // Otherwise the server's message is shown. For
                                                // example, {"error":true,"message":"Invalid"} shows
                                                // "Invalid" with a red OK action.
                                                if (!jsonObject.getBoolean("error")) {
                                                    val data = jsonObject.getJSONArray("data")
                                                            .getJSONObject(0)
                                                    startMainActivity(data)
                                                } else {
                                                    setSnackBar(
                                                            activity,
                                                            jsonObject.getString("message"),
                                                            getString(R.string.ok),
                                                            Color.RED
                                                    )
                                                }
                                            } catch (e: JSONException) {
                                                // Malformed JSON or a missing key falls back to the
                                                // generic something_went_wrong message.
                                                e.printStackTrace()
                                                setSnackBar(activity, getString(R.string.something_went_wrong), getString(R.string.ok), Color.RED)
                                            }
                                        }
                                    }
                                },
                                this@LoginActivity, Constant.MAIN_URL, params, true
                        )
                    }
                }
            }
        } else {
            setSnackBar(
                    activity,
                    getString(R.string.no_internet_message),
                    getString(R.string.retry),
                    Color.RED
            )
        }
    }


    /**
     * Reads twelve string fields. Any missing key throws JSONException before the session is
     * created, so nothing is stored and the user stays here.
     */
    fun startMainActivity(jsonObject: JSONObject) {
        try {
            val id = jsonObject.getString("id")
            val fcmId = jsonObject.getString("fcm_id")
            val name = jsonObject.getString("name")
            val storeName = jsonObject.getString("store_name")
            val email = jsonObject.getString("email")
            val password = jsonObject.getString("password")
            val balance = jsonObject.getString("balance")
            val customerPrivacy = jsonObject.getString("customer_privacy")
            val logo = jsonObject.getString("logo")
            val viewOrderOTP = jsonObject.getString("view_order_otp")
            val assignDeliveryBoy = jsonObject.getString("assign_delivery_boy")
            val status = jsonObject.getString("status")

            // The arguments are all Strings, so the compiler cannot catch a swap; their order must
            // match createUserLoginSession's parameter order.
            session.createUserLoginSession(
                    id, fcmId, name, storeName, email, password, balance, customerPrivacy, logo,
                    viewOrderOTP, assignDeliveryBoy, status
            )

            invalidateOptionsMenu()

            val intent = Intent(activity, MainActivity::class.java)
            // CLEAR_TASK together with NEW_TASK empties the back stack, so pressing back from
            // MainActivity does not return to login.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            finish()
        } catch (e: JSONException) {
            e.printStackTrace()
            setSnackBar(activity, getString(R.string.something_went_wrong), getString(R.string.ok), Color.RED)
        }
    }

    /**
     * The snackbar stays until its action is tapped. Whatever the message, the action starts a
     * fresh LoginActivity with from=login and finishes this one. The activity parameter is used
     * only as the Intent's context.
     */
    fun setSnackBar(activity: Activity?, message: String?, action: String?, color: Int) {
        val snackbar = Snackbar.make(
                findViewById(android.R.id.content), message!!,
                Snackbar.LENGTH_INDEFINITE
        )
        snackbar.setAction(action) {
            snackbar.dismiss()
            startActivity(
                    Intent(activity, LoginActivity::class.java).putExtra(
                            "from",
                            "login"
                    )
            )
            finish()
        }

        snackbar.setActionTextColor(color)
        val snackbarView = snackbar.view
        val textView =
                snackbarView.findViewById<TextView>(R.id.snackbar_text)
        // Allows long server messages up to five lines in the snackbar text.
        textView.maxLines = 5
        snackbar.show()
    }

    /**
     * Makes the policy and terms titles clickable by finding their first occurrence in
     * msg_privacy_terms with indexOf. Both titles must appear in that message; otherwise indexOf
     * gives -1 and setSpan rejects the range.
     */
    private fun privacyPolicy() {
        findViewById<TextView>(R.id.tvPrivacy).isClickable = true
        // LinkMovementMethod is what lets the ClickableSpans below receive taps.
        findViewById<TextView>(R.id.tvPrivacy).movementMethod = LinkMovementMethod.getInstance()
        val message = getString(R.string.msg_privacy_terms)
        val terms = getString(R.string.terms_conditions)
        val policy = getString(R.string.privacy_policy)
        val spannable = SpannableString(message)
        val policySpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val intent = Intent(
                        this@LoginActivity, WebViewActivity::class.java
                )
                intent.putExtra("link", Constant.SELLER_POLICY)
                intent.putExtra("title", getString(R.string.privacy_policy))
                startActivity(intent)
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // Both link spans draw in the red colour resource.
                ds.color = ContextCompat.getColor(
                        applicationContext, R.color.red
                )
                ds.isUnderlineText
            }
        }
        // The span covers the exact title text. For example, a title of length 14 found at index
        // 30 spans 30 to 44.
        spannable.setSpan(
                policySpan, message.indexOf(policy), message.indexOf(policy) + policy.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        val termsSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val intent = Intent(
                        this@LoginActivity, WebViewActivity::class.java
                )
                intent.putExtra("link", Constant.SELLER_TERMS)
                intent.putExtra("title", getString(R.string.terms_conditions))
                startActivity(intent)
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = ContextCompat.getColor(
                        applicationContext, R.color.red
                )
                ds.isUnderlineText
            }
        }
        spannable.setSpan(
                termsSpan, message.indexOf(terms), message.indexOf(terms) + terms.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // The text is set after both spans are attached, so the TextView receives the full
        // spannable.
        findViewById<TextView>(R.id.tvPrivacy).text = spannable
    }

    override fun onSupportNavigateUp(): Boolean {
        // The Up arrow behaves like back, which runs before the superclass's up handling.
        onBackPressed()
        return super.onSupportNavigateUp()
    }

}
