/*
 * Wraps one private preferences file. Sign-in writes every seller field and the logged-in flag in
 * one edit. getData and setData read and write single fields by key. isUserLoggedIn reads the
 * flag. The logout dialog clears the whole file; the flag then reads false again because a missing
 * boolean falls back to false. Every write uses apply, so the change is visible in memory at once
 * and reaches disk in the background.
 */
package com.evlezo.jotfot.helper

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.appcompat.app.AlertDialog
import com.evlezo.jotfot.R
import com.evlezo.jotfot.activity.LoginActivity

/**
 * The signed-in seller's data in shared preferences, each value under the API's field name.
 */
class Session(context: Context) {
    private val pref: SharedPreferences =
        context.getSharedPreferences(PREFER_NAME, Context.MODE_PRIVATE)

    /**
     * An unset key reads as "".
     */
    fun getData(id: String): String {
        // The elvis also turns a null result into "". For example, getData("id") after logout
        // returns "".
        return pref.getString(id, "") ?: ""
    }

    fun setData(id: String, value: String?) {
        // Passing null removes the key in SharedPreferences, so getData reads it back as "".
        pref.edit().putString(id, value).apply()
    }

    val isUserLoggedIn: Boolean
        get() = pref.getBoolean(Constant.IS_USER_LOGIN, false)

    fun createUserLoginSession(
        id: String, fcmId: String, name: String, storeName: String, email: String,
        password: String, balance: String, customerPrivacy: String, logo: String,
        viewOrderOtp: String, assignDeliveryBoy: String, status: String
    ) {
        // All fields go into one editor and are applied together, so readers never see only some
        // of them written.
        pref.edit()
            .putBoolean(Constant.IS_USER_LOGIN, true)
            .putString(Constant.ID, id)
            .putString(Constant.FCM_ID, fcmId)
            .putString(Constant.NAME, name)
            .putString(Constant.STORE_NAME, storeName)
            .putString(Constant.EMAIL, email)
            .putString(Constant.PASSWORD, password)
            .putString(Constant.BALANCE, balance)
            .putString(Constant.CUSTOMER_PRIVACY, customerPrivacy)
            .putString(Constant.LOGO, logo)
            .putString(Constant.VIEW_ORDER_OTP, viewOrderOtp)
            .putString(Constant.ASSIGN_DELIVERY_BOY, assignDeliveryBoy)
            .putString(Constant.STATUS, status)
            .apply()
    }

    /**
     * Asks first; on yes the whole session is cleared and sign-in opens as a new task.
     */
    fun logoutUserConfirmation(activity: Activity) {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(R.string.title_logout)
        builder.setMessage(R.string.msg_logout)
        builder.setCancelable(false)
        // Nothing is cleared until the user answers yes. The no button only dismisses the dialog,
        // so the session and the activity stay as they were.
        builder.setPositiveButton(R.string.yes) { _, _ ->
            pref.edit().clear().apply()
            val intent = Intent(activity, LoginActivity::class.java)
            // CLEAR_TASK, used with NEW_TASK, removes every activity of the current task. Back
            // from sign-in therefore cannot return to a signed-in screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            activity.startActivity(intent)
            activity.finish()
        }
        builder.setNegativeButton(R.string.no) { dialog, _ -> dialog.dismiss() }
        builder.show()
    }

    companion object {
        private const val PREFER_NAME = "seller_session"
    }
}
