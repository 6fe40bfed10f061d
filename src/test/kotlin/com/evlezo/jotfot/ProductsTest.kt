/*
 * Checks the product list, the product add and edit form, and the Gallery picker against the
 * seeded products and a fake device picture store. Before each test, deviceImages writes four
 * files into a temporary directory and registers Media under the "media" authority, which serves
 * them to the Gallery grouped by folder into buckets. form() signs in, opens the list, runs the
 * given action on it and starts the detail screen from the recorded intent. pick() plays out one
 * Gallery round trip and hands its result back to the asking screen. The tests read the shared
 * lists ProductListActivity.productArrayList and ProductDetailActivity.product to see what the
 * screens saved.
 */
package com.evlezo.jotfot

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.evlezo.jotfot.activity.ProductDetailActivity
import com.evlezo.jotfot.activity.ProductListActivity
import com.evlezo.jotfot.com.coursion.freakycoder.mediapicker.galleries.Gallery
import com.evlezo.jotfot.helper.Constant
import com.evlezo.jotfot.model.Product
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.Files

class ProductsTest : AppTest() {

    /** The device's pictures as MediaStore's provider ("media") serves them: bucket name and file path. */
    class Media : ContentProvider() {
        /**
         * Any query, whatever its uri, projection or selection, returns every picture in list
         * order. Each row holds the parent folder name as the bucket, so Camera holds three
         * pictures and Shop holds one.
         */
        override fun query(uri: Uri, projection: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor =
            MatrixCursor(arrayOf(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA))
                .apply { pictures.forEach { addRow(arrayOf(it.parentFile!!.name, it.path)) } }
        /**
         * The provider only answers queries. Inserts, updates, deletes and type lookups do
         * nothing.
         */
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Before
    fun deviceImages() {
        // A fresh directory is used in every test. Each file holds three bytes, enough for the
        // file to exist and have a path.
        val dir = Files.createTempDirectory("pictures").toFile()
        pictures = listOf("Camera/tea1.jpg", "Camera/tea2.jpg", "Camera/tea3.jpg", "Shop/leaf.png").map { name ->
            File(dir, name).also { it.parentFile!!.mkdirs(); it.writeBytes(byteArrayOf(1, 2, 3)) }
        }
        // "media" is MediaStore's own authority, so the app's image queries reach this provider.
        Robolectric.setupContentProvider(Media::class.java, "media")
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    private fun RecyclerView.row(i: Int): View {
        // Scrolling brings the row into range, and the wait lets the RecyclerView bind a holder
        // for it before its view is returned.
        scrollToPosition(i)
        waitUntil("row $i") { findViewHolderForAdapterPosition(i) != null }
        return findViewHolderForAdapterPosition(i)!!.itemView
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun View.tap(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.type(id: Int, text: String) = window.decorView.type(id, text)
    private fun Activity.tap(id: Int) = window.decorView.tap(id)

    private fun list(count: Int = 3): ProductListActivity {
        val list = start(ProductListActivity::class.java)
        // The list is static and shared, so the count confirms that this load has finished. Three
        // products are seeded.
        waitUntil("the products") { ProductListActivity.productArrayList.size == count }
        return list
    }

    private fun form(open: (ProductListActivity) -> Unit): ProductDetailActivity {
        signIn()
        val list = list()
        open(list)
        val detail = start(ProductDetailActivity::class.java, shadowOf(list).nextStartedActivity)
        // The variant list's adapter being set marks the form as ready to use.
        waitUntil("the form") { detail.findViewById<RecyclerView>(R.id.recyclerView).adapter != null }
        return detail
    }

    private fun addForm() = form { it.findViewById<View>(R.id.fabAdd).performClick() }
    /**
     * Row 2 is Organic Apples, as listShowsTheSellersProductsAndOpensOne shows.
     */
    private fun editApples() = form { it.findViewById<RecyclerView>(R.id.recyclerView).row(2).performClick() }
    private fun ProductDetailActivity.variant(i: Int) = findViewById<RecyclerView>(R.id.recyclerView).row(i)

    /** Taps [button] on [screen], picks pictures [picks] of bucket [bucket] in the Gallery it opens, hands its result back. */
    private fun pick(screen: Activity, button: View, bucket: Int, vararg picks: Int) {
        button.performClick()
        // receiveResult matches the Gallery's result to this recorded request, so the screen gets
        // it as it would from a real picker.
        val asked = shadowOf(screen).nextStartedActivityForResult
        val gallery = start(Gallery::class.java, asked.intent)
        val grid = gallery.findViewById<RecyclerView>(R.id.recyclerView)
        // The first click opens a bucket, and the same grid then lists that bucket's pictures, so
        // picks are indexes inside the bucket. For example, bucket 0 with pick 2 is
        // Camera/tea3.jpg, and bucket 1 with pick 0 is Shop/leaf.png.
        grid.row(bucket).performClick()
        picks.forEach { grid.row(it).performClick() }
        // Menu item 1 finishes the Gallery with the picked paths, as galleryReturnsThePickedPaths
        // checks.
        shadowOf(gallery).clickMenuItem(1)
        shadowOf(screen).receiveResult(asked.intent, shadowOf(gallery).resultCode, shadowOf(gallery).resultIntent)
    }

    /** Opens the dialog behind [field] and taps its row [i]. */
    private fun choose(detail: Activity, field: Int, i: Int) {
        detail.tap(field)
        // The category and tax fields open a dialog that lists its choices in a RecyclerView.
        ShadowAlertDialog.getLatestAlertDialog().findViewById<RecyclerView>(R.id.recyclerView).row(i).performClick()
    }

    /**
     * Removing something already stored asks for confirmation first, and this taps the positive
     * button of the newest dialog.
     */
    private fun confirm() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    @Test
    fun listShowsTheSellersProductsAndOpensOne() {
        signIn()
        val list = list()
        val rows = list.findViewById<RecyclerView>(R.id.recyclerView)
        // Prices are shown with the configured currency symbol in front.
        val c = Constant.SETTING_CURRENCY_SYMBOL
        for ((i, shown) in listOf(
            listOf("Basmati Rice", c + "95.20", "Not Approved"),
            listOf("Whole Wheat Bread", c + "40.00", "Not Processed"),
            listOf("Organic Apples", c + "105.00", "Approved")
        ).withIndex()) {
            val row = rows.row(i)
            assertEquals(shown, listOf(row.text(R.id.tvProductName), row.text(R.id.tvPrice), row.text(R.id.txtStatus)))
        }
        // Organic Apples shows its original price of 126.00 beside the discounted 105.00.
        assertEquals(c + "126.00", rows.row(2).text(R.id.tvOriginalPrice))
        rows.row(2).performClick()
        val opened = shadowOf(list).nextStartedActivity
        assertEquals("product", opened.getStringExtra("from"))
        assertEquals("Organic Apples", (opened.getSerializableExtra("model") as Product).name)
    }

    @Test
    fun addedProductReachesTheServerAndJoinsTheList() {
        val detail = addForm()
        // The main image is tea1. The other images are tea2 and tea3.
        pick(detail, detail.findViewById(R.id.btnMainImage), 0, 0)
        pick(detail, detail.findViewById(R.id.btnOtherImages), 0, 1, 2)
        detail.type(R.id.edtProductName, "Green Tea")
        detail.tap(R.id.btnEditDoneDescription)
        detail.type(R.id.edtDescription, "Loose leaf tea")
        // Category row 0 saves as Fruits and tax row 1 saves as GST High, as the assertions below
        // expect.
        choose(detail, R.id.edtCategory, 0)
        choose(detail, R.id.edtTax, 1)
        // Without a delivery-places choice, the form refuses with error_msg_pincodes, as the next
        // test shows.
        detail.findViewById<Spinner>(R.id.spinnerDeliveryPlaces).setSelection(2)
        detail.tap(R.id.switchIsCancellable)
        val first = detail.variant(0)
        first.type(R.id.edtMeasurement, "1")
        first.findViewById<Spinner>(R.id.spinnerUnit).setSelection(2)
        // The unit spinner's selection is handled asynchronously. Position 2 saves unit id "3",
        // named ltr.
        waitUntil("ltr chosen") { ProductDetailActivity.product.variants[0].measurement_unit_id == "3" }
        first.type(R.id.edtOriginalPrice, "50")
        first.type(R.id.edtDiscountedPrice, "45")
        pick(detail, first.findViewById(R.id.btnOtherImages), 0, 2)
        // Tapping add on row 0 creates row 1.
        detail.variant(0).tap(R.id.imgAdd)
        val second = detail.variant(1)
        second.type(R.id.edtMeasurement, "500")
        // No discounted price is typed and the unit is left as it stands, so this variant saves as
        // 500 kg 30 0.
        second.type(R.id.edtOriginalPrice, "30")
        pick(detail, second.findViewById(R.id.btnOtherImages), 1, 0)
        detail.tap(R.id.btnAddUpdate)
        // The progress bar shows as soon as the post starts, before any answer.
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.progressBar).visibility)
        waitUntil("the answer") { ShadowToast.getTextOfLatestToast() != null }

        assertEquals("Product added successfully", ShadowToast.getTextOfLatestToast())
        assertTrue(detail.isFinishing)
        // 4 is the three seeded products plus the new one, appended last in memory. After the list
        // reloads from the server, it comes first.
        assertEquals(4, ProductListActivity.mAdapter.itemCount)
        val saved = ProductListActivity.productArrayList[3]
        // The server gives a new product is_approved "0" and till_status "received".
        assertEquals(listOf("Green Tea", "Fruits", "GST High", "0", "received"), listOf(saved.name, saved.category_name, saved.tax_title, saved.is_approved(), saved.till_status))
        assertTrue(saved.image.endsWith("/tea1.jpg"))
        assertEquals(listOf("tea2.jpg", "tea3.jpg"), saved.other_images.map { it.substringAfterLast('/') })
        assertEquals(listOf("1 ltr 50 45", "500 kg 30 0"), saved.variants.map { "${it.measurement} ${it.measurement_unit_name} ${it.price} ${it.discounted_price}" })
        assertEquals(listOf(listOf("tea3.jpg"), listOf("leaf.png")), saved.variants.map { v -> v.images.map { it.substringAfterLast('/') } })
        list(4)
        assertEquals("Green Tea", ProductListActivity.productArrayList[0].name)
    }

    @Test
    fun incompleteProductShowsItsMessageAndPostsNothing() {
        val detail = addForm()
        // Each refusal shows a toast and posts nothing. The checks come in the order name,
        // delivery places, variant price and main image.
        fun refused(message: Int) {
            detail.tap(R.id.btnAddUpdate)
            assertEquals(detail.getString(message), ShadowToast.getTextOfLatestToast())
        }
        refused(R.string.error_msg_product_name)
        detail.type(R.id.edtProductName, "Green Tea")
        detail.type(R.id.edtDescription, "Loose leaf tea")
        refused(R.string.error_msg_pincodes)
        detail.findViewById<Spinner>(R.id.spinnerDeliveryPlaces).setSelection(2)
        detail.variant(0).type(R.id.edtMeasurement, "1")
        refused(R.string.enter_original_price_in_variant)
        detail.variant(0).type(R.id.edtOriginalPrice, "50")
        // A row that was never saved is removed without a confirmation dialog.
        detail.variant(0).tap(R.id.imgAdd)
        detail.variant(1).tap(R.id.imgDelete)
        waitUntil("the new row dropped") { detail.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount == 1 }
        refused(R.string.error_msg_product_image)
        assertFalse(detail.isFinishing)
        assertEquals(3, ProductListActivity.productArrayList.size)
    }

    @Test
    fun editedProductKeepsItsTillStatus() {
        val detail = editApples()
        assertEquals("Organic Apples", detail.findViewById<EditText>(R.id.edtProductName).text.toString())
        val pincodes = detail.findViewById<RecyclerView>(R.id.recyclerViewSelectedPinCodes)
        // The rows show the codes 560001 and 560002, while the saved pincodes field holds "1,2".
        assertEquals(listOf("560001", "560002"), listOf(pincodes.row(0).text(R.id.tvPinCode), pincodes.row(1).text(R.id.tvPinCode)))
        detail.type(R.id.edtProductName, "Red Apples")
        detail.tap(R.id.btnAddUpdate)
        waitUntil("the answer") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Product updated successfully", ShadowToast.getTextOfLatestToast())
        val saved = ProductListActivity.productArrayList[2]
        // Renaming keeps till_status "processed" and indicator "1" from the stored product.
        assertEquals(listOf("Red Apples", "processed", "1", "1,2"), listOf(saved.name, saved.till_status, saved.indicator, saved.pincodes))
        // The variant ids 1 and 2 stay the same, so the variants are updated, not created again.
        assertEquals(listOf("1", "2"), saved.variants.map { it.id })
    }

    @Test
    fun productAddedAfterEditingATaxedOneTakesNoTax() {
        // The edit form for the taxed apples is opened and closed first. The product added next,
        // with no tax chosen, must still save with an empty tax_title.
        editApples().finish()
        val detail = addForm()
        pick(detail, detail.findViewById(R.id.btnMainImage), 0, 0)
        pick(detail, detail.findViewById(R.id.btnOtherImages), 0, 1)
        detail.type(R.id.edtProductName, "Green Tea")
        detail.type(R.id.edtDescription, "Loose leaf tea")
        choose(detail, R.id.edtCategory, 0)
        detail.findViewById<Spinner>(R.id.spinnerDeliveryPlaces).setSelection(2)
        detail.variant(0).type(R.id.edtMeasurement, "1")
        detail.variant(0).type(R.id.edtOriginalPrice, "50")
        detail.tap(R.id.btnAddUpdate)
        waitUntil("the product added") { ProductListActivity.productArrayList.size == 4 }
        assertEquals("", ProductListActivity.productArrayList[3].tax_title)
    }

    @Test
    fun variantRowsKeepTheirOwnValuesAfterOneIsRemoved() {
        val detail = addForm()
        // Add is tapped only on the first two rows, so three rows exist in the end.
        for ((i, values) in listOf(listOf("1", "50", "0"), listOf("2", "40", "0"), listOf("3", "30", "25")).withIndex()) {
            detail.variant(i).type(R.id.edtMeasurement, values[0])
            detail.variant(i).type(R.id.edtOriginalPrice, values[1])
            detail.variant(i).type(R.id.edtDiscountedPrice, values[2])
            if (i < 2) detail.variant(i).tap(R.id.imgAdd)
        }
        // After the middle row goes, the old third row ("3 30 25") moves to position 1 with its
        // values. The row added next has only a price, so it reads " 20 0": an empty measurement
        // and a discounted price of 0.
        detail.variant(1).tap(R.id.imgDelete)
        waitUntil("the middle row dropped") { detail.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount == 2 }
        detail.variant(1).tap(R.id.imgAdd)
        detail.variant(2).type(R.id.edtOriginalPrice, "20")
        assertEquals(listOf("1 50 0", "3 30 25", " 20 0"), ProductDetailActivity.product.variants.map { "${it.measurement} ${it.price} ${it.discounted_price}" })
    }

    @Test
    fun storedVariantAndImagesAreRemovedOnTheServer() {
        val detail = editApples()
        val variants = detail.findViewById<RecyclerView>(R.id.recyclerView)
        // Variant 1 and the images are stored, so each removal needs confirm() and reaches the
        // server.
        detail.variant(1).tap(R.id.imgDelete)
        confirm()
        waitUntil("the variant removed") { variants.adapter!!.itemCount == 1 }
        val others = detail.findViewById<RecyclerView>(R.id.recyclerViewOtherImages)
        // Of the other images, row 0 is removed and apples-3.jpg is left.
        others.row(0).tap(R.id.imgProductImageDelete)
        confirm()
        waitUntil("the image removed") { others.adapter!!.itemCount == 1 }
        val variantImages = detail.variant(0).findViewById<RecyclerView>(R.id.recyclerViewImageGallery)
        variantImages.row(0).tap(R.id.imgProductImageDelete)
        confirm()
        waitUntil("the variant image removed") { variantImages.adapter!!.itemCount == 0 }

        // Reloading the list reads the product back from the server, so the assertions check what
        // was stored there.
        list()
        val apples = ProductListActivity.productArrayList[2]
        assertEquals(listOf("1"), apples.variants.map { it.id })
        assertEquals(listOf("apples-3.jpg"), apples.other_images.map { it.substringAfterLast('/') })
        assertEquals(0, apples.variants[0].images.size)
    }

    @Test
    fun galleryReturnsThePickedPaths() {
        // maxSelection of 2 caps the picks, and the title extra becomes the action bar title.
        val gallery = start(Gallery::class.java, Intent(app, Gallery::class.java).putExtra("title", "Pick").putExtra("maxSelection", 2))
        assertEquals("Pick", gallery.supportActionBar!!.title)
        val grid = gallery.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(listOf("Camera", "Shop"), listOf(grid.row(0).text(R.id.title), grid.row(1).text(R.id.title)))
        // The first click opens Camera. The picks are tea2 and then tea1, and the third pick,
        // tea3, goes over the cap of 2, so a toast naming 2 appears.
        grid.row(0).performClick()
        grid.row(1).performClick()
        grid.row(0).performClick()
        grid.row(2).performClick()
        assertEquals(gallery.getString(R.string.gallery_max_selection, 2), ShadowToast.getTextOfLatestToast())
        shadowOf(gallery).clickMenuItem(1)
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).resultCode)
        // The paths come back in the order they were picked, not in grid order.
        assertEquals(listOf(pictures[1].path, pictures[0].path), shadowOf(gallery).resultIntent.getStringArrayListExtra("result"))
    }

    companion object {
        /**
         * Set by deviceImages before each test and read by Media.query.
         */
        var pictures = listOf<File>()
    }
}
