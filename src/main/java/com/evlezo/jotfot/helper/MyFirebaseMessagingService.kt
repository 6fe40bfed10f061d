/*
 * Receives Firebase Cloud Messaging data messages and reads their payload as JSON. Each one is
 * turned into a notification that opens OrderDetailActivity with the payload's id, and its title
 * is also spoken aloud. Whether an image URL is present decides between a small and a big
 * notification. Each new registration token is stored in Session under Constant.FCM_ID.
 */
package com.evlezo.jotfot.helper

import android.content.Intent
import android.speech.tts.TextToSpeech
import android.util.Log

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.evlezo.jotfot.activity.OrderDetailActivity

import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

class MyFirebaseMessagingService : FirebaseMessagingService() {
    private lateinit var textToSpeech: TextToSpeech
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        if (remoteMessage.data.isNotEmpty()) {
            try {
                // Parses the string form of the data map. Any failure here or below is only
                // logged, so the message is dropped without a notification.
                val json = JSONObject(remoteMessage.data.toString())
                Log.e(TAG, json.toString())
                sendPushNotification(json)
            } catch (e: Exception) {
                Log.e(TAG, "Exception: " + e.message)
            }
        }

    }

    private fun sendPushNotification(json: JSONObject) {
        try {
            val data = json.getJSONObject("data")
            // The value is not kept, but a missing "type" throws JSONException, so such a payload
            // shows nothing.
            data.getString("type")
            val title = data.getString("title")
            val message = data.getString("message")
            // A missing "image" key reads as "", which shows the small form.
            val imageUrl = data.optString("image")
            // getString throws when "id" is absent, which aborts the whole notification.
            val id = data.getString("id")
            val resultIntent = Intent(applicationContext, OrderDetailActivity::class.java)
            resultIntent.putExtra("id", id)
            // The engine starts asynchronously, and the title is spoken only once it reports a
            // status other than ERROR. Each message creates a new engine and replaces the field.
            textToSpeech = TextToSpeech(applicationContext) { status ->
                if (status != TextToSpeech.ERROR) {
                    textToSpeech.language = Locale.ENGLISH
                    textToSpeech.speak(title, TextToSpeech.QUEUE_FLUSH, null, null)
                }
            }
            val mNotificationManager = MyNotificationManager(applicationContext)

            // Besides an empty string, the literal text "null" also selects the small form.
            if (imageUrl == null || imageUrl == "null" || imageUrl == "") {
                mNotificationManager.showSmallNotification(title, message, resultIntent)
            } else {
                mNotificationManager.showBigNotification(title, message, imageUrl, resultIntent)
            }
        } catch (e: JSONException) {
            Log.e(TAG, "Json Exception: " + e.message)
        } catch (e: Exception) {
            Log.e(TAG, "Exception: " + e.message)
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Saved so the token persists in Session under the same key that the rest of the app reads
        // for FCM_ID.
        Session(applicationContext).setData(Constant.FCM_ID, token)
    }

    companion object {
        private const val TAG = "MyFirebaseMsgService"
    }
}
