/*
 * Checks the wallet request list and its empty state, and checks how MyFirebaseMessagingService
 * turns data messages into notifications and stores new tokens in the Session. push builds a data
 * message from default order fields merged with the given ones, delivers it to a freshly created
 * service and drains the main looper. The tests then read what was posted through the shadow
 * NotificationManager.
 */
package com.evlezo.jotfot

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evlezo.jotfot.activity.OrderDetailActivity
import com.evlezo.jotfot.activity.WalletTransactionsListActivity
import com.evlezo.jotfot.helper.Constant
import com.evlezo.jotfot.helper.MyFirebaseMessagingService
import com.evlezo.jotfot.helper.MyNotificationManager
import com.evlezo.jotfot.helper.Session
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

class WalletAndPushTest : AppTest() {

    @Test
    fun walletListsTheSellersRequestsOrShowsEmptyState() {
        signIn()
        // With the symbol set to "$", the amounts read as in "$100.00".
        Constant.SETTING_CURRENCY_SYMBOL = "$"
        val wallet = start(WalletTransactionsListActivity::class.java)
        val list = wallet.findViewById<RecyclerView>(R.id.recyclerView)
        // childCount counts the row views currently attached, which is three once the requests are
        // bound.
        waitUntil("the requests") { list.childCount == 3 }
        val rows = (0 until 3).map { i ->
            listOf(R.id.tvAmount, R.id.tvMessage, R.id.tvStatus, R.id.tvDate)
                .joinToString("|") { list.getChildAt(i).findViewById<TextView>(it).text }
        }
        // The newest request comes first.
        assertEquals(listOf(
            "$100.00|Wrong bank details|Rejected|2024-05-05 09:30:00",
            "$250.00|Urgent stock purchase|Pending|2024-05-01 16:00:00",
            "$500.00|Weekly payout|Approved|2024-04-20 10:00:00"), rows)
        assertEquals(View.GONE, wallet.findViewById<View>(R.id.tvAlert).visibility)

        // A seller the server holds no requests for sees the empty state.
        Session(app).setData("id", "99")
        val empty = start(WalletTransactionsListActivity::class.java)
        waitUntil("the empty state") { empty.findViewById<View>(R.id.tvAlert).visibility == View.VISIBLE }
        assertEquals(0, empty.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
    }

    /**
     * The getter reads the shadow again on every access.
     */
    private val notifications get() =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /** Delivers a data message the way Firebase hands it over: the payload as JSON text under "data". */
    private fun push(vararg fields: Pair<String, String>) {
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        // In the map addition, a given field with the same key replaces the default.
        val data = JSONObject(mapOf("type" to "order", "title" to "New order", "message" to "Order #7 placed") + fields)
        // The whole payload goes as one JSON string under the "data" key.
        service.onMessageReceived(RemoteMessage.Builder("to").setData(mapOf("data" to data.toString())).build())
        // Draining the main looper runs any work the service posted, so the notification is in
        // place before the assertions.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    private fun assertOpensOrder(n: Notification, id: String) {
        assertEquals(MyNotificationManager.CHANNEL_ID, n.channelId)
        assertEquals(R.drawable.ic_notification, n.smallIcon.resId)
        assertEquals("New order", n.extras.getString(Notification.EXTRA_TITLE))
        val intent = shadowOf(n.contentIntent).savedIntent
        assertEquals(OrderDetailActivity::class.java.name, intent.component!!.className)
        assertEquals(id, intent.getStringExtra("id"))
    }

    @Test
    fun dataMessagePostsNotificationThatOpensTheOrder() {
        // With an empty image, a plain notification is posted under ID_SMALL_NOTIFICATION, with no
        // style template.
        push("image" to "", "id" to "7")
        assertEquals(1, notifications.size())
        val small = notifications.getNotification(MyNotificationManager.ID_SMALL_NOTIFICATION)
        assertOpensOrder(small, "7")
        assertEquals(null, small.extras.getString(Notification.EXTRA_TEMPLATE))
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel(MyNotificationManager.CHANNEL_ID))

        val png = File.createTempFile("order", ".png")
        png.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // A readable image URI gives a big-picture notification under ID_BIG_NOTIFICATION instead.
        push("image" to png.toURI().toString(), "id" to "8")
        val big = notifications.getNotification(MyNotificationManager.ID_BIG_NOTIFICATION)
        assertOpensOrder(big, "8")
        assertEquals("android.app.Notification\$BigPictureStyle", big.extras.getString(Notification.EXTRA_TEMPLATE))
        // Either picture extra is accepted as proof that the image was attached.
        assertNotNull(big.extras.get(Notification.EXTRA_PICTURE) ?: big.extras.get(Notification.EXTRA_PICTURE_ICON))
    }

    @Test
    fun messageMissingAFieldPostsNothing() {
        // Without an "id" field, no notification is posted.
        push("image" to "")
        assertEquals(0, notifications.size())
    }

    @Test
    fun newTokenIsStoredInTheSession() {
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onNewToken("token-42")
        assertEquals("token-42", Session(app).getData(Constant.FCM_ID))
    }
}
