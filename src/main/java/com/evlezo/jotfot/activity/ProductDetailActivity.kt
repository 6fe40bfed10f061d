/*
 * A seller screen for creating a new product or editing one passed in by intent, which ends by
 * posting the whole product as a multipart form and updating the shared list in
 * ProductListActivity. onCreate starts a chain of two requests: getUnits loads measurement units,
 * then getPinCodes loads pin codes, builds or unpacks the product, fills every field and wires all
 * listeners. openDialog shows a search dialog for categories, subcategories, taxes or pickup
 * locations, and the inner adapters write the chosen row back into the companion fields.
 * verifiedAddProducts checks the form before addOrUpdateProduct sends it on a worker thread. The
 * companion fields are static, so they keep their values from one visit to the screen to the next
 * unless they are reset.
 */
package com.evlezo.jotfot.activity

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.StrictMode
import android.os.StrictMode.ThreadPolicy
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.AdapterView
import android.widget.AdapterView.OnItemSelectedListener
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.bumptech.glide.Glide
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.gson.Gson
import com.evlezo.jotfot.R
import com.evlezo.jotfot.adapter.PinCodeAdapter
import com.evlezo.jotfot.adapter.ProductImagesAdapter
import com.evlezo.jotfot.adapter.ProductItemAdapter
import com.evlezo.jotfot.adapter.SpinnerAdapter
import com.evlezo.jotfot.com.coursion.freakycoder.mediapicker.galleries.Gallery
import com.evlezo.jotfot.helper.ApiConfig
import com.evlezo.jotfot.helper.Constant
import com.evlezo.jotfot.helper.OnIntentReceived
import com.evlezo.jotfot.helper.Session
import com.evlezo.jotfot.helper.VolleyCallback
import com.evlezo.jotfot.model.Category
import com.evlezo.jotfot.model.PinCode
import com.evlezo.jotfot.model.PriceVariation
import com.evlezo.jotfot.model.Product
import com.evlezo.jotfot.model.SubCategory
import com.evlezo.jotfot.model.Tax
import com.evlezo.jotfot.model.Unit
import kotlinx.android.synthetic.main.activity_product_detail.*
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File

/**
 * The suppression covers the deprecated Android calls used below, such as startActivityForResult,
 * onActivityResult, getSerializableExtra and onBackPressed.
 */
@Suppress("DEPRECATION")
class ProductDetailActivity : AppCompatActivity() {
    /**
     * The three request codes are matched in onActivityResult. Code 1 sets the main image, code 2
     * adds extra images, and code 3 passes the whole result intent on to mIntentListener.
     */
    private val mainImageSelection =1
    private val otherImageSelection =2
    private val variantImageSelection  =3
    /**
     * This is the index in ProductListActivity.productArrayList that a successful update replaces.
     * It comes from the "position" extra in edit mode and is set to 0 when adding.
     */
    var position = 0
    /**
     * This holds the server's total count for whichever list dialog loaded last. The scroll
     * listeners compare it with the list size to decide whether another page exists.
     */
    var total = 0
    /**
     * This is the start index of the next page request, stepped by 30 to match the "limit"
     * parameter.
     */
    var offset = 0
    var isLoadMore = false
    /**
     * The value "product" means edit mode. Any other value means add mode, including the text
     * "null" that toString gives when the extra is missing.
     */
    var from:String = ""
    /**
     * This is the path picked in the gallery, and it stays empty until one is picked.
     * addOrUpdateProduct uploads it only when it is non-blank and does not match a web URL.
     */
    private var mainImage:String =""
    /**
     * After getPinCodes runs, this is the same list object as product.other_images. Paths added in
     * onActivityResult therefore show up in the product and in productImagesAdapter alike.
     */
    private lateinit var otherImage: ArrayList<String>
    /**
     * There are three slots, filled at setup as received, processed and shipped. Index k matches
     * position k of spinnerTillStatus, both when restoring the spinner and when sending
     * till_status.
     */
    lateinit var orderStatuses: Array<String?>
    /**
     * This is the unit id of the loose-stock spinner's selection. It is sent as stock_unit_id only
     * when productType is "loose".
     */
    var looseStockId = ""
    /**
     * getUnits fills this list before getPinCodes runs. getPinCodes reads its first entry for a
     * new product's default variant and builds the loose unit spinner from it.
     */
    lateinit var arrayListUnit: ArrayList<Unit>
    lateinit var arrayListTax: ArrayList<Tax>
    /**
     * This holds every pin code the server returned. arrayListSelectedPinCode holds the chosen
     * ones, and pinCodesIds holds their ids. The picker dialog adds to or removes from both of the
     * latter lists together.
     */
    lateinit var arrayListPinCode: ArrayList<PinCode>
    lateinit var arrayListSelectedPinCode: ArrayList<PinCode>
    lateinit var pinCodesIds: ArrayList<String>
    lateinit var session: Session
    lateinit var activity: Activity
    /**
     * This request code goes with the storage permission request made in permissionIfNeeded.
     */
    private val permissionReadExternalStorage = 100
    /**
     * This is bound to productItemAdapter, so a variant image pick (code 3) reaches the adapter
     * that shows the variants.
     */
    lateinit var mIntentListener: OnIntentReceived
    lateinit var taxAdapter: TaxAdapter
    lateinit var pinCodeAdapter: PinCodeAdapter
    lateinit var productItemAdapter: ProductItemAdapter
    lateinit var categoryAdapter: CategoryAdapter
    lateinit var subCategoryAdapter: SubCategoryAdapter
    lateinit var productImagesAdapter: ProductImagesAdapter
    lateinit var categoryArrayList: ArrayList<Category>
    lateinit var subCategoryArrayList: ArrayList<SubCategory>

