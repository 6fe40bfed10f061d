/*
 * Serves as the base screen that others extend to share a navigation drawer. onCreate inflates the
 * drawer layout, finds the header views, fills them from the stored session, and connects menu
 * taps to screens. Subclasses place their own content in frameLayout. onPostCreate calls syncState
 * on drawerToggle, which this class never assigns, so a subclass must set drawerToggle before
 * onPostCreate runs or the lateinit access throws. The header name and email views live in the
 * companion object, so each onCreate replaces them with the newest activity's views.
 */
package com.evlezo.jotfot.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout

import com.bumptech.glide.Glide
import com.google.android.material.navigation.NavigationView
import com.evlezo.jotfot.R
import com.evlezo.jotfot.helper.Constant
import com.evlezo.jotfot.helper.Session

open class DrawerActivity() : AppCompatActivity() {
    /**
     * Holds this same instance once onCreate has run. It is used as the Context for Session and
     * Glide.
     */
    lateinit var activity: Activity
    lateinit var drawerToggle: ActionBarDrawerToggle
    lateinit var session: Session
    lateinit var drawer: DrawerLayout
    lateinit var navigationView: NavigationView
    /**
     * Protected so that subclasses can put their own screen layout into the content_frame
     * container.
     */
    protected lateinit var frameLayout: FrameLayout
    private lateinit var imgProfile: ImageView
    private lateinit var lytProfile: LinearLayout

    companion object {
        /**
         * These are static, so they always point at the header of the most recently created drawer
         * activity, not necessarily the one on screen.
         */
        @SuppressLint("StaticFieldLeak")
        lateinit var tvName: TextView

        @SuppressLint("StaticFieldLeak")
        lateinit var tvEmail: TextView
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_drawer)
        frameLayout = findViewById(R.id.content_frame)
        navigationView = findViewById(R.id.nav_view)
        drawer = findViewById(R.id.drawer_layout)
        // The four header views below are looked up inside the NavigationView's first header, not
        // in the activity's root view.
        val headerView = navigationView.getHeaderView(0)
        tvName = headerView.findViewById(R.id.header_name)
        // The email is shown in the view with id tvMobile.
        tvEmail = headerView.findViewById(R.id.tvMobile)
        lytProfile = headerView.findViewById(R.id.lytProfile)
        imgProfile = headerView.findViewById(R.id.imgProfile)
        activity = this
        session = Session(activity)
        // The logo URL comes from the session key "logo". The placeholder drawable is shown while
        // the image loads and again if the load fails.
        Glide.with(activity) //passing context
                .load(session.getData("logo"))
                .centerInside()
                .placeholder(R.drawable.placeholder)
                .error(R.drawable.placeholder)
                .into(imgProfile)
        // When no user is logged in, the name and email views keep whatever text the layout gives
        // them.
        if (session.isUserLoggedIn) {
            tvName.text = session.getData("name")
            tvEmail.text = session.getData("email")
        }
        setupNavigationDrawer()
    }


    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Brings the toggle's indicator in line with the drawer's open or closed state after
        // restore. drawerToggle must already be set by a subclass.
        drawerToggle.syncState()
    }


    private fun setupNavigationDrawer() {
        // Each tap closes the drawer first and then starts the chosen screen. The current screen
        // is not finished, so each pick adds a new activity to the stack.
        navigationView.setNavigationItemSelectedListener { menuItem ->
            drawer.closeDrawers()
            when (menuItem.itemId) {
                R.id.menu_home -> {
                    startActivity(Intent(this, MainActivity::class.java))
                }
                R.id.menu_orders -> {
                    startActivity(Intent(this, OrderListActivity::class.java))
                }
                R.id.menu_products -> {
                    // Unlike the other entries, the product list is opened with the extra
                    // from=all_stock.
                    startActivity(
                            Intent(this, ProductListActivity::class.java).putExtra(
                                    "from",
                                    "all_stock"
                            )
                    )
                }
                R.id.menu_pickup_locations -> {
                    startActivity(Intent(this, PickupLocationListActivity::class.java))
                }
                R.id.wallet_transactions -> {
                    startActivity(Intent(this, WalletTransactionsListActivity::class.java))
                }
                // Logout only asks the session to show a confirmation. No screen is started here.
                R.id.menu_logout -> {
                    session.logoutUserConfirmation(activity)
                }
                R.id.menu_policy -> {
                    // Policy and terms both open WebViewActivity. They differ only in the link
                    // constant and the title string.
                    val intent =
                            Intent(this@DrawerActivity, WebViewActivity::class.java)
                    intent.putExtra("link", Constant.SELLER_POLICY)
                    intent.putExtra("title", getString(R.string.privacy_policy))
                    startActivity(intent)
                }
                R.id.menu_terms -> {
                    val intent =
                            Intent(this@DrawerActivity, WebViewActivity::class.java)
                    intent.putExtra("link", Constant.SELLER_TERMS)
                    intent.putExtra("title", getString(R.string.terms_conditions))
                    startActivity(intent)
                }
            }
            // Returns true for every id, including ids not matched above, so the tap always counts
            // as handled.
            true
        }
    }


}
