package com.evlezo.jotfot.activity

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.evlezo.jotfot.R

/**
 * Shows the page in the "link" extra under the "title" extra (privacy policy, terms).
 */
class WebViewActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // With no "title" extra the bar has no title.
        supportActionBar?.title = intent.getStringExtra("title")
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        val webView = findViewById<WebView>(R.id.webView)
        // Links in the page open here rather than in a browser.
        webView.webViewClient = WebViewClient()
        // The page is loaded in onCreate, so a recreated screen loads it again from the start.
        webView.loadUrl(intent.getStringExtra("link").toString())
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