    /**
     * The lists and layout managers are set up first, because the request callbacks add to those
     * lists and bind adapters to these RecyclerViews. Filling the form waits for the getUnits and
     * getPinCodes answers. Any exception here hides the progress bar, leaving a bare screen.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
            setContentView(R.layout.activity_product_detail)
            activity = this@ProductDetailActivity
            session = Session(activity)
            setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
            supportActionBar?.title = getString(R.string.product_detail)
            // The home arrow leads to onSupportNavigateUp, which closes the screen like Back.
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            // The progress bar stays up until getPinCodes finishes its setup, or until a parse
            // failure in either request hides it.
            ApiConfig.showProgress(activity, progressBar)
            arrayListUnit = ArrayList()
            arrayListTax = ArrayList()
            arrayListPinCode = ArrayList()
            arrayListSelectedPinCode = ArrayList()
            pinCodesIds = ArrayList()
            orderStatuses = arrayOfNulls(3)
            categoryArrayList = ArrayList()
            subCategoryArrayList = ArrayList()
            otherImage = ArrayList()
            // The description starts in view mode, with the label Edit. The editor appears only
            // after tapping this button.
            btnEditDoneDescription.text = getString(R.string.edit)
            recyclerView.layoutManager = LinearLayoutManager(activity)
            // Nested scrolling is turned off so the variant list scrolls with the page's outer
            // NestedScrollView instead of on its own.
            recyclerView.isNestedScrollingEnabled = false
            // The chosen pin codes and the extra images are laid out as horizontal rows.
            recyclerViewSelectedPinCodes.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
            recyclerViewOtherImages.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
            // getStringExtra returns null when the extra is absent, and toString turns that into
            // "null". That value is not "product", so the screen opens in add mode.
            from = intent.getStringExtra("from").toString()
            // Only the first request starts here. getPinCodes runs from its success callback,
            // because it needs the loaded units.
            getUnits()
        } catch (e:Exception) {
            e.printStackTrace()
            ApiConfig.hideProgress(activity, progressBar)
        }
    }

    /**
     * The checks run in a fixed order, and only the first failure is shown as a toast. For
     * example, a name of only spaces trims to empty and stops at the name check, even if the
     * description is empty too. When everything passes, addOrUpdateProduct posts the form.
     */
    private fun verifiedAddProducts() {
        // Trimming with it <= ' ' strips spaces and control characters from both ends.
        val productName = edtProductName.text.toString().trim { it <= ' ' }
        val productDes = edtDescription.text.toString().trim { it <= ' ' }
        if (productName.isEmpty()) {
            Toast.makeText(activity, activity.getString(R.string.error_msg_product_name), Toast.LENGTH_SHORT).show()
        } else if (productDes.isEmpty()) {
            Toast.makeText(activity, activity.getString(R.string.error_msg_product_description), Toast.LENGTH_SHORT).show()
        } else if (productType == "loose" && edtLooseStock.text.toString().isEmpty()) {
            Toast.makeText(activity, activity.getString(R.string.error_msg_stock), Toast.LENGTH_SHORT).show()
        } else if (spinnerDeliveryPlaces.selectedItemPosition != 2 && arrayListSelectedPinCode.size == 0
            && shippingType == "local") {
            Toast.makeText(activity, activity.getString(R.string.error_msg_pincodes), Toast.LENGTH_SHORT).show()
        } else if (variantsValidation() == "validate") {
            // In edit mode the product already has its images on the server, so new images are not
            // required. In add mode both a main image and at least one extra image must have been
            // picked.
            if (from == "product") {
                addOrUpdateProduct()
            } else if (mainImage.isEmpty()) {
                Toast.makeText(activity, getString(R.string.error_msg_product_image), Toast.LENGTH_SHORT).show()
            } else if (otherImage.size == 0) {
                Toast.makeText(activity, getString(R.string.error_msg_extra_product_image), Toast.LENGTH_SHORT).show()
            } else {
                addOrUpdateProduct()
            }
        } else {
            Toast.makeText(activity, variantsValidation(), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The variants are walked in list order, and the message for the first missing field is
     * returned. Because the checks form an else-if chain, a variant with an empty stock ends its
     * checks at the stock branch. For a loose product that branch returns nothing, so the weight
     * of that variant is not checked. Weight is required only for packet products with standard
     * shipping (spinner position 1).
     */
    private fun variantsValidation(): String {
        for (i in 0 until product.variants.size) {
            val priceVariation: PriceVariation = product.variants[i]
            if (priceVariation.measurement.isEmpty()) {
                return activity.getString(R.string.enter_measurement_in_variant)
            } else if (priceVariation.price.isEmpty()) {
                return activity.getString(R.string.enter_original_price_in_variant)
            } else if (priceVariation.discounted_price.isEmpty()) {
                return activity.getString(R.string.enter_discounted_in_variant)
            } else if (priceVariation.stock.isEmpty()) {
                if (productType == "packet") {
                    return activity.getString(R.string.enter_stock_in_variant)
                }
            } else if (priceVariation.weight.isEmpty() && spinnerShippingType.selectedItemPosition == 1
                && productType == "packet") {
                return activity.getString(R.string.enter_weight_in_variant)
            }
        }
        return "validate"
    }

    /**
     * This returns true when the permission was missing and a request was just made, so the caller
     * does not open the gallery and the user must tap again after granting. It returns false when
     * the permission is already held. The explanation toast appears only when the system reports
     * that a rationale should be shown.
     */
    private fun permissionIfNeeded(): Boolean {
        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                Toast.makeText(activity, activity.getString(R.string.storage_permission_message),
                    Toast.LENGTH_LONG).show()
            }
            requestPermissions(
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                permissionReadExternalStorage
            )
            return true
        }
        return false
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK && data != null) {
            val result = data.getStringArrayListExtra("result")!!
            if (requestCode == mainImageSelection) {
                // The loop keeps the last path. With maxSelection 1 that is the only one.
                for (item in result) {
                    mainImage = item
                }
                Glide.with(activity)
                    .load(mainImage)
                    .centerInside()
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder)
                    .into(imgMainImage)
            } else if (requestCode == otherImageSelection) {
                try {
                    for (item in result) {
                        // Adding to otherImage also adds to product.other_images, because the two
                        // are one list after setup. Both adapters are then told to redraw.
                        otherImage.add(item)
                    }
                    productImagesAdapter.notifyDataSetChanged()
                    productItemAdapter.notifyDataSetChanged()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else if (requestCode == variantImageSelection) {
                // The intent is passed on untouched, and the variant adapter reads the paths
                // itself.
                mIntentListener.onIntent(data)
            }
        }
    }

    /**
     * This sends get_units=1. On a non-error answer, each data item's id and name becomes a Unit,
     * and then getPinCodes is started. A parse failure hides the progress bar and stops the chain
     * there.
     */
    private fun getUnits() {
        val params: MutableMap<String, String> = HashMap()
        params["get_units"] = "1"
        ApiConfig.requestToVolley(object : VolleyCallback {
            @SuppressLint("NotifyDataSetChanged")
            override fun onSuccess(result: Boolean, response: String) {
                if (result) {
                    try {
                        val jsonObject = JSONObject(response)
                        if (!jsonObject.getBoolean("error")) {
                            for (i in 0 until jsonObject.getJSONArray("data").length()) {
                                val id = jsonObject.getJSONArray("data").getJSONObject(i).getString("id")
                                val name = jsonObject.getJSONArray("data").getJSONObject(i).getString("name")
                                arrayListUnit.add(Unit(id, name))
                            }
                            // This call comes only after every unit is stored, because getPinCodes
                            // indexes arrayListUnit[0] and builds the unit spinner from the full
                            // list.
                            getPinCodes()
                        }
                    } catch (e: JSONException) {
                        ApiConfig.hideProgress(activity, progressBar)
                        e.printStackTrace()
                    }
                }
            }
        }, activity, Constant.MAIN_URL, params, false)
    }

    @SuppressLint("NotifyDataSetChanged")
    fun getPinCodes() {
        // An empty id list is replaced by a fresh one, while a non-empty one is kept, so ids
        // already chosen survive a reload.
        if (pinCodesIds.size <= 0) {
            pinCodesIds = ArrayList()
        }
        // Both pin code lists start over on each call, so they hold only this answer's entries.
        arrayListPinCode = ArrayList()
        arrayListSelectedPinCode = ArrayList()
        val params: MutableMap<String, String> = HashMap()
        params["get_pincodes"] = "1"
        ApiConfig.requestToVolley(object : VolleyCallback {
            @SuppressLint("NotifyDataSetChanged")
            override fun onSuccess(result: Boolean, response: String) {
                if (result) {
                    try {
                        val jsonObject = JSONObject(response)
                        if (!jsonObject.getBoolean("error")) {
                            for (i in 0 until jsonObject.getJSONArray("data").length()) {
                                val pinCodeModel = Gson().fromJson(jsonObject.getJSONArray("data").getJSONObject(i).toString(), PinCode::class.java)
                                arrayListPinCode.add(pinCodeModel)
                                // A pin code is marked as chosen here only when its id is already
                                // in pinCodesIds. On the first load that list is empty, so the
                                // selection comes from product.pincodes further down. Indexing
                                // arrayListPinCode[i] reads the model just added, because exactly
                                // one is added per i.
                                if (pinCodesIds.size > 0) {
                                    for (j in pinCodesIds.indices) {
                                        if (arrayListPinCode[i].id == pinCodesIds[j]) {
                                            arrayListSelectedPinCode.add(pinCodeModel)
                                            break
                                        }
                                    }
                                }
                            }
                            // These are two parallel arrays: spinner position k shows
                            // unitsWithNames[k] and stands for unitIds[k]. For example, units (5,
                            // kg) and (7, gm) show kg and gm, and choosing gm sets looseStockId to
                            // "7".
                            val unitsWithNames = arrayOfNulls<String>(arrayListUnit.size)
                            val unitIds = arrayOfNulls<String>(arrayListUnit.size)
                            var index = 0
                            for (modelUnit in arrayListUnit) {
                                unitsWithNames[index] = modelUnit.name
                                unitIds[index] = modelUnit.id
                                index++
                            }
                            spinnerLooseMeasurement.adapter = SpinnerAdapter(activity, unitsWithNames)

                            spinnerLooseMeasurement.onItemSelectedListener = object : OnItemSelectedListener {
                                override fun onItemSelected(parent: AdapterView<*>?, view: View?, spinnerPosition: Int, id: Long) {
                                    // Remember the unit chosen for loose stock
                                    looseStockId = unitIds[spinnerPosition]!!
                                }

                                override fun onNothingSelected(parent: AdapterView<*>?) {}
                            }
                            // The spinner starts on the first unit. Further down it is moved to
                            // the first variant's stock unit.
                            spinnerLooseMeasurement.setSelection(0)
                            if (from == "product") {
                                // In edit mode the product and its list index come from the
                                // "model" and "position" extras. The position is read through
                                // toString and Integer.valueOf.
                                product = intent.getSerializableExtra("model") as Product
                                position = Integer.valueOf(intent.getSerializableExtra("position").toString())
                                Glide.with(activity)
                                    .load(product.image)
                                    .centerInside()
                                    .placeholder(R.drawable.placeholder)
                                    .error(R.drawable.placeholder)
                                    .into(imgMainImage)
                                btnAddUpdate.text = activity.getString(R.string.update_product)
                            } else {
                                // A new product starts with one packet variant that uses the first
                                // unit as both its measurement and stock unit. It has stock "0",
                                // discounted price "0" and an empty price, so variantsValidation
                                // asks for a price before the form can be sent.
                                val variation = PriceVariation()
                                variation.id = ""
                                variation.type = "packet"
                                variation.measurement = arrayListUnit[0].name
                                variation.measurement_unit_id = arrayListUnit[0].id
                                variation.price = ""
                                variation.discounted_price = "0"
                                variation.serve_for = "Available"
                                variation.stock = "0"
                                variation.stock_unit_id = arrayListUnit[0].id
                                variation.measurement_unit_name = arrayListUnit[0].name
                                variation.weight = ""
                                variation.height = ""
                                variation.length = ""
                                variation.breadth = ""
                                variation.images = ArrayList()
                                // The blank product has id "0", type "packet" and
                                // standard_shipping "0", so the setup below selects local
                                // shipping. Its empty delivery_places matches none of the branches
                                // that set the delivery spinner.
                                val model = Product()
                                model.id = "0"
                                model.seller_id = ""
                                model.name = ""
                                model.tax_id = ""
                                model.category_id = ""
                                model.subcategory_id = ""
                                model.category_name = ""
                                model.subcategory_name = ""
                                model.indicator = ""
                                model.manufacturer = ""
                                model.made_in = ""
                                model.return_status = ""
                                model.cancelable_status = ""
                                model.till_status = ""
                                model.image = ""
                                model.description = ""
                                model.status = ""
                                model.delivery_places = ""
                                model.pincodes = ""
                                model._approved = ""
                                model.return_days = ""
                                model.price = ""
                                model.tax_title = ""
                                model.tax_percentage = ""
                                model.type = "packet"
                                model.standard_shipping = "0"
                                model.pickup_location = ""
                                model.variants = ArrayList()
                                model.variants.add(variation)
                                model.other_images = ArrayList()
                                product = model
                                btnAddUpdate.text = activity.getString(R.string.add_product)
                            }
                            // From here on otherImage and product.other_images are the same list,
                            // and the images adapter is built over it.
                            otherImage = product.other_images
                            productImagesAdapter = ProductImagesAdapter(activity, otherImage, from, product.id)
                            recyclerViewOtherImages.adapter = productImagesAdapter

                            // The delivery_places values "0" to "2" map directly to spinner
                            // positions. Any other value leaves the spinner where it is.
                            when (product.delivery_places) {
                                "0" -> spinnerDeliveryPlaces.setSelection(0)
                                "1" -> spinnerDeliveryPlaces.setSelection(1)
                                "2" -> spinnerDeliveryPlaces.setSelection(2)
                            }

                            recyclerView.isNestedScrollingEnabled = false
                            nestedScrollView.isNestedScrollingEnabled = false
                            // The variant adapter is handed product.variants and the unit list,
                            // and it also becomes the receiver for variant image picks.
                            productItemAdapter = ProductItemAdapter(activity, product.variants, arrayListUnit, from)
                            recyclerView.adapter = productItemAdapter
                            mIntentListener = productItemAdapter

                            // The layout for product.type is applied before the radio listener
                            // below is attached, so this first radio check does not trigger it.
                            // Later, when the listener calls show*Data, that calls check with the
                            // id that is already checked, and RadioGroup does nothing in that
                            // case.
                            if (product.type == "loose") {
                                showLooseData()
                            } else {
                                showPacketData()
                            }

                            radioGroupType.setOnCheckedChangeListener { view, _ ->
                                if (view.checkedRadioButtonId == R.id.rdPacket) {
                                    showPacketData()
                                } else if (view.checkedRadioButtonId == R.id.rdLoose) {
                                    showLooseData()
                                }
                            }

                            // selectedTaxId is a static field and may hold a value from an earlier
                            // visit, so it is cleared first. It is set again only when the product
                            // has a tax. For example, title Standard with percentage 5 shows
                            // "Standard - 5%".
                            selectedTaxId = ""
                            if (product.tax_title.isNotEmpty()) {
                                edtTax.setText(product.tax_title + " - " + product.tax_percentage + "%")
                                selectedTaxId = product.tax_id
                            }
                            edtProductName.setText(product.name)
                            edtManufacturer.setText(product.manufacturer)
                            edtMadeIn.setText(product.made_in)
                            // The indicator string becomes the spinner position, and an empty or
                            // non-numeric value falls back to 0.
                            spinnerProductType.setSelection(product.indicator.toIntOrNull() ?: 0)
                            edtReturnDays.setText(product.return_days)
                            //is return status on or not
                            if (product.return_status == "1") {
                                switchIsReturnable.isChecked = true
                                lytReturnDays.visibility = View.VISIBLE
                                edtReturnDays.setText(product.return_days)
                            }
                            //is cancel status on or not
                            if (product.cancelable_status == "1") {
                                switchIsCancellable.isChecked = true
                                lytTillStatus.visibility = View.VISIBLE
                            }

                            // For any delivery choice other than "2", the product's
                            // comma-separated ids are added to pinCodesIds, and the matching pin
                            // codes are added to the chosen list. For example, "3,8" gives the ids
                            // "3" and "8". A new product's empty string gives one empty id.
                            if (product.delivery_places != "2") {
                                pinCodesIds.addAll(product.pincodes.split(","))
                                arrayListSelectedPinCode.addAll(arrayListPinCode.filter { it.id in pinCodesIds })
                            }

                            // The web view shows the description rendered as HTML, while the edit
                            // box holds the raw markup for editing.
                            webView.loadData(product.description, "text/html; charset=utf-8", "utf-8")
                            edtDescription.setText(product.description)

                            // The chip row is clear when no pin codes apply (choice "2") and gray
                            // otherwise, the same coloring the delivery spinner's listener applies
                            // later.
                            if (product.delivery_places == "2") {
                                recyclerViewSelectedPinCodes.setBackgroundColor(ContextCompat.getColor(activity,
                                    R.color.transparent))
                            } else {
                                recyclerViewSelectedPinCodes.setBackgroundColor(ContextCompat.getColor(activity,
                                    R.color.gray))
                            }

                            // selectedLocation is static, so it is cleared before being restored.
                            // standard_shipping "1" shows the pickup place and selects spinner
                            // position 1. Anything else shows the local delivery places and
                            // selects position 0.
                            selectedLocation = ""
                            if (product.standard_shipping == "1") {
                                shippingType = "standard"
                                lytLocalDeliveryPlaces.visibility = View.GONE
                                lytStandardDeliveryPlace.visibility = View.VISIBLE
                                spinnerShippingType.setSelection(1)
                                edtStandardDeliveryPlace.setText(product.pickup_location)
                                selectedLocation = product.pickup_location
                            } else {
                                shippingType = "local"
                                lytStandardDeliveryPlace.visibility = View.GONE
                                lytLocalDeliveryPlaces.visibility = View.VISIBLE
                                spinnerShippingType.setSelection(0)
                            }

                            // The loose unit spinner moves to the position whose id equals the
                            // first variant's stock unit. For a new product that is the first
                            // unit, at position 0.
                            spinnerLooseMeasurement.setSelection(unitIds.indexOf(product.variants[0].stock_unit_id))
                            edtCategory.setText(product.category_name)
                            // Both ids are static fields read by the dialogs and the upload. For a
                            // new product both become "", which differs from "0", so the
                            // subcategory tap check then depends on edtSubCategory.isEnabled,
                            // which CategoryAdapter turns on when a category is picked.
                            categoryId = product.category_id
                            edtSubCategory.setText(product.subcategory_name)
                            subCategoryId = product.subcategory_id
                            // In edit mode the chip list gets its adapter now. In add mode the
                            // adapter is first made when the pin code picker opens, which is why
                            // the delivery listener checks isInitialized.
                            if (from == "product") {
                                if (product.delivery_places != "all") {
                                    pinCodeAdapter = PinCodeAdapter(activity, arrayListSelectedPinCode)
                                    recyclerViewSelectedPinCodes.adapter = pinCodeAdapter
                                }
                            }

                            // In edit mode a tap flips product.return_status between "1" and "0",
                            // and any other value is left as it is. In add mode the switch's tag
                            // tracks the state, so an untagged switch goes to "on" on its first
                            // tap. The upload reads switch.isChecked, not return_status.
                            switchIsReturnable.setOnClickListener {
                                if (from == "product") {
                                    if (product.return_status == "1") {
                                        product.return_status = "0"
                                        lytReturnDays.visibility = View.GONE
                                    } else if (product.return_status == "0") {
                                        product.return_status = "1"
                                        lytReturnDays.visibility = View.VISIBLE
                                        edtReturnDays.setText(product.return_days)
                                    }
                                } else {
                                    if (switchIsReturnable.tag == "on") {
                                        lytReturnDays.visibility = View.GONE
                                        switchIsReturnable.isChecked = false
                                        switchIsReturnable.tag = "off"
                                    } else {
                                        lytReturnDays.visibility = View.VISIBLE
                                        switchIsReturnable.isChecked = true
                                        switchIsReturnable.tag = "on"
                                    }
                                }
                            }

                            // This follows the same pattern as the return switch, but for cancel
                            // status. Switching it on shows the till-status row, whose spinner
                            // feeds till_status on upload.
                            switchIsCancellable.setOnClickListener {
                                if (from == "product") {
                                    if (product.cancelable_status == "1") {
                                        product.cancelable_status = "0"
                                        lytTillStatus.visibility = View.GONE
                                    } else if (product.cancelable_status == "0") {
                                        product.cancelable_status = "1"
                                        lytTillStatus.visibility = View.VISIBLE
                                    }
                                } else {
                                    if (switchIsCancellable.tag == "on") {
                                        lytTillStatus.visibility = View.GONE
                                        switchIsCancellable.isChecked = false
                                        switchIsCancellable.tag = "off"
                                    } else {
                                        lytTillStatus.visibility = View.VISIBLE
                                        switchIsCancellable.isChecked = true
                                        switchIsCancellable.tag = "on"
                                    }
                                }
                            }

                            // The tag toggles between the two modes. "edit" switches to the editor
                            // with the label Done. Any other tag, including none, hides the editor
                            // and renders the typed text in the web view.
                            btnEditDoneDescription.setOnClickListener{
                                if (btnEditDoneDescription.tag == "edit") {
                                    btnEditDoneDescription.tag = "done"
                                    btnEditDoneDescription.text = getString(R.string.done)
                                    webView.visibility = View.GONE
                                    edtDescription.visibility = View.VISIBLE
                                } else {
                                    btnEditDoneDescription.tag = "edit"
                                    btnEditDoneDescription.text = getString(R.string.edit)
                                    edtDescription.visibility = View.GONE
                                    webView.loadData(edtDescription.text.toString(), "text/html; charset=utf-8", "utf-8")
                                    webView.visibility = View.VISIBLE
                                }
                            }

                            // The gallery opens only when storage permission is already held. It
                            // is limited to one pick, and the result returns with code 1.
                            btnMainImage.setOnClickListener {
                                if (!permissionIfNeeded()) {
                                    val intent = Intent(activity, Gallery::class.java)
                                    intent.putExtra("title", getString(R.string.select_media))
                                    intent.putExtra("mode", 2)
                                    intent.putExtra("maxSelection", 1)
                                    intent.putExtra("tabBarHidden", true)
                                    startActivityForResult(intent, mainImageSelection)
                                }
                            }

                            // This allows up to ten picks, which come back with code 2 and are
                            // appended to the extra images.
                            btnOtherImages.setOnClickListener {
                                if (!permissionIfNeeded()) {
                                    val intent = Intent(activity, Gallery::class.java)
                                    intent.putExtra("title", getString(R.string.select_media))
                                    intent.putExtra("mode", 2)
                                    intent.putExtra("maxSelection", 10)
                                    intent.putExtra("tabBarHidden", true)
                                    startActivityForResult(intent, otherImageSelection)
                                }
                            }

                            // Choosing position 2 clears every chosen pin code and id and makes
                            // the chip row clear. The isInitialized check guards the notify,
                            // because in add mode the chip adapter does not exist until the picker
                            // has opened once.
                            spinnerDeliveryPlaces.onItemSelectedListener = object : OnItemSelectedListener {
                                override fun onItemSelected(parent: AdapterView<*>?, view: View?, spinnerPosition: Int, id: Long) {
                                    if (spinnerPosition == 2) {
                                        recyclerViewSelectedPinCodes.setBackgroundColor(ContextCompat.getColor(activity,
                                            R.color.transparent))
                                        arrayListSelectedPinCode.clear()
                                        pinCodesIds.clear()
                                        if (this@ProductDetailActivity::pinCodeAdapter.isInitialized) {
                                            pinCodeAdapter.notifyDataSetChanged()
                                        }
                                    } else {
                                        recyclerViewSelectedPinCodes.setBackgroundColor(ContextCompat.getColor(activity,
                                            R.color.gray))
                                    }
                                }

                                override fun onNothingSelected(parent: AdapterView<*>?) {}
                            }

                            btnAddUpdate.setOnClickListener { verifiedAddProducts() }
                            edtCategory.setOnClickListener { openDialog(activity, "category") }
                            edtTax.setOnClickListener { openDialog(activity, "tax") }
                            edtStandardDeliveryPlace.setOnClickListener { openDialog(activity, "pickupLocations") }
                            edtSubCategory.setOnClickListener {
                                // Subcategories are loaded for categoryId, so the dialog opens
                                // only after a category is set and the field has been enabled.
                                if (categoryId != "0" && edtSubCategory.isEnabled) {
                                    openDialog(activity, "subCategory")
                                } else {
                                    edtSubCategory.requestFocus()
                                    Toast.makeText(activity, getString(R.string.select_category_first),
                                        Toast.LENGTH_SHORT).show()
                                }
                            }
                            // The order of these statuses must match spinnerTillStatus. For
                            // example, a till_status of "processed" selects position 1.
                            orderStatuses[0] = "received"
                            orderStatuses[1] = "processed"
                            orderStatuses[2] = "shipped"

                            spinnerTillStatus.setSelection(orderStatuses.indexOf(product.till_status))

                            // Position 1 means standard shipping. The static shippingType set here
                            // is what verifiedAddProducts checks before requiring pin codes.
                            spinnerShippingType.onItemSelectedListener = object : OnItemSelectedListener {
                                override fun onItemSelected(parent: AdapterView<*>?, view: View?, spinnerPosition: Int, id: Long) {
                                    if (spinnerPosition == 1) {
                                        shippingType = "standard"
                                        lytLocalDeliveryPlaces.visibility = View.GONE
                                        lytStandardDeliveryPlace.visibility = View.VISIBLE
                                    } else {
                                        shippingType = "local"
                                        lytLocalDeliveryPlaces.visibility = View.VISIBLE
                                        lytStandardDeliveryPlace.visibility = View.GONE
                                    }
                                }

                                override fun onNothingSelected(parent: AdapterView<*>?) {}
                            }
                        } else {
                            // An error answer leaves product unset (or from an earlier visit), so
                            // the setup below, which relies on it, is skipped.
                            ApiConfig.hideProgress(activity, progressBar)
                            return
                        }
                        // The variant list is rebound to a fresh adapter over the same
                        // product.variants. mIntentListener follows it, so variant image picks
                        // reach the adapter that is on screen.
                        recyclerView.isNestedScrollingEnabled = false
                        nestedScrollView.isNestedScrollingEnabled = false
                        productItemAdapter = ProductItemAdapter(activity, product.variants, arrayListUnit, from)
                        recyclerView.adapter = productItemAdapter
                        mIntentListener = productItemAdapter
                        // The picker is built from the full pin code list, with a box ticked
                        // wherever the id is in pinCodesIds. For example, pin codes with ids 1 and
                        // 2 and chosen ids ["2"] give ticks [false, true]. Each tick or untick
                        // updates both the id list and the model list. The chip adapter is made
                        // before the dialog shows, so the OK button's notify has an adapter to
                        // redraw.
                        lytSelectedPinCodes.setOnClickListener{
                            if (spinnerDeliveryPlaces.selectedItemPosition != 2) {
                                val pinCodes = arrayOfNulls<String>(arrayListPinCode.size)
                                var i = 0
                                val pinCodeSize = arrayListPinCode.size
                                while (i < pinCodeSize) {
                                    pinCodes[i] = arrayListPinCode[i].pincode
                                    i++
                                }
                                val checkedPinCode = BooleanArray(arrayListPinCode.size)
                                i = 0
                                val size = arrayListPinCode.size
                                while (i < size) {
                                    try {
                                        for (j in pinCodesIds.indices) {
                                            if (arrayListPinCode[i].id == pinCodesIds[j]) {
                                                checkedPinCode[i] = true
                                                break
                                            }
                                        }
                                        i++
                                    } catch (e: Exception) {
                                        break
                                    }
                                }
                                val builder = AlertDialog.Builder(activity)
                                builder.setTitle(activity.getString(R.string.selected_pincodes))
                                builder.setMultiChoiceItems(pinCodes, checkedPinCode)
                                { _, i, b ->
                                    if (b) {
                                        pinCodesIds.add(arrayListPinCode[i].id)
                                        arrayListSelectedPinCode.add(arrayListPinCode[i])
                                    } else {
                                        pinCodesIds.remove(arrayListPinCode[i].id)
                                        arrayListSelectedPinCode.remove(arrayListPinCode[i])
                                    }
                                }
                                builder.setCancelable(true)
                                builder.setPositiveButton(R.string.ok) { dialog: DialogInterface, _: Int ->
                                    pinCodeAdapter.notifyDataSetChanged()
                                    dialog.dismiss()
                                }
                                pinCodeAdapter = PinCodeAdapter(activity, arrayListSelectedPinCode)
                                recyclerViewSelectedPinCodes.adapter = pinCodeAdapter
                                val alertDialog = builder.create()
                                alertDialog.show()
                            }
                        }

                        // The images adapter is rebuilt over otherImage. On a successful load,
                        // this is the only place the setup's progress bar is hidden.
                        productImagesAdapter = ProductImagesAdapter(activity, otherImage, from, product.id)
                        recyclerViewOtherImages.adapter = productImagesAdapter
                        ApiConfig.hideProgress(activity, progressBar)
                    } catch (e: JSONException) {
                        ApiConfig.hideProgress(activity, progressBar)
                        e.printStackTrace()
                    }
                }
            }
        }, activity, Constant.MAIN_URL, params, false)
    }

    /**
     * productType is static and is read by validation and upload. Setting it to "loose" shows the
     * stock and status rows. The first variant's stock fills the single stock box. This needs
     * product and productItemAdapter to exist, and both are set before either show method is first
     * called.
     */
    fun showLooseData() {
        productType = "loose"
        lytStock.weightSum = 2f
        lytStock.visibility = View.VISIBLE
        lytStatus.visibility = View.VISIBLE
        productItemAdapter.notifyDataSetChanged()
        edtLooseStock.setText(product.variants[0].stock)
        radioGroupType.check(R.id.rdLoose)
    }

    /**
     * Packet mode hides the loose stock and status rows. Each variant's own stock is then
     * validated and uploaded instead.
     */
    fun showPacketData() {
        productType = "packet"
        lytStock.weightSum = 1f
        lytStock.visibility = View.GONE
        lytStatus.visibility = View.GONE
        productItemAdapter.notifyDataSetChanged()
        radioGroupType.check(R.id.rdPacket)
    }

    /**
     * Up navigation behaves like Back, which closes this screen.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    /**
     * This is an inner class, so a row tap can write straight to the activity's tax field and
     * selectedTaxId before closing the dialog it was given. Rows read from the list passed in, and
     * getTaxes appends later pages to that same list.
     */
    inner class TaxAdapter internal constructor(val activity: Activity?, private val taxes: ArrayList<Tax>, private val dialog: AlertDialog) : RecyclerView.Adapter<ViewHolder>() {

        private var isLoading = false
        /**
         * The activity passed in must not be null, because the session is built from it at
         * construction.
         */
        val session = Session(activity!!)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(activity).inflate(R.layout.lyt_cate_sub_cate_list, parent, false)
            return ItemHolder(view)
        }

        override fun onBindViewHolder(holderParent: ViewHolder, position: Int) {
            if (holderParent is ItemHolder) {
                try {
                    val tax = taxes[position]
                    // Each row shows the tax as "title - percentage%", the same text that a tap
                    // copies into edtTax.
                    holderParent.tvPinCode.text = (tax.title + " - " + tax.percentage + "%")
                    holderParent.tvPinCode.setOnClickListener {
                        edtTax.setText(tax.title + " - " + tax.percentage + "%")
                        selectedTaxId = tax.id
                        dialog.dismiss()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        override fun getItemCount(): Int {
            return taxes.size
        }

        fun add(position: Int, tax: Tax) {
            taxes.add(position, tax)
            notifyItemInserted(position)
        }

        fun setLoaded() {
            isLoading = false
        }

        override fun getItemId(position: Int): Long {
            return 0
        }

        inner class ItemHolder(itemView: View) : ViewHolder(itemView) {
            val tvPinCode: TextView

            init {
                tvPinCode = itemView.findViewById(R.id.tvPinCode)
            }
        }
    }

    /**
     * A tap on a category sets its name and id, resets subCategoryId to "0", clears the
     * subcategory text and enables that field. A subcategory from a previously chosen category is
     * therefore not kept.
     */
    inner class CategoryAdapter internal constructor(val activity: Activity?, private val categories: ArrayList<Category>, private val dialog: AlertDialog) : RecyclerView.Adapter<ViewHolder>() {

        private var isLoading = false
        val session = Session(activity!!)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(activity).inflate(R.layout.lyt_cate_sub_cate_list, parent, false)
            return ItemHolder(view)
        }

        override fun onBindViewHolder(holderParent: ViewHolder, position: Int) {
            if (holderParent is ItemHolder) {
                try {
                    val category = categories[position]
                    holderParent.tvPinCode.text = category.name
                    holderParent.tvPinCode.setOnClickListener {
                        edtCategory.setText(category.name)
                        categoryId = category.id
                        subCategoryId = "0"
                        edtSubCategory.setText("")
                        edtSubCategory.isEnabled = true
                        dialog.dismiss()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        override fun getItemCount(): Int {
            return categories.size
        }

        fun add(position: Int, category: Category) {
            categories.add(position, category)
            notifyItemInserted(position)
        }

        fun setLoaded() {
            isLoading = false
        }

        override fun getItemId(position: Int): Long {
            return 0
        }

        inner class ItemHolder(itemView: View) : ViewHolder(itemView) {
            val tvPinCode: TextView

            init {
                tvPinCode = itemView.findViewById(R.id.tvPinCode)
            }
        }
    }

    /**
     * A tap on a subcategory sets only the subcategory name and id, and leaves the category as it
     * is.
     */
    inner class SubCategoryAdapter internal constructor(val activity: Activity?, private val subCategories: ArrayList<SubCategory>, private val dialog: AlertDialog) : RecyclerView.Adapter<ViewHolder>() {
        private var isLoading = false
        val session = Session(activity!!)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(activity).inflate(R.layout.lyt_cate_sub_cate_list, parent, false)
            return ItemHolder(view)
        }

        override fun onBindViewHolder(holderParent: ViewHolder, position: Int) {
            if (holderParent is ItemHolder) {
                try {
                    val category = subCategories[position]
                    holderParent.tvPinCode.text = category.name

                    holderParent.tvPinCode.setOnClickListener {
                        edtSubCategory.setText(category.name)
                        subCategoryId = category.id
                        dialog.dismiss()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        override fun getItemCount(): Int {
            return subCategories.size
        }

        fun add(position: Int, subCategory: SubCategory) {
            subCategories.add(position, subCategory)
            notifyItemInserted(position)
        }

        fun setLoaded() {
            isLoading = false
        }

        override fun getItemId(position: Int): Long {
            return 0
        }

        inner class ItemHolder(itemView: View) : ViewHolder(itemView) {
            val tvPinCode: TextView

            init {
                tvPinCode = itemView.findViewById(R.id.tvPinCode)
            }
        }
    }

    /**
     * A tap stores the pickup location in the static selectedLocation, which addOrUpdateProduct
     * sends for standard shipping, and shows it in the field.
     */
    inner class PickupLocationsAdapter internal constructor(val activity: Activity?, private val pickupLocations: ArrayList<String>, private val dialog: AlertDialog) : RecyclerView.Adapter<ViewHolder>() {
        val session = Session(activity!!)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(activity).inflate(R.layout.lyt_cate_sub_cate_list, parent, false)
            return ItemHolder(view)
        }

        override fun onBindViewHolder(holderParent: ViewHolder, position: Int) {
            if (holderParent is ItemHolder) {
                try {
                    val pickupLocation = pickupLocations[position]
                    holderParent.tvPinCode.text = pickupLocation
                    holderParent.tvPinCode.setOnClickListener {
                        selectedLocation = pickupLocation
                        edtStandardDeliveryPlace.setText(selectedLocation)
                        dialog.dismiss()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        override fun getItemCount(): Int {
            return pickupLocations.size
        }

        fun add(position: Int, pickupLocation: String) {
            pickupLocations.add(position, pickupLocation)
            notifyItemInserted(position)
        }

        override fun getItemId(position: Int): Long {
            return 0
        }

        inner class ItemHolder(itemView: View) : ViewHolder(itemView) {
            val tvPinCode: TextView

            init {
                tvPinCode = itemView.findViewById(R.id.tvPinCode)
            }
        }
    }

    /**
     * This builds one multipart form from the views and the product, then posts it on a worker
     * thread. Fields that vary by variant are joined with commas in variant order. For example,
     * prices 100 and 180 are sent as "100,180". In edit mode the form carries update_products, the
     * product id and the variant ids. In add mode it carries add_products. On success the shared
     * list is updated and the screen closes.
     */
    fun addOrUpdateProduct() {
        try {
            progressBar.visibility = View.VISIBLE
            // OkHttp's execute() below blocks the calling thread, so the post runs on a worker
            // thread and its answer is handled back on the main thread; the UI stays live and the
            // progress bar set just above shows meanwhile. The permit-all thread policy lifts
            // StrictMode's checks on the main thread.
            val policy = ThreadPolicy.Builder().permitAll().build()
            StrictMode.setThreadPolicy(policy)
            val client = OkHttpClient().newBuilder().build()
            val requestBody = MultipartBody.Builder().setType(MultipartBody.FORM)
            var variantIds = StringBuilder()
            var measurements = StringBuilder()
            var measurementUnits  = StringBuilder()
            var prices  = StringBuilder()
            var discountedPrices  = StringBuilder()
            var serves  = StringBuilder()
            var stocks = StringBuilder()
            var stockUnits = StringBuilder()
            var pincodes = StringBuilder()
            var weights = StringBuilder()
            var lengths = StringBuilder()
            var breadthes = StringBuilder()
            var heights = StringBuilder()

            // For each variant, picked images whose path is not a web URL are sent as files under
            // images[i][], where i is the variant's index. Paths that look like URLs are skipped.
            for (i in 0 until product.variants.size) {
                val model: PriceVariation = product.variants[i]
                if (model.images.size != 0) {
                    for (k in 0 until model.images.size) {
                        if (!Patterns.WEB_URL.matcher(model.images[k]).matches()) {
                            val dataFile = File(model.images[k])
                            requestBody.addFormDataPart(
                                "images[$i][]", dataFile.name, RequestBody.create(
                                    getMimeType(dataFile), dataFile
                                )
                            )
                        }
                    }
                }
                // The first variant starts each joined string, and every later variant adds a
                // comma and then its value. An empty weight becomes "0.1", and empty dimensions
                // become "0". For example, weights "" and "2" give "0.1,2".
                if (i == 0) {
                    if (from == "product") {
                        variantIds = StringBuilder(model.id)
                    }
                    // Variant stocks and stock units are collected only for packet products. Loose
                    // products send the single stock box instead.
                    if (productType == "packet") {
                        stocks = StringBuilder(model.stock)
                        stockUnits = StringBuilder(model.stock_unit_id)
                    }
                    measurements = StringBuilder(model.measurement)
                    measurementUnits = StringBuilder(model.measurement_unit_id)
                    prices = StringBuilder(model.price)
                    discountedPrices = StringBuilder(model.discounted_price)
                    serves = StringBuilder(model.serve_for)
                    weights = StringBuilder(if (model.weight != "") model.weight else "0.1")
                    lengths = StringBuilder(if (model.length != "") model.length else "0")
                    breadthes = StringBuilder(if (model.breadth != "") model.breadth else "0")
                    heights = StringBuilder(if (model.height != "") model.height else "0")
                } else {
                    if (from == "product") variantIds.append(",").append(model.id)
                    if (productType == "packet") {
                        stocks.append(",").append(model.stock)
                        stockUnits.append(",").append(model.stock_unit_id)
                    }
                    measurements.append(",").append(model.measurement)
                    measurementUnits.append(",").append(model.measurement_unit_id)
                    prices.append(",").append(model.price)
                    discountedPrices.append(",").append(model.discounted_price)
                    // Only the later variants' serve_for values are trimmed. The first variant's
                    // value is used as it is.
                    serves.append(",").append(model.serve_for.trim { it <= ' ' })
                    weights.append(",").append(if (model.weight != "") model.weight else "0.1")
                    lengths.append(",").append(if (model.length != "") model.length else "0")
                    breadthes.append(",").append(if (model.breadth != "") model.breadth else "0")
                    heights.append(",").append(if (model.height != "") model.height else "0")
                }
            }

            requestBody.addFormDataPart("accesskey", "YOUR_ACCESS_KEY")
            // The seller id comes from the stored session.
            requestBody.addFormDataPart("seller_id", session.getData("id"))
            requestBody.addFormDataPart("name", edtProductName.text.toString().trim { it <= ' ' })
            requestBody.addFormDataPart("description", edtDescription.text.toString())
            requestBody.addFormDataPart("category_id", categoryId.toString())
            requestBody.addFormDataPart("subcategory_id", subCategoryId.toString())
            if (from == "product") {
                requestBody.addFormDataPart("update_products", "1")
                requestBody.addFormDataPart("id", product.id)
                requestBody.addFormDataPart("product_variant_id", variantIds.toString())
            } else {
                requestBody.addFormDataPart("add_products", "1")
            }
            // The shipping type is decided by comparing the spinner's displayed text with the
            // local_shipping string, not by the spinner position.
            requestBody.addFormDataPart("shipping_type",
                if (spinnerShippingType.selectedItem.toString()
                    == activity.getString(R.string.local_shipping)
                ) "local" else "standard")
            // Local shipping sends the delivery position and the chosen pin codes. Standard
            // shipping sends the pickup location and the joined package dimensions, so the
            // dimensions are not sent for local shipping.
            if (spinnerShippingType.selectedItem.toString() == activity.getString(R.string.local_shipping)) {
                requestBody.addFormDataPart("delivery_places",
                    "" + spinnerDeliveryPlaces.selectedItemPosition)
                // At position 2 an empty pincodes value is sent. Otherwise the chosen ids are
                // joined in list order, for example "3,8".
                if (spinnerDeliveryPlaces.selectedItemPosition != 2) {
                    for (i in 0 until arrayListSelectedPinCode.size) {
                        if (i == 0) pincodes = StringBuilder(arrayListSelectedPinCode[i].id)
                        else pincodes.append(",").append(arrayListSelectedPinCode[i].id)
                    }
                    requestBody.addFormDataPart("pincodes", pincodes.toString())
                } else {
                    requestBody.addFormDataPart("pincodes", "")
                }
            } else {
                requestBody.addFormDataPart("pickup_location", "" + selectedLocation)
                requestBody.addFormDataPart("weight", weights.toString())
                requestBody.addFormDataPart("breadth", breadthes.toString())
                requestBody.addFormDataPart("length", lengths.toString())
                requestBody.addFormDataPart("height", heights.toString())
            }
            requestBody.addFormDataPart("serve_for", serves.toString())
            // A checked cancel switch also sends the order status at the till spinner's position,
            // for example "shipped" for position 2.
            if (switchIsCancellable.isChecked) {
                requestBody.addFormDataPart("cancelable_status", "1")
                requestBody.addFormDataPart("till_status",
                    orderStatuses[spinnerTillStatus.selectedItemPosition].toString())
            } else {
                requestBody.addFormDataPart("cancelable_status", "0")
            }
            if (switchIsReturnable.isChecked) {
                requestBody.addFormDataPart("return_status", "1")
                requestBody.addFormDataPart("return_days",
                    edtReturnDays.text.toString().trim { it <= ' ' })
            } else {
                requestBody.addFormDataPart("return_status", "0")
            }
            // selectedTaxId is set to "" or a tax id during setup, so it is never null here.
            // tax_id is left out when no tax was picked.
            if (selectedTaxId!!.isNotEmpty()) {
                requestBody.addFormDataPart("tax_id", selectedTaxId.toString())
            }
            requestBody.addFormDataPart("manufacturer", edtManufacturer.text.toString().trim { it <= ' ' })
            requestBody.addFormDataPart("made_in", edtMadeIn.text.toString().trim { it <= ' ' })
            // The product-type indicator is sent as the spinner position, the same number that was
            // read back from product.indicator.
            requestBody.addFormDataPart("indicator", spinnerProductType.selectedItemPosition.toString())
            // The main image is uploaded only after a new local pick. An existing web URL, or no
            // pick at all, sends no image part.
            if (mainImage.isNotBlank() && !Patterns.WEB_URL.matcher(mainImage).matches()) {
                val mainFile = File(mainImage)
                requestBody.addFormDataPart("image", mainFile.name, RequestBody.create(getMimeType(mainFile), mainFile))
            }
            // Only extra images that were picked locally are uploaded. Those already on the server
            // appear as URLs and are skipped.
            for (i in otherImage.indices) {
                if (!Patterns.WEB_URL.matcher(otherImage[i]).matches()) {
                    val dataFile = File(otherImage[i])
                    requestBody.addFormDataPart(
                        "other_images[]", dataFile.name, RequestBody.create(
                            getMimeType(dataFile), dataFile
                        )
                    )
                }
            }
            requestBody.addFormDataPart("measurement", measurements.toString())
            requestBody.addFormDataPart("measurement_unit_id", measurementUnits.toString())
            requestBody.addFormDataPart("price", prices.toString())
            requestBody.addFormDataPart("discounted_price", discountedPrices.toString())
            // A loose product sends the stock box and the unit chosen in the loose spinner. A
            // packet product sends the joined per-variant stocks and units.
            if (productType == "loose") {
                requestBody.addFormDataPart("type", "loose")
                requestBody.addFormDataPart("stock", edtLooseStock.text.toString())
                requestBody.addFormDataPart("stock_unit_id", looseStockId)
            } else {
                requestBody.addFormDataPart("type", "packet")
                requestBody.addFormDataPart("stock", stocks.toString())
                requestBody.addFormDataPart("stock_unit_id", stockUnits.toString())
            }
            // The request is a POST to Constant.MAIN_URL. Its Authorization header is "Bearer "
            // followed by the value from ApiConfig.createJWT.
            val call = client.newCall(
                Request.Builder().url(Constant.MAIN_URL)
                    .method("POST", requestBody.build()).addHeader("Authorization",
                        "Bearer " + ApiConfig.createJWT(
                            "eKart", "eKart Authentication"
                        )
                    ).build()
            )
            Thread {
                // runCatching keeps any network or body failure. getOrThrow on the UI thread
                // throws it again into the catch block, so both kinds of failure end the same way.
                val answer = runCatching { call.execute().body!!.string() }
                runOnUiThread {
                    try {
                        // The body is read once, above. On success the shared product list in
                        // ProductListActivity is updated before this screen closes. The server's message is
                        // shown as a toast whether or not it reported an error.
                        val jsonObject = JSONObject(answer.getOrThrow())
                        if (!jsonObject.getBoolean("error")) {
                            if (from != "product") {
                                // A new product is appended to the shared list. An edited one
                                // replaces the entry at the index that came with the intent.
                                position = 0
                                ProductListActivity.productArrayList.add(
                                    Gson().fromJson(jsonObject.getJSONObject("data").toString(),
                                        Product::class.java)
                                )
                            } else {
                                ProductListActivity.productArrayList[position] = Gson().fromJson(jsonObject.getJSONObject("data").toString(),
                                    Product::class.java)
                            }
                            ProductListActivity.mAdapter.notifyDataSetChanged()
                            // The screen closes only after a successful answer. After an error
                            // answer it stays open, so the message can be acted on.
                            onBackPressed()
                        }
                        progressBar.visibility = View.GONE
                        Toast.makeText(activity, jsonObject.getString("message"), Toast.LENGTH_SHORT).show()
                    } catch (e: Exception) {
                        // A failed post or an unreadable answer hides the progress bar and says so.
                        e.printStackTrace()
                        progressBar.visibility = View.GONE
                        Toast.makeText(activity, getString(R.string.no_internet_message), Toast.LENGTH_SHORT).show()
                    }
                }
            }.start()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    fun openDialog(activity: Activity, from: String?) {
        // offset is reset each time a dialog opens, and again by each first-page load (search or
        // clear), because the category, tax and subcategory lists all share this single counter.
        offset = 0
        val builder = AlertDialog.Builder(activity)
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_cate_sub_cate_selection, null)
        builder.setView(dialogView)
        builder.setCancelable(true)
        val dialog = builder.create()
        val window = dialog.window
        // The window is made transparent so that only the inflated layout's own background shows.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val scrollView = dialogView.findViewById<NestedScrollView>(R.id.scrollView)
        val tvSearch = dialogView.findViewById<TextView>(R.id.tvSearch)
        val tvAlert = dialogView.findViewById<TextView>(R.id.tvAlert)
        val searchView = dialogView.findViewById<EditText>(R.id.searchView)
        val recyclerView = dialogView.findViewById<RecyclerView>(R.id.recyclerView)
        val shimmerFrameLayout = dialogView.findViewById<ShimmerFrameLayout>(R.id.shimmerFrameLayout)
        val linearLayoutManager = LinearLayoutManager(activity)
        recyclerView.layoutManager = linearLayoutManager
        // The shimmer runs until the chosen loader's answer hides it.
        shimmerFrameLayout.visibility = View.VISIBLE
        shimmerFrameLayout.startShimmer()
        searchView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, R.drawable.ic_close_, 0)
        // Each change to the text redraws the search and close icons, so the close target stays in
        // place.
        searchView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                searchView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, R.drawable.ic_close_, 0)
            }

            override fun afterTextChanged(s: Editable?) {}
        })
        when (from) {
            "category" -> {
                tvAlert.text = getString(R.string.no_categories_found)
                getCategory("", recyclerView, tvAlert, linearLayoutManager, scrollView, dialog, shimmerFrameLayout)
                tvSearch.setOnClickListener { getCategory(searchView.text.toString().trim { it <= ' ' }, recyclerView, tvAlert, linearLayoutManager, scrollView, dialog, shimmerFrameLayout) }
                // On a finger lift with non-empty text, the touch's screen x is compared with the
                // field's right edge minus the close icon's width. If it is at or past that point,
                // the text is cleared and the list reloads. Every lift with non-empty text is
                // consumed, even outside the icon.
                searchView.setOnTouchListener { _: View?, motionEvent: MotionEvent ->
                    if (motionEvent.action == MotionEvent.ACTION_UP) {
                        if (searchView.text.toString().trim { it <= ' ' }.isNotEmpty()) {
                            if (motionEvent.rawX >= searchView.right - searchView.compoundDrawables[2].bounds.width()) {
                                searchView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, R.drawable.ic_close_, 0)
                                searchView.setText("")
                                getCategory("", recyclerView, tvAlert, linearLayoutManager, scrollView, dialog, shimmerFrameLayout)
                            }
                            return@setOnTouchListener true
                        }
                    }
                    false
                }
            }

            "subCategory" -> {
                tvAlert.text = getString(R.string.no_sub_categories_found)
                getSubCategory("", recyclerView, tvAlert, linearLayoutManager, scrollView, dialog, shimmerFrameLayout)
                tvSearch.setOnClickListener { getSubCategory(searchView.text.toString().trim { it <= ' ' }, recyclerView, tvAlert, linearLayoutManager, scrollView, dialog, shimmerFrameLayout) }
                searchView.setOnTouchListener { _: View?, motionEvent: MotionEvent ->
                    if (motionEvent.action == MotionEvent.ACTION_UP) {
                        if (searchView.text.toString().trim { it <= ' ' }.isNotEmpty()) {
                            if (motionEvent.rawX >= searchView.right - searchView.compoundDrawables[2].bounds.width()) {
                                searchView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, R.drawable.ic_close_, 0)
                                searchView.setText("")
                                getSubCategory("", recyclerView, tvAlert, linearLayoutManager, scrollView, dialog, shimmerFrameLayout)
                            }
                            return@setOnTouchListener true
                        }
                    }
                    false
                }
            }

            "tax" -> {
                tvAlert.text = getString(R.string.no_taxes_found)
                getTaxes("", recyclerView, tvAlert, linearLayoutManager, scrollView, dialog, shimmerFrameLayout)
                tvSearch.setOnClickListener { getTaxes(searchView.text.toString().trim { it <= ' ' }, recyclerView, tvAlert, linearLayoutManager, scrollView, dialog, shimmerFrameLayout) }
                searchView.setOnTouchListener { _: View?, motionEvent: MotionEvent ->
                    if (motionEvent.action == MotionEvent.ACTION_UP) {
                        if (searchView.text.toString().trim { it <= ' ' }.isNotEmpty()) {
                            if (motionEvent.rawX >= searchView.right - searchView.compoundDrawables[2].bounds.width()) {
                                searchView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, R.drawable.ic_close_, 0)
                                searchView.setText("")
                                getTaxes("", recyclerView, tvAlert, linearLayoutManager, scrollView, dialog, shimmerFrameLayout)
                            }
                            return@setOnTouchListener true
                        }
                    }
                    false
                }
            }

            "pickupLocations" -> {
                tvAlert.text = getString(R.string.no_delivery_places_found)
                getPickupLocations("", recyclerView, tvAlert, dialog, shimmerFrameLayout)
                tvSearch.setOnClickListener { getPickupLocations(searchView.text.toString().trim { it <= ' ' }, recyclerView, tvAlert, dialog, shimmerFrameLayout) }
                searchView.setOnTouchListener { _: View?, motionEvent: MotionEvent ->
                    if (motionEvent.action == MotionEvent.ACTION_UP) {
                        if (searchView.text.toString().trim { it <= ' ' }.isNotEmpty()) {
                            if (motionEvent.rawX >= searchView.right - searchView.compoundDrawables[2].bounds.width()) {
                                searchView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, R.drawable.ic_close_, 0)
                                searchView.setText("")
                                getPickupLocations("", recyclerView, tvAlert, dialog, shimmerFrameLayout)
                            }
                            return@setOnTouchListener true
                        }
                    }
                    false
                }
            }
        }
        dialog.show()
    }

    /**
     * Each call starts over at offset 0 with a new list and asks for 30 taxes that match the
     * search. The first page binds a fresh adapter and installs a scroll listener that loads later
     * pages. An error answer hides the list and shows the alert text.
     */
    private fun getTaxes(search: String, recyclerView: RecyclerView, tvAlert: TextView, linearLayoutManager: LinearLayoutManager, scrollView: NestedScrollView, dialog: AlertDialog, shimmerFrameLayout: ShimmerFrameLayout) {
        offset = 0
        arrayListTax = ArrayList()
        progressBar.visibility = View.VISIBLE
        val params: MutableMap<String, String> = HashMap()
        params["get_taxes"] = "1"
        params["search"] = search
        params["offset"] = "" + offset
        params["limit"] = "30"
        ApiConfig.requestToVolley(object : VolleyCallback {
            @SuppressLint("NotifyDataSetChanged")
            override fun onSuccess(result: Boolean, response: String) {
                if (result) {
                    try {
                        val jsonObject = JSONObject(response)
                        if (!jsonObject.getBoolean("error")) {
                            try {
                                // total comes from the answer when it is present. Without it, the
                                // previous value from another dialog is kept.
                                if (jsonObject.has("total")) total = jsonObject.getString("total").toInt()
                                if (!jsonObject.getBoolean("error")) {
                                    for (i in 0 until jsonObject.getJSONArray("data").length()) {
                                        val taxModel = Gson().fromJson(jsonObject.getJSONArray("data").getJSONObject(i).toString(), Tax::class.java)
                                        arrayListTax.add(taxModel)
                                    }
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            // Only the first page binds an adapter and installs the scroll
                            // listener. Later pages arrive through the listener's own requests and
                            // are appended to the same list.
                            if (offset == 0) {
                                progressBar.visibility = View.GONE
                                recyclerView.visibility = View.VISIBLE
                                tvAlert.visibility = View.GONE
                                taxAdapter = TaxAdapter(activity, arrayListTax, dialog)
                                taxAdapter.setHasStableIds(true)
                                recyclerView.adapter = taxAdapter
                                shimmerFrameLayout.visibility = View.GONE
                                shimmerFrameLayout.stopShimmer()
                                // Another page is requested only when the scroll is exactly at the
                                // bottom, fewer items than total are loaded, no page is pending,
                                // and the last row is fully visible. For example, with a total of
                                // 75, pages start at 0, 30 and 60, and loading stops once 75 items
                                // are held.
                                scrollView.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { v: NestedScrollView, _, scrollY: Int, _, _ ->
                                    if (scrollY == v.getChildAt(0).measuredHeight - v.measuredHeight
                                            && arrayListTax.size < total) {
                                        if (!isLoadMore) {
                                            if (linearLayoutManager.findLastCompletelyVisibleItemPosition() == arrayListTax.size - 1) {
                                                offset += 30
                                                val params: MutableMap<String, String> = HashMap()
                                                params["get_taxes"] = "1"
                                                params["search"] = search
                                                params["offset"] = "" + offset
                                                params["limit"] = "30"
                                                ApiConfig.requestToVolley(object : VolleyCallback {
                                                    @SuppressLint("NotifyDataSetChanged")
                                                    override fun onSuccess(result: Boolean, response: String) {
                                                        if (result) {
                                                            try {
                                                                val pageObject = JSONObject(response)
                                                                if (!pageObject.getBoolean("error")) {
                                                                    val jsonArray = pageObject.getJSONArray("data")
                                                                    for (i in 0 until jsonArray.length()) {
                                                                        val taxModel = Gson().fromJson(jsonArray.getJSONObject(i).toString(), Tax::class.java)
                                                                        arrayListTax.add(taxModel)
                                                                    }
                                                                    // The same list object is held by the bound adapter,
                                                                    // so a notify is enough to show the appended page.
                                                                    taxAdapter.notifyDataSetChanged()
                                                                    isLoadMore = false
                                                                }
                                                            } catch (e: JSONException) {
                                                                e.printStackTrace()
                                                            }
                                                        }
                                                    }
                                                }, activity, Constant.MAIN_URL, params, false)
                                                // isLoadMore is set when a page is requested and
                                                // cleared only by a successful page callback. It
                                                // blocks repeat requests while the list sits at the
                                                // bottom.
                                                isLoadMore = true
                                            }
                                        }
                                    }
                                })
                            }
                        } else {
                            shimmerFrameLayout.visibility = View.GONE
                            shimmerFrameLayout.stopShimmer()
                            progressBar.visibility = View.GONE
                            recyclerView.visibility = View.GONE
                            tvAlert.visibility = View.VISIBLE
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        shimmerFrameLayout.visibility = View.GONE
                        shimmerFrameLayout.stopShimmer()
                        progressBar.visibility = View.GONE
                        e.printStackTrace()
                    }
                }
            }
        }, activity, Constant.MAIN_URL, params, false)
    }

    /**
     * This works like getTaxes, but for categories filtered by the seller id. Each call restarts
     * at offset 0 with a fresh list and binds a new CategoryAdapter on the first page. An answer
     * without "total" throws inside the inner try, so that page adds no rows.
     */
    private fun getCategory(search: String, recyclerView: RecyclerView, tvAlert: TextView, linearLayoutManager: LinearLayoutManager, scrollView: NestedScrollView, dialog: AlertDialog, shimmerFrameLayout: ShimmerFrameLayout) {
        offset = 0
        categoryArrayList = ArrayList()
        progressBar.visibility = View.VISIBLE
        val params: MutableMap<String, String> = HashMap()
        params["get_categories"] = "1"
        params["search"] = search
        params["seller_id"] = session.getData("id")
        params["offset"] = "" + offset
        params["limit"] = "30"
        ApiConfig.requestToVolley(object : VolleyCallback {
            @SuppressLint("NotifyDataSetChanged")
            override fun onSuccess(result: Boolean, response: String) {
                if (result) {
                    try {
                        val jsonObject = JSONObject(response)
                        if (!jsonObject.getBoolean("error")) {
                            try {
                                total = jsonObject.getString("total").toInt()
                                val jsonArray = jsonObject.getJSONArray("data")
                                val gson = Gson()
                                for (i in 0 until jsonArray.length()) {
                                    val category = gson.fromJson(jsonArray.getJSONObject(i).toString(), Category::class.java)
                                    categoryArrayList.add(category)
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            if (offset == 0) {
                                progressBar.visibility = View.GONE
                                recyclerView.visibility = View.VISIBLE
                                tvAlert.visibility = View.GONE
                                categoryAdapter = CategoryAdapter(activity, categoryArrayList, dialog)
                                categoryAdapter.setHasStableIds(true)
                                recyclerView.adapter = categoryAdapter
                                shimmerFrameLayout.visibility = View.GONE
                                shimmerFrameLayout.stopShimmer()
                                // A page is requested only at the exact bottom of the scroll,
                                // below total, with nothing pending, and with the last row fully
                                // visible. Each request moves offset on by 30.
                                scrollView.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { v: NestedScrollView, _, scrollY: Int, _, _ ->
                                    if (scrollY == v.getChildAt(0).measuredHeight - v.measuredHeight
                                            && categoryArrayList.size < total) {
                                        if (!isLoadMore) {
                                            if (linearLayoutManager.findLastCompletelyVisibleItemPosition() == categoryArrayList.size - 1) {
                                                offset += 30
                                                val params: MutableMap<String, String> = HashMap()
                                                params["get_categories"] = "1"
                                                params["search"] = search
                                                params["seller_id"] = session.getData("id")
                                                params["offset"] = "" + offset
                                                params["limit"] = "30"
                                                ApiConfig.requestToVolley(object : VolleyCallback {
                                                    @SuppressLint("NotifyDataSetChanged")
                                                    override fun onSuccess(result: Boolean, response: String) {
                                                        if (result) {
                                                            try {
                                                                val pageObject = JSONObject(response)
                                                                if (!pageObject.getBoolean("error")) {
                                                                    val jsonArray = pageObject.getJSONArray("data")
                                                                    val gson = Gson()
                                                                    for (i in 0 until jsonArray.length()) {
                                                                        val category = gson.fromJson(jsonArray.getJSONObject(i).toString(), Category::class.java)
                                                                        categoryArrayList.add(category)
                                                                    }
                                                                    categoryAdapter.notifyDataSetChanged()
                                                                    isLoadMore = false
                                                                }
                                                            } catch (e: JSONException) {
                                                                e.printStackTrace()
                                                            }
                                                        }
                                                    }
                                                }, activity, Constant.MAIN_URL, params, false)
                                                isLoadMore = true
                                            }
                                        }
                                    }
                                })
                            }
                        } else {
                            shimmerFrameLayout.visibility = View.GONE
                            shimmerFrameLayout.stopShimmer()
                            progressBar.visibility = View.GONE
                            recyclerView.visibility = View.GONE
                            tvAlert.visibility = View.VISIBLE
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        shimmerFrameLayout.visibility = View.GONE
                        shimmerFrameLayout.stopShimmer()
                        progressBar.visibility = View.GONE
                        e.printStackTrace()
                    }
                }
            }
        }, activity, Constant.MAIN_URL, params, false)
    }

    /**
     * This works like getCategory, but also sends the current categoryId, so the list holds only
     * that category's subcategories. The parameter map allows null values because categoryId is a
     * nullable static field.
     */
    private fun getSubCategory(search: String, recyclerView: RecyclerView, tvAlert: TextView, linearLayoutManager: LinearLayoutManager, scrollView: NestedScrollView, dialog: AlertDialog, shimmerFrameLayout: ShimmerFrameLayout) {
        offset = 0
        subCategoryArrayList = ArrayList()
        progressBar.visibility = View.VISIBLE
        val params: MutableMap<String, String?> = HashMap()
        params["get_subcategories"] = "1"
        params["category_id"] = categoryId
        params["seller_id"] = session.getData("id")
        params["search"] = search
        params["offset"] = "" + offset
        params["limit"] = "30"
        ApiConfig.requestToVolley(object : VolleyCallback {
            @SuppressLint("NotifyDataSetChanged")
            override fun onSuccess(result: Boolean, response: String) {
                if (result) {
                    try {
                        val jsonObject = JSONObject(response)
                        if (!jsonObject.getBoolean("error")) {
                            try {
                                total = jsonObject.getString("total").toInt()
                                val jsonArray = jsonObject.getJSONArray("data")
                                val gson = Gson()
                                for (i in 0 until jsonArray.length()) {
                                    val subCategory = gson.fromJson(jsonArray.getJSONObject(i).toString(), SubCategory::class.java)
                                    subCategoryArrayList.add(subCategory)
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            if (offset == 0) {
                                progressBar.visibility = View.GONE
                                recyclerView.visibility = View.VISIBLE
                                tvAlert.visibility = View.GONE
                                subCategoryAdapter = SubCategoryAdapter(activity, subCategoryArrayList, dialog)
                                subCategoryAdapter.setHasStableIds(true)
                                recyclerView.adapter = subCategoryAdapter
                                shimmerFrameLayout.visibility = View.GONE
                                shimmerFrameLayout.stopShimmer()
                                // This paging rule is the same as for categories and taxes: exact
                                // bottom, fewer rows than total, no pending page, last row fully
                                // visible, then offset moves on by 30.
                                scrollView.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { v: NestedScrollView, _, scrollY: Int, _, _ ->
                                    if (scrollY == v.getChildAt(0).measuredHeight - v.measuredHeight
                                            && subCategoryArrayList.size < total) {
                                        if (!isLoadMore) {
                                            if (linearLayoutManager.findLastCompletelyVisibleItemPosition() == subCategoryArrayList.size - 1) {
                                                offset += 30
                                                val params: MutableMap<String, String?> = HashMap()
                                                params["get_subcategories"] = "1"
                                                params["category_id"] = categoryId
                                                params["seller_id"] = session.getData("id")
                                                params["search"] = search
                                                params["offset"] = "" + offset
                                                params["limit"] = "30"
                                                ApiConfig.requestToVolley(object : VolleyCallback {
                                                    @SuppressLint("NotifyDataSetChanged")
                                                    override fun onSuccess(result: Boolean, response: String) {
                                                        if (result) {
                                                            try {
                                                                val pageObject = JSONObject(response)
                                                                if (!pageObject.getBoolean("error")) {
                                                                    val jsonArray = pageObject.getJSONArray("data")
                                                                    val gson = Gson()
                                                                    for (i in 0 until jsonArray.length()) {
                                                                        val subCategory = gson.fromJson(jsonArray.getJSONObject(i).toString(), SubCategory::class.java)
                                                                        subCategoryArrayList.add(subCategory)
                                                                    }
                                                                    subCategoryAdapter.notifyDataSetChanged()
                                                                    isLoadMore = false
                                                                }
                                                            } catch (e: JSONException) {
                                                                e.printStackTrace()
                                                            }
                                                        }
                                                    }
                                                }, activity, Constant.MAIN_URL, params, false)
                                                isLoadMore = true
                                            }
                                        }
                                    }
                                })
                            }
                        } else {
                            shimmerFrameLayout.visibility = View.GONE
                            shimmerFrameLayout.stopShimmer()
                            progressBar.visibility = View.GONE
                            recyclerView.visibility = View.GONE
                            tvAlert.visibility = View.VISIBLE
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        shimmerFrameLayout.visibility = View.GONE
                        shimmerFrameLayout.stopShimmer()
                        progressBar.visibility = View.GONE
                        e.printStackTrace()
                    }
                }
            }
        }, activity, Constant.MAIN_URL, params, false)
    }

    /**
     * All of the seller's pickup locations are fetched in one unpaged request and then filtered on
     * the device by a case-insensitive contains. An empty search matches every location. Unlike
     * the other loaders, this one does not touch the progress bar.
     */
    private fun getPickupLocations(search: String, recyclerView: RecyclerView, tvAlert: TextView, dialog: AlertDialog, shimmerFrameLayout: ShimmerFrameLayout) {
        val pickupLocations = ArrayList<String>()
        val params: MutableMap<String, String> = HashMap()
        params["get_slug"] = "1"
        params["seller_id"] = session.getData("id")
        ApiConfig.requestToVolley(object : VolleyCallback {
            override fun onSuccess(result: Boolean, response: String) {
                if (result) {
                    try {
                        val jsonObject = JSONObject(response)
                        if (!jsonObject.getBoolean("error")) {
                            val jsonArray: JSONArray = jsonObject.getJSONArray("data")
                            for (i in 0 until jsonArray.length()) {
                                val pickupLocation = jsonArray.getJSONObject(i).getString("pickup_location")
                                // For example, the search "park" keeps "North Park Depot" and
                                // drops "Main Street".
                                if (pickupLocation.contains(search, true)) {
                                    pickupLocations.add(pickupLocation)
                                }
                            }
                            recyclerView.visibility = View.VISIBLE
                            tvAlert.visibility = View.GONE
                            recyclerView.adapter = PickupLocationsAdapter(activity, pickupLocations, dialog)
                        } else {
                            recyclerView.visibility = View.GONE
                            tvAlert.visibility = View.VISIBLE
                        }
                        shimmerFrameLayout.visibility = View.GONE
                        shimmerFrameLayout.stopShimmer()
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        shimmerFrameLayout.visibility = View.GONE
                        shimmerFrameLayout.stopShimmer()
                    }
                }
            }
        }, activity, Constant.MAIN_URL, params, false)
    }

    companion object {
        /**
         * These fields are static, so they outlive a single visit to this screen and are shared
         * with the inner adapters. For that reason getPinCodes resets selectedTaxId and
         * selectedLocation and sets productType and shippingType again on each load.
         */
        lateinit var product: Product
        var productType: String = "packet"
        var shippingType: String = "local"
        var categoryId: String? = "0"
        var subCategoryId: String? = "0"
        var selectedLocation: String? = ""
        var selectedTaxId: String? = ""
        /**
         * The media type comes from the file's extension and falls back to
         * application/octet-stream when no extension is found. For example, "photo.jpg" gives
         * image/jpeg. An extension the map does not know gives the text "null", which does not
         * parse, so the result is null.
         */
        fun getMimeType(file: File): MediaType? {
            var type = "application/octet-stream".toMediaTypeOrNull()
            val extension = MimeTypeMap.getFileExtensionFromUrl(file.path)
            if (extension != "" && extension != null) {
                val mime = MimeTypeMap.getSingleton()
                type = mime.getMimeTypeFromExtension(extension)
                    .toString().toMediaTypeOrNull()
            }
            return type
        }
    }

}
