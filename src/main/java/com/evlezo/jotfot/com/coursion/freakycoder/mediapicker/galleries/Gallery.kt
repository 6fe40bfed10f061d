/*
 * Reads every device image from MediaStore once, in onCreate, into the buckets map. showBuckets
 * and showImages then swap the recycler view's adapter and set openBucket. A single click handler,
 * attached to each cell as it appears, calls onCellClick, which branches on openBucket: in bucket
 * mode a tap opens that bucket, and in image mode it checks or unchecks the image. The selection
 * lives in selected, apart from the adapters, so checks made in different buckets are kept
 * together until the done action returns them.
 */
package com.evlezo.jotfot.com.coursion.freakycoder.mediapicker.galleries

import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.evlezo.jotfot.R
import com.evlezo.jotfot.com.coursion.freakycoder.mediapicker.adapters.BucketsAdapter
import java.io.File

/**
 * Image picker: shows the device's image buckets, then the images of the tapped bucket; the user
 * checks up to the "maxSelection" extra, and the done action returns their file paths as the
 * "result" string list with RESULT_OK (RESULT_CANCELED when none is checked). The "title" extra is
 * the toolbar title.
 */
class Gallery : AppCompatActivity() {
    private lateinit var recyclerView: RecyclerView
    /**
     * If the caller sends no "maxSelection" extra, one image may be checked.
     */
    private var maxSelection = 1
    /**
     * Paths are kept in tap order, and that order gives the number shown on each checked image.
     */
    private val selected = ArrayList<String>()
    /**
     * A LinkedHashMap keeps buckets in the order they are first met, which follows the
     * newest-first query. The list of its keys therefore lines up with the positions given to
     * BucketsAdapter.
     */
    private val buckets = LinkedHashMap<String, ArrayList<String>>()

    // The bucket whose images are shown, or null while the buckets are shown.
    private var openBucket: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gallery)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.title = intent.getStringExtra("title")
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        maxSelection = intent.getIntExtra("maxSelection", 1)
        recyclerView = findViewById(R.id.recyclerView)
        // Both buckets and images are laid out in a grid of two columns.
        recyclerView.layoutManager = GridLayoutManager(this, 2)
        // BucketsAdapter has no click handling of its own, so every cell gets it here.
        recyclerView.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) {
                // The position is looked up at tap time, not at attach time, so a recycled cell
                // reports its current row. It is NO_POSITION when none applies, and onCellClick
                // ignores that case.
                view.setOnClickListener { onCellClick(recyclerView.getChildAdapterPosition(view)) }
            }

            override fun onChildViewDetachedFromWindow(view: View) {}
        })
        loadBuckets()
        showBuckets()
    }

    /**
     * Groups the device's images by bucket, newest first; each bucket's first image is its
     * thumbnail.
     */
    private fun loadBuckets() {
        // DATA is read as a file path; it is used both as the selection key and to load each
        // thumbnail.
        val projection = arrayOf(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA)
        contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
            MediaStore.Images.Media.DATE_ADDED + " DESC"
        )?.use { cursor ->
            val bucketColumn = cursor.getColumnIndexOrThrow(projection[0])
            val dataColumn = cursor.getColumnIndexOrThrow(projection[1])
            while (cursor.moveToNext()) {
                // Rows without a path are skipped, so no bucket ever holds a null path.
                val path = cursor.getString(dataColumn) ?: continue
                // When the bucket name is missing, the name of the file's parent folder is used
                // instead.
                val bucket = cursor.getString(bucketColumn) ?: File(path).parentFile?.name ?: ""
                // A bucket's list is created only as its first path is added, so no bucket is ever
                // empty.
                buckets.getOrPut(bucket) { ArrayList() }.add(path)
            }
        }
    }

    private fun showBuckets() {
        openBucket = null
        supportActionBar?.subtitle = null
        // Keys and thumbnails come from the same map in the same order, so entry i pairs a
        // bucket's name with its newest image. it[0] always exists because no bucket is ever
        // empty.
        recyclerView.adapter = BucketsAdapter(ArrayList(buckets.keys), buckets.values.map { it[0] }, this)
    }

    private fun showImages(bucket: String) {
        openBucket = bucket
        supportActionBar?.subtitle = bucket
        // The !! holds because every bucket name passed in comes from the map's own keys.
        recyclerView.adapter = ImagesAdapter(buckets[bucket]!!)
    }

    private fun onCellClick(position: Int) {
        if (position == RecyclerView.NO_POSITION) return
        val bucket = openBucket
        if (bucket == null) {
            // Builds the key list afresh in the same order that showBuckets gave BucketsAdapter,
            // so the tapped position picks the bucket shown.
            showImages(ArrayList(buckets.keys)[position])
            return
        }
        val path = buckets[bucket]!![position]
        // Removing an image that is already checked unchecks it; otherwise it is added if there is
        // room. With a maximum of 3 and three checked, a fourth tap only shows the toast until one
        // is unchecked.
        if (!selected.remove(path)) {
            if (selected.size < maxSelection) {
                selected.add(path)
            } else {
                Toast.makeText(this, getString(R.string.gallery_max_selection, maxSelection), Toast.LENGTH_SHORT).show()
            }
        }
        // Every cell is redrawn, because unchecking one image changes the numbers of those checked
        // after it.
        recyclerView.adapter?.notifyDataSetChanged()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(Menu.NONE, MENU_DONE, Menu.NONE, R.string.done)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            MENU_DONE -> {
                if (selected.isEmpty()) {
                    // With nothing checked, the caller gets RESULT_CANCELED and no data.
                    setResult(RESULT_CANCELED)
                } else {
                    setResult(RESULT_OK, Intent().putStringArrayListExtra("result", selected))
                }
                finish()
            }
            // The up arrow goes through onBackPressed, so from a bucket's images it returns to the
            // buckets instead of closing.
            android.R.id.home -> onBackPressed()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // From a bucket's images, back returns to the buckets; from the buckets it leaves.
        if (openBucket != null) showBuckets() else super.onBackPressed()
    }

    /**
     * A bucket's images; a checked one is dimmed and shows its place in the selection.
     */
    private inner class ImagesAdapter(private val images: List<String>) :
        RecyclerView.Adapter<ImagesAdapter.ImageHolder>() {

        inner class ImageHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val image: ImageView = itemView.findViewById(R.id.image)
            val title: TextView = itemView.findViewById(R.id.title)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageHolder {
            return ImageHolder(LayoutInflater.from(this@Gallery).inflate(R.layout.multi_select_album_item, parent, false))
        }

        override fun onBindViewHolder(holder: ImageHolder, position: Int) {
            val path = images[position]
            // The path is loaded as a file URI and center-cropped to fill the cell.
            Glide.with(this@Gallery).load("file://$path")
                .apply(RequestOptions().centerCrop())
                .into(holder.image)
            val index = selected.indexOf(path)
            // indexOf gives the image's place in tap order: the first image checked has index 0
            // and shows "✓ 1".
            holder.image.alpha = if (index >= 0) 0.5f else 1f
            holder.title.visibility = if (index >= 0) View.VISIBLE else View.GONE
            holder.title.text = "\u2713 " + (index + 1)
        }

        override fun getItemCount(): Int {
            return images.size
        }
    }

    companion object {
        private const val MENU_DONE = 1
    }
}
