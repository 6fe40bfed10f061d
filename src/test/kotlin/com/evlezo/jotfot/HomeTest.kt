/*
 * Checks the home screen and its drawer after sign-in: the totals and header filled from the
 * server's answer, each drawer entry's target screen and extras, both answers to the logout
 * dialog, and the privacy link on the sign-in screen. Every test except the last first signs in
 * through the base class and then builds a fresh MainActivity. The expected figures and names are
 * the values the seller API returns for the signed-in seller.
 */
package com.evlezo.jotfot

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.evlezo.jotfot.activity.*
import com.evlezo.jotfot.helper.Constant
import com.evlezo.jotfot.helper.Session
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class HomeTest : AppTest() {

    private fun text(a: android.app.Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test
    fun homeShowsTotalsAndHeader() {
        signIn()
        val home = home()
        // tvBalance shows home_none until the answer arrives, so a change in its text is taken as
        // the sign that the totals have been filled in.
        waitUntil("the totals") { text(home, R.id.tvBalance) != home.getString(R.string.home_none) }
        assertEquals(listOf("3", "3", "1", "1", "$1250.50"),
            listOf(R.id.tvTotalOrders, R.id.tvTotalProducts, R.id.tvSoldOutProducts, R.id.tvLowStockProducts, R.id.tvBalance)
                .map { text(home, it) })
        // Loading the home screen stores the currency in the session and also in Constant's shared
        // symbol, which later price text uses, such as the order total in OrdersTest.
        assertEquals("$", Session(app).getData("currency"))
        assertEquals("$", Constant.SETTING_CURRENCY_SYMBOL)
        val header = home.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        assertEquals("Maya Patel", header.findViewById<TextView>(R.id.header_name).text.toString())
        // In the header, tvMobile holds the seller's email.
        assertEquals("maya@freshmart.example", header.findViewById<TextView>(R.id.tvMobile).text.toString())
    }

    @Test
    fun eachDrawerItemOpensItsScreen() {
        signIn()
        val home = home()
        val items = mapOf(
            R.id.menu_home to MainActivity::class.java,
            R.id.menu_orders to OrderListActivity::class.java,
            R.id.menu_products to ProductListActivity::class.java,
            R.id.menu_pickup_locations to PickupLocationListActivity::class.java,
            R.id.wallet_transactions to WalletTransactionsListActivity::class.java,
            R.id.menu_policy to WebViewActivity::class.java,
            R.id.menu_terms to WebViewActivity::class.java,
        )
        val menu = home.findViewById<NavigationView>(R.id.nav_view).menu
        // performIdentifierAction runs the drawer's item handler, and nextStartedActivity takes
        // one started intent from the shadow. Each item must therefore start exactly one activity,
        // or the id-to-intent pairs would not line up.
        val started = items.map { (id, cls) ->
            menu.performIdentifierAction(id, 0)
            val intent = shadowOf(home).nextStartedActivity
            assertEquals(cls.name, intent.component!!.className)
            id to intent
        }.toMap()
        // Products opens in its all-stock mode. Policy and terms both open WebViewActivity and
        // differ only in the link extra.
        assertEquals("all_stock", started[R.id.menu_products]!!.getStringExtra("from"))
        assertEquals(Constant.SELLER_POLICY, started[R.id.menu_policy]!!.getStringExtra("link"))
        assertEquals(Constant.SELLER_TERMS, started[R.id.menu_terms]!!.getStringExtra("link"))

        // The web page shows its title and loads its link.
        val web = start(WebViewActivity::class.java, started[R.id.menu_terms])
        // The terms intent is passed to a real WebViewActivity. Robolectric's WebView records the
        // URL given to loadUrl and does not fetch it.
        assertEquals(web.getString(R.string.terms_conditions), web.supportActionBar!!.title)
        assertEquals(Constant.SELLER_TERMS, shadowOf(web.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }

    @Test
    fun logoutAsksThenClearsSessionAndOpensSignIn() {
        signIn()
        val home = home()
        val menu = home.findViewById<NavigationView>(R.id.nav_view).menu
        // Each call opens the logout dialog again from the drawer, presses one button and then
        // drains the main looper, so the click's effects run before the assertions.
        val answer = { button: Int ->
            menu.performIdentifierAction(R.id.menu_logout, 0)
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Answering no must leave the session signed in and the home screen open.
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(Session(app).isUserLoggedIn)
        assertFalse(home.isFinishing)

        answer(DialogInterface.BUTTON_POSITIVE)
        assertFalse(Session(app).isUserLoggedIn)
        // clear removed every key, so the id reads back as "".
        assertEquals("", Session(app).getData("id"))
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, intent.component!!.className)
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertTrue(home.isFinishing)
    }

    @Test
    fun privacyLinkOnSignInOpensPolicyPage() {
        val login = start(LoginActivity::class.java)
        val privacy = login.findViewById<TextView>(R.id.tvPrivacy)
        val text = privacy.text as Spanned
        val at = text.indexOf(login.getString(R.string.privacy_policy))
        // The link is the ClickableSpan over the first character of the policy text. single fails
        // if no span or more than one span sits there. This test does not sign in first.
        text.getSpans(at, at + 1, ClickableSpan::class.java).single().onClick(privacy)
        val intent = shadowOf(login).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, intent.component!!.className)
        assertEquals(Constant.SELLER_POLICY, intent.getStringExtra("link"))
    }
}
