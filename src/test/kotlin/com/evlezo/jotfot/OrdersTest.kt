/*
 * Tests the order screens against the seller API, signing in before each test. The tests cover the
 * list and detail screens, status and delivery-boy updates with a paged search, the shipment
 * form's checks, every step of standard shipping, and the tracking timeline. byId opens a fresh
 * OrderDetailActivity, so each check after an action reads what the server now holds rather than
 * the old screen's state. toastAfter clears earlier toasts, waits for any new toast and then
 * compares its text, so an unexpected message fails at once instead of timing out.
 */
package com.evlezo.jotfot

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.evlezo.jotfot.activity.OrderDetailActivity
import com.evlezo.jotfot.activity.OrderListActivity
import com.evlezo.jotfot.helper.Constant
import com.evlezo.jotfot.model.Order
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class OrdersTest : AppTest() {

    @Before
    fun seller() {
        signIn()
    }

    /**
     * idleFor also moves the looper clock forward, so work posted with a delay of up to 100 ms
     * runs, not only work that is already due.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    private fun rows(rv: RecyclerView): List<View> {
        idle()
        // These are the child views laid out at this moment, not all of the adapter's items.
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    private fun detail(intent: Intent): OrderDetailActivity {
        val a = start(OrderDetailActivity::class.java, intent)
        // Item rows appear only after the order has loaded, so an empty list means the screen is
        // still waiting.
        waitUntil("the order's items") { rows(a.findViewById(R.id.recyclerView)).isNotEmpty() }
        return a
    }

    /** The order as the server now holds it, opened by id as a notification opens it. */
    private fun byId(id: String) = detail(Intent(app, OrderDetailActivity::class.java).putExtra("id", id))

    private fun item(a: Activity, i: Int = 0) = rows(a.findViewById(R.id.recyclerView))[i]

    private fun check(a: Activity, i: Int = 0) {
        // The click selects that item for the next action. idle lets the screen update its action
        // button and any items that are checked along with it.
        item(a, i).findViewById<CheckBox>(R.id.checkBoxSelectItem).performClick()
        idle()
    }

    private fun action(a: Activity) = a.findViewById<TextView>(R.id.tvUpdateOrder)

    private fun toastAfter(what: String, click: () -> Unit) {
        ShadowToast.reset()
        click()
        waitUntil(what) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(what, ShadowToast.getTextOfLatestToast())
    }

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun listShowsOrdersAndOpensDetail() {
        val list = start(OrderListActivity::class.java)
        val rv = list.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil("the orders") { rows(rv).size == 3 }
        // Orders are listed newest first.
        assertEquals(listOf("Order #103", "Order #102", "Order #101"), rows(rv).map { text(it, R.id.tvOrderId) })
        // tvItems joins the names of an order's products with ", ".
        assertEquals("Basmati Rice, Whole Wheat Bread", text(rows(rv)[0], R.id.tvItems))

        // The third row is order 101, and its intent carries the whole Order as the model extra.
        rows(rv)[2].findViewById<View>(R.id.lytMain).performClick()
        val intent = shadowOf(list).nextStartedActivity
        assertEquals("101", (intent.getSerializableExtra("model") as Order).id)
        val fromRow = detail(intent)
        assertEquals("101", fromRow.findViewById<TextView>(R.id.tvOrderId).text.toString())
        assertEquals("4821", fromRow.findViewById<TextView>(R.id.tvOrderOtp).text.toString())
        // items 160 + delivery 20
        assertEquals("+ " + Constant.SETTING_CURRENCY_SYMBOL + "180.00", fromRow.findViewById<TextView>(R.id.tvTotal).text.toString())
        assertEquals(listOf("Organic Apples"), rows(fromRow.findViewById(R.id.recyclerView)).map { text(it, R.id.tvProductName) })

        // With only an id, the screen must fetch the order itself, as it does when opened from a
        // notification.
        val opened = byId("103")
        assertEquals("103", opened.findViewById<TextView>(R.id.tvOrderId).text.toString())
        assertEquals(listOf("Basmati Rice", "Whole Wheat Bread"), rows(opened.findViewById(R.id.recyclerView)).map { text(it, R.id.tvProductName) })
    }

    private fun searchDeliveryBoys(a: Activity, search: String): RecyclerView {
        a.findViewById<View>(R.id.tvSelectDeliveryBoy).performClick()
        val dialog = latestDialog()
        val boys = dialog.findViewById<RecyclerView>(R.id.recyclerView)!!
        // The dialog first shows one full page of 30 unfiltered rows. The search then replaces
        // them, and the wait ends once Priya Nair, who is in the unfiltered list, is gone.
        waitUntil("the delivery boys") { rows(boys).size == 30 }
        dialog.findViewById<EditText>(R.id.searchView)!!.setText(search)
        dialog.findViewById<View>(R.id.tvSearch)!!.performClick()
        waitUntil("the search's answer") { rows(boys).none { text(it, R.id.tvDeliveryBoy) == "Priya Nair" } }
        return boys
    }

    @Test
    fun statusAndSearchedDeliveryBoyReachServerAndRows() {
        val a = byId("101")
        check(a)
        a.findViewById<View>(R.id.tvDeliveryStatus).performClick()
        // Position 2 is the third status in the list, which shows as Shipped.
        latestDialog().listView.performItemClick(null, 2, 2)
        idle()
        assertEquals("Shipped", a.findViewById<TextView>(R.id.tvDeliveryStatus).text.toString())

        // 34 serve the order's pincode; 31 of them match "rider", so the search's 2nd page holds one.
        var boys = searchDeliveryBoys(a, "rider")
        val scroll = boys.parent.parent as NestedScrollView
        // Content height minus viewport height is the largest scroll offset, so this scrolls the
        // list to its bottom, which loads the next page.
        scroll.scrollTo(0, scroll.getChildAt(0).measuredHeight - scroll.measuredHeight)
        // 30 rows from the first page plus 1 from the second gives 31.
        waitUntil("the search's 2nd page") { rows(boys).size == 31 }
        assertTrue(rows(boys).all { text(it, R.id.tvDeliveryBoy).startsWith("Rider") })
        // a new search after the 2nd page starts again from the first page
        latestDialog().findViewById<EditText>(R.id.searchView)!!.setText("arun")
        latestDialog().findViewById<View>(R.id.tvSearch)!!.performClick()
        waitUntil("the new search") { rows(boys).map { text(it, R.id.tvDeliveryBoy) } == listOf("Arun Das") }
        latestDialog().dismiss()

        // A new dialog starts again from the unfiltered first page, so the helper's 30-row wait
        // still holds.
        boys = searchDeliveryBoys(a, "arun")
        waitUntil("the search's answer") { rows(boys).size == 1 }
        assertEquals("Arun Das", text(rows(boys)[0], R.id.tvDeliveryBoy))
        // Tapping a name writes it into the detail screen's delivery-boy selector.
        rows(boys)[0].findViewById<View>(R.id.tvDeliveryBoy).performClick()
        assertEquals("Arun Das", a.findViewById<TextView>(R.id.tvSelectDeliveryBoy).text.toString())

        action(a).performClick()
        // The action asks for confirmation first; the toast appears only after the server answers.
        toastAfter("Order updated successfully") {
            latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        assertEquals("Status: Shipped", text(item(a), R.id.tvActiveStatus))
        // The open screen updates its row from the answer, while a reopened screen shows that the
        // server stored both the status and the delivery boy.
        val again = byId("101")
        assertEquals("Status: Shipped", text(item(again), R.id.tvActiveStatus))
        assertEquals("Delivered by: Arun Das", text(item(again), R.id.tvDeliveryBoyName))
    }

    @Test
    fun deliveryBoyChosenOnAnEarlierScreenIsNotSent() {
        // Here the delivery boy is chosen on a different detail screen. The second screen below
        // must send only the status, so the stored item has no delivery boy.
        byId("101").findViewById<View>(R.id.tvSelectDeliveryBoy).performClick()
        val boys = latestDialog().findViewById<RecyclerView>(R.id.recyclerView)!!
        waitUntil("the delivery boys") { rows(boys).isNotEmpty() }
        rows(boys)[0].findViewById<View>(R.id.tvDeliveryBoy).performClick()

        val a = byId("101")
        check(a)
        a.findViewById<View>(R.id.tvDeliveryStatus).performClick()
        // Position 1 picks the second status in the list.
        latestDialog().listView.performItemClick(null, 1, 1)
        action(a).performClick()
        toastAfter("Order updated successfully") {
            latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // A GONE name view means no delivery boy was stored for the item.
        assertEquals(View.GONE, item(byId("101")).findViewById<View>(R.id.tvDeliveryBoyName).visibility)
    }

    @Test
    fun shipmentFormWeighsTheCheckedItemsAndRejectsANonNumber() {
        val a = byId("102")
        check(a) // 1003 (0.4) checks 1008 (0.50) at the same pickup location with it
        check(a, 2) // unchecks 1008
        action(a).performClick()
        idle()
        val weight = a.findViewById<EditText>(R.id.edtWeight)
        // With 1008 unchecked, only 1003 is left, so the weight is its 0.4.
        assertEquals("0.4", weight.text.toString())
        // "." is not a number, so creating the order is refused with value_required on the weight
        // field.
        weight.setText(".")
        a.findViewById<View>(R.id.btnCreateOrder).performClick()
        assertEquals(a.getString(R.string.value_required), weight.error)
    }

    @Test
    fun standardShippingWalksShipmentAwbAndPickup() {
        var a = byId("102")
        check(a)
        // The action button's tag names the next shipping step. It moves from
        // create_shiprocket_order to generate_awb, send_pickup_request and then cancel_pickup as
        // the server records each step.
        assertEquals("create_shiprocket_order", action(a).tag)
        action(a).performClick()
        idle()
        val fields = listOf(R.id.edtWeight, R.id.edtHeight, R.id.edtBreadth, R.id.edtLength).map { a.findViewById<EditText>(it) }
        listOf("0.4", "10", "0", "20").forEachIndexed { i, v -> fields[i].setText(v) }
        a.findViewById<View>(R.id.btnCreateOrder).performClick()
        // A breadth of 0 is refused like a missing value, and the error goes on the breadth field.
        assertEquals(a.getString(R.string.value_required), fields[2].error)
        fields[2].setText("15")
        toastAfter("Shipment order created") { a.findViewById<View>(R.id.btnCreateOrder).performClick() }
        // After creation, the open screen marks the item as Processed.
        assertEquals("Status: Processed", text(item(a), R.id.tvActiveStatus))

        a = byId("102")
        // The shipment id is stored before the AWB step becomes available.
        assertEquals("Shipment ID: 5004", text(item(a), R.id.tvShipmentId))
        check(a)
        assertEquals("generate_awb", action(a).tag)
        toastAfter("AWB generated") { action(a).performClick() }

        a = byId("102")
        assertEquals("AWB code: AWB5004", text(item(a), R.id.tvAwbCode))
        check(a)
        assertEquals("send_pickup_request", action(a).tag)
        toastAfter("Pickup requested") { action(a).performClick() }

        a = byId("102")
        assertEquals("Status: Pickup Scheduled", text(item(a), R.id.tvActiveStatus))
        check(a)
        assertEquals("cancel_pickup", action(a).tag)
        toastAfter("Shipment cancelled") { action(a).performClick() }
        a = byId("102")
        // Cancelling clears the shipment, so its id shows as N/A.
        assertEquals("Shipment ID: N/A", text(item(a), R.id.tvShipmentId))
    }

    @Test
    fun trackingShowsTheActivities() {
        val a = byId("103")
        // The second item's track link fills the timeline panel and shows it on the same screen.
        item(a, 1).findViewById<View>(R.id.tvTrackItem).performClick()
        val panel = a.findViewById<View>(R.id.lytTrackerTimeLine)
        val timeline = a.findViewById<RecyclerView>(R.id.recyclerViewTrackerTimeLine)
        waitUntil("the timeline") { panel.visibility == View.VISIBLE && rows(timeline).isNotEmpty() }
        assertEquals("Order received", text(rows(timeline)[0], R.id.tvTimeLineActivity))
        a.findViewById<View>(R.id.imgTrackerClose).performClick()
        // Closing hides the panel again.
        assertTrue(panel.visibility == View.GONE)
    }
}
