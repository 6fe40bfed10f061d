/*
 * Builds and posts notifications. Both public methods use one builder that sets the icon, title,
 * text and a tap action that removes the notification when tapped. notify then creates the channel
 * on Android O and later, and posts the notification. The big form first downloads its image on
 * the calling thread, so that call blocks until the download ends; if the download fails, the
 * style is shown without a picture. Each form posts under its own fixed id, so a new notification
 * replaces the earlier one of the same form.
 */
package com.evlezo.jotfot.helper

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import androidx.core.app.NotificationCompat
import com.evlezo.jotfot.R
import java.net.URL

/**
 * Posts the push notifications on the app's channel; a tap opens the given intent.
 */
class MyNotificationManager(private val mCtx: Context) {

    /**
     * The big-picture form; when the image can't be fetched the style is kept without a picture.
     */
    fun showBigNotification(title: String, message: String, url: String, intent: Intent) {
        val bigPictureStyle = NotificationCompat.BigPictureStyle()
        bigPictureStyle.setBigContentTitle(title)
        bigPictureStyle.setSummaryText(message)
        val bitmap = getBitmapFromURL(url)
        if (bitmap != null) bigPictureStyle.bigPicture(bitmap)
        notify(ID_BIG_NOTIFICATION, builder(title, message, intent).setStyle(bigPictureStyle))
    }

    fun showSmallNotification(title: String, message: String, intent: Intent) {
        notify(ID_SMALL_NOTIFICATION, builder(title, message, intent))
    }

    private fun builder(title: String, message: String, intent: Intent): NotificationCompat.Builder {
        // Android 12 and later require FLAG_IMMUTABLE or FLAG_MUTABLE. FLAG_UPDATE_CURRENT makes a
        // newer intent's extras replace those of an existing pending intent that has the same
        // request code.
        val pendingIntent = PendingIntent.getActivity(
            mCtx, ID_SMALL_NOTIFICATION, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(mCtx, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
    }

    private fun notify(id: Int, builder: NotificationCompat.Builder) {
        val notificationManager =
            mCtx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from Android O. Creating a channel that already exists keeps the
        // user's settings and can only update its name, so running this before every post is
        // harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, mCtx.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH)
            )
        }
        notificationManager.notify(id, builder.build())
    }

    private fun getBitmapFromURL(url: String): Bitmap? {
        return try {
            // use closes the stream even when decoding throws. decodeStream returns null for data
            // that is not an image, and that also leaves the picture out.
            URL(url).openStream().use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            e.printStackTrace()
            // Any failure, such as a malformed URL or no network, becomes a missing picture
            // instead of an exception for the caller.
            null
        }
    }

    companion object {
        const val ID_BIG_NOTIFICATION = 234
        const val ID_SMALL_NOTIFICATION = 235
        const val CHANNEL_ID = "seller_orders"
    }
}
