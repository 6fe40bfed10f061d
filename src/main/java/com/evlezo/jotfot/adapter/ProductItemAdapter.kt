/*
 * Backs a list of editable price variations for a product, one row per PriceVariation. Binding a
 * row wires text watchers and spinners that write edits straight back into the variant objects, so
 * the list itself holds the form state. The add button checks the row's required fields and
 * appends a blank variant. The delete button either drops an unsaved variant or, after
 * confirmation, asks the server to delete a stored one. Image picking happens in two steps: a
 * row's button records its position and starts the gallery, and onIntent later stores the returned
 * paths on that recorded row.
 */
package com.evlezo.jotfot.adapter

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evlezo.jotfot.R
import com.evlezo.jotfot.activity.ProductDetailActivity
import com.evlezo.jotfot.com.coursion.freakycoder.mediapicker.galleries.Gallery
import com.evlezo.jotfot.helper.ApiConfig
import com.evlezo.jotfot.helper.Constant
import com.evlezo.jotfot.helper.OnIntentReceived
import com.evlezo.jotfot.helper.Session
import com.evlezo.jotfot.helper.VolleyCallback
import com.evlezo.jotfot.model.PriceVariation
import com.evlezo.jotfot.model.Unit
import org.json.JSONException
import org.json.JSONObject

/**
 * The variants list is changed in place by add, remove and image updates, so the caller's
 * reference sees every edit. arrayListUnit supplies the choices for both unit spinners, in the
 * same order.
 */
class ProductItemAdapter(val activity: Activity, private val variants: ArrayList<PriceVariation>, val arrayListUnit: ArrayList<Unit>, val from: String) :
    RecyclerView.Adapter<ProductItemAdapter.ProductItemHolder>(), OnIntentReceived{


    /**
     * Set on every bind, so it refers to the most recently bound row, not to any particular
     * variant.
     */
    lateinit var holder: ProductItemHolder
    val session = Session(activity)
    /**
     * Row whose gallery pick is pending; -1 means none. It is shared by all rows, so only one pick
     * can be pending, and a later tap replaces an earlier one.
     */
    private var variantPosition = -1
    /**
     * Request code passed to requestPermissions for the storage permission.
     */
    private val permissionReadExternalStorage = 100




    /**
     * Each call inflates a fresh row; since getItemViewType returns the position, a view is reused
     * only for the same position.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProductItemHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.lyt_product_items, parent, false)
        return ProductItemHolder(view)
    }


    /**
     * Appends an unsaved variant: its empty id is what the delete handler uses to skip the server
     * call. Discounted price and stock start at "0", status at available, and both unit ids at the
     * given unit. After the add, itemCount - 1 is the new last index; with 2 rows the insert is
     * reported at position 2.
     */
    private fun addItem(unitId: String) {
        val priceVariation = PriceVariation()
        priceVariation.setId("")
        priceVariation.setType("packet")
        priceVariation.setMeasurement("")
        priceVariation.setMeasurement_unit_id(unitId)
        priceVariation.setPrice("")
        priceVariation.setDiscounted_price("0")
        priceVariation.setServe_for(Constant.AVAILABLE)
        priceVariation.setStock("0")
        priceVariation.setStock_unit_id(unitId)
        priceVariation.setMeasurement_unit_name("")
        priceVariation.setWeight("")
        priceVariation.setHeight("")
        priceVariation.setLength("")
        priceVariation.setBreadth("")
        priceVariation.setImages(ArrayList<String>())
        variants.add(priceVariation)
        this.notifyItemInserted(this.itemCount - 1)
    }

    /**
     * A full refresh is used because the click and spinner listeners capture their row's position
     * at bind time. After a removal every later row must be rebound, or those listeners would act
     * on shifted indexes.
     */
    internal fun removeItem(variant: PriceVariation) {
        variants.remove(variant)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ProductItemHolder, position: Int) {
        // Any failure while binding is only printed, so the row may be left partly wired.
        try {
            this.holder = holder

            val variant = variants[position]
            holder.recyclerViewImageGallery.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
            holder.lytStandardShippingParam.visibility = if (session.getData("maintenance") == "local") View.GONE else View.VISIBLE

            if (itemCount == 0) {
                holder.imgDelete.visibility = View.INVISIBLE
            } else {
                holder.imgDelete.visibility = View.VISIBLE
            }
            holder.btnOtherImages.setOnClickListener {
                // Recorded before the permission check, so a tap that only triggers a permission
                // request still leaves this row as the pending one.
                variantPosition = position

                // When permission is missing, the request is made instead of opening the gallery,
                // and the user has to tap again once it is granted.
                if (!permissionIfNeeded()) {
                    val intent = Intent(activity, Gallery::class.java)
                    intent.putExtra("title", activity.getString(R.string.select_media))
                    intent.putExtra("mode", 2)
                    // Caps how many images can be picked in one pass.
                    intent.putExtra("maxSelection", 10)
                    intent.putExtra("tabBarHidden", true)
                    // The chosen paths come back to the activity under request code 3.
                    activity.startActivityForResult(intent, 3)
                }
            }
            // These paths are what onIntent replaces after a gallery pick, and then rebinds the
            // row to show them.
            val images = variant.getImages()
            holder.recyclerViewImageGallery.isNestedScrollingEnabled = false
            val productImagesAdapter =
                ProductImagesAdapter(activity, images, "variant", variant.getId())
            holder.recyclerViewImageGallery.adapter = productImagesAdapter
            // Loose products hide the stock block entirely, while the status block is made
            // invisible but keeps its space in the layout.
            holder.stockLyt.visibility = if (ProductDetailActivity.productType == "loose") View.GONE else View.VISIBLE
            holder.lytStatus.visibility = if (ProductDetailActivity.productType != "loose") View.VISIBLE else View.INVISIBLE
            holder.lytStandardShippingParam.visibility = if (ProductDetailActivity.shippingType != "local") View.VISIBLE else View.GONE
            // These fields are filled before the watchers are swapped in below. Unlike the fields
            // set at the end of the bind, these values don't pass through this variant's new
            // watcher.
            if (ProductDetailActivity.shippingType == "standard") {
                holder.edtWeight.setText(variant.getWeight())
                holder.edtBreadth.setText(variant.getBreadth())
                holder.edtLength.setText(variant.getLength())
                holder.edtHeight.setText(variant.getHeight())
            }
            // Each field is tied to the variant under a type key, which GeneralTextWatcher maps to
            // the setter it calls.
            holder.edtMeasurement.watch(variant, "measure")
            holder.edtOriginalPrice.watch(variant, "price")
            holder.edtDiscountedPrice.watch(variant, "dis_price")
            holder.edtStock.watch(variant, "stock")
            holder.edtWeight.watch(variant, "weight")
            holder.edtHeight.watch(variant, "height")
            holder.edtBreadth.watch(variant, "breadth")
            holder.edtLength.watch(variant, "length")


            // Spinner text is compared with the string resource, and the result is stored as one
            // of the two Constant status values.
            holder.spinnerStatus.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
                    if (holder.spinnerStatus.selectedItem.toString() == activity.getString(R.string.available)) {
                        variant.setServe_for(Constant.AVAILABLE)
                    } else {
                        variant.setServe_for(Constant.SOLD_OUT_TEXT)
                    }
                }

                override fun onNothingSelected(adapterView: AdapterView<*>?) {

                }
            }
            // The names and ids form parallel arrays in arrayListUnit's order, so a spinner
            // position i means arrayListUnit[i] and unitIds[i].
            val unitNames = arrayOfNulls<String>(arrayListUnit.size)
            val unitIds = arrayOfNulls<String>(arrayListUnit.size)

            var i = 0
            for (unit in arrayListUnit) {
                unitNames[i] = unit.name
                unitIds[i] = unit.id
                i++
            }
            holder.spinnerUnit.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
                    // This writes to the unit id of the product's variant at the same position,
                    // through ProductDetailActivity.product, rather than through this adapter's
                    // list.
                    ProductDetailActivity.product.variants[position].setMeasurement_unit_id(arrayListUnit[i].id)

                }

                override fun onNothingSelected(adapterView: AdapterView<*>?) {

                }
            }
            val spinnerAdapter = SpinnerAdapter(activity, unitNames)
            holder.spinnerUnit.adapter = spinnerAdapter
            // The selection is found by the variant's unit id. With unitIds ["4", "7"] and a
            // variant unit of "7", position 1 is selected.
            holder.spinnerUnit.setSelection(listOf(*unitIds).indexOf(variants[position].getMeasurement_unit_id()))
            holder.spinnerUnitStock.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
                    ProductDetailActivity.product.variants[position].setStock_unit_id(arrayListUnit[i].id)

                }

                override fun onNothingSelected(adapterView: AdapterView<*>?) {

                }
            }
            val stockUnitAdapter = SpinnerAdapter(activity, unitNames)
            holder.spinnerUnitStock.adapter = stockUnitAdapter
            holder.spinnerUnitStock.setSelection(listOf(*unitIds).indexOf(variants[position].getStock_unit_id()))
            // An empty status counts as available, which is spinner position 0; any other value
            // selects position 1.
            if (variant.getServe_for() == Constant.AVAILABLE || variant.getServe_for() == "") {
                holder.spinnerStatus.setSelection(0)
            } else {
                holder.spinnerStatus.setSelection(1)
            }
            // The checks run in a fixed order and stop at the first failure: measurement, price,
            // discounted price, weight (standard shipping only), then stock (packet products
            // only). The values are read from the widgets, not from the variant.
            holder.imgAdd.setOnClickListener {
                val measure = holder.edtMeasurement.text.toString()
                val measureUnit = unitIds[holder.spinnerUnit.selectedItemPosition].toString()
                val originalPrice = holder.edtOriginalPrice.text.toString()
                val discountPrice = holder.edtDiscountedPrice.text.toString()
                val serveFor = holder.spinnerStatus.selectedItem.toString()
                val weight = holder.edtWeight.text.toString()
                val stock = holder.edtStock.text.toString()
                val stockUnit = unitIds[holder.spinnerUnitStock.selectedItemPosition].toString()
                if (measure.isEmpty()) {
                    holder.edtMeasurement.error = activity.getString(R.string.field_is_required)
                    holder.edtMeasurement.requestFocus()
                } else if (originalPrice.isEmpty()) {
                    holder.edtOriginalPrice.error = activity.getString(R.string.field_is_required)
                    holder.edtOriginalPrice.requestFocus()
                } else if (discountPrice.isEmpty()) {
                    holder.edtDiscountedPrice.error = activity.getString(R.string.field_is_required)
                    holder.edtDiscountedPrice.requestFocus()
                } else if (ProductDetailActivity.shippingType == "standard" && weight.isEmpty()) {
                    holder.edtWeight.error = activity.getString(R.string.field_is_required)
                    holder.edtWeight.requestFocus()
                } else if (ProductDetailActivity.productType == "packet" && stock.isEmpty()) {
                    // A missing stock only shows a toast; no field error is set.
                    Toast.makeText(activity, "Enter stocks!!", Toast.LENGTH_SHORT).show()
                } else {
                    // The validated values are saved into this row's variant before a new blank
                    // one is appended.
                    val current = variants[position]
                    current.setMeasurement(measure)
                    current.setMeasurement_unit_id(measureUnit)
                    current.setPrice(originalPrice)
                    current.setDiscounted_price(discountPrice)
                    current.setServe_for(serveFor)
                    current.setStock_unit_id(stockUnit)
                    // The new row starts with the first unit in the list.
                    addItem(unitIds[0].toString())
                }
            }
            // The delete listener is only attached when more than one variant exists at bind time.
            if (variants.size > 1) {
                holder.imgDelete.setOnClickListener {
                    // Focus is cleared before removal so no field of the row keeps focus while the
                    // list refreshes.
                    holder.edtMeasurement.clearFocus()
                    holder.edtDiscountedPrice.clearFocus()
                    holder.edtOriginalPrice.clearFocus()
                    holder.edtStock.clearFocus()
                    // Stored variants (with an id) go through a confirmed server delete; new ones
                    // (id "") are only dropped from the list.
                    if (ProductDetailActivity.product.variants[position].id != "") {
                        removeVariant(activity, variant)
                    } else {
                        removeItem(variant)
                    }
                }
            }

            // These run after the watchers are attached, so each setText also feeds the same value
            // back into this row's variant through its watcher.
            holder.edtMeasurement.setText(variant.getMeasurement())
            holder.edtOriginalPrice.setText(variant.getPrice())
            holder.edtDiscountedPrice.setText(variant.getDiscounted_price())
            holder.edtStock.setText(variant.getStock())

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    /**
     * Swaps the field's watcher for one on [variant], so a rebound row stops writing into the
     * variant it showed before and watchers don't pile up.
     */
    private fun EditText.watch(variant: PriceVariation, type: String) {
        // tag holds this field's current watcher. The safe cast gives null when nothing was
        // attached yet.
        removeTextChangedListener(tag as? TextWatcher)
        tag = GeneralTextWatcher(variant, type).also { addTextChangedListener(it) }
    }

    /**
     * Maps a type key to one of the variant's setters and copies the field's text into it on every
     * change.
     */
    private class GeneralTextWatcher(val priceVariation: PriceVariation, val type: String) : TextWatcher {

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // Empty text is ignored, so clearing a field keeps the last non-empty value in the
            // variant.
            if (s.isNotEmpty()) {
                when (type) {
                    "measure" -> priceVariation.setMeasurement(s.toString())
                    "price" -> priceVariation.setPrice(s.toString())
                    "dis_price" -> priceVariation.setDiscounted_price(s.toString())
                    "stock" -> priceVariation.setStock(s.toString())
                    "weight" -> priceVariation.setWeight(s.toString())
                    "height" -> priceVariation.setHeight(s.toString())
                    "breadth" -> priceVariation.setBreadth(s.toString())
                    "length" -> priceVariation.setLength(s.toString())
                }
            }
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

        }

        override fun afterTextChanged(editable: Editable) {
        }
    }

    /**
     * Returns true when READ_EXTERNAL_STORAGE is not granted and a request was just made. Returns
     * false when the permission is already held and the caller may continue. A rationale toast is
     * shown first only when the system reports that one should be.
     */
    private fun permissionIfNeeded(): Boolean {


        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (activity.shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                Toast.makeText(activity, activity.getString(R.string.storage_permission_message), Toast.LENGTH_LONG).show()
            }
            //Finally request permissions
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), permissionReadExternalStorage)
            return true
        }

        return false
    }

    /**
     * Replaces, rather than adds to, the images of the row recorded in variantPosition, using the
     * "result" path list. It then rebinds that row and clears the pending position. If no pick was
     * pending, index -1 or a missing list throws, and the exception is only printed.
     */
    override fun onIntent(data: Intent) {
        try {
            val mediaPaths = data.getStringArrayListExtra("result")
            val images = ArrayList<String>()
            for (path in mediaPaths!!) {
                images.add(path)
            }
            variants[variantPosition].setImages(images)
            notifyItemChanged(variantPosition)
            variantPosition = -1
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * The dialog can't be cancelled by tapping outside it, so the user has to pick Yes or No. On
     * Yes the request sends the session's "id", the flag delete_variant=1 and the variant's id.
     */
    private fun removeVariant(activity: Activity, priceVariation: PriceVariation) {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(R.string.remove_variant)
        builder.setMessage(R.string.remove_variant_msg)
        builder.setCancelable(false)
        val alertDialog = builder.create()
        builder.setPositiveButton(R.string.yes) { dialog, which ->
            val params = HashMap<String, String>()
            params["id"] = session.getData("id")
            params["delete_variant"] = "1"
            params["variant_id"] = priceVariation.getId()
            ApiConfig.requestToVolley(object : VolleyCallback {
                override fun onSuccess(result: Boolean, response: String?) {
                    // The variant is removed from the list only when the response parses and its
                    // "error" field is false. An error reply or malformed JSON only dismisses the
                    // dialog, and a failed request does nothing here.
                    if (result) {
                        try {
                            val jsonObject = JSONObject(response.toString())
                            if (!jsonObject.getBoolean("error")) {
                                removeItem(priceVariation)
                            } else {
                                dialog.dismiss()
                            }
                        } catch (e: JSONException) {
                            dialog.dismiss()
                            e.printStackTrace()
                        }

                    }
                }
            }, activity, Constant.MAIN_URL, params, false)
        }

        builder.setNegativeButton(R.string.no) { dialog, which -> alertDialog.dismiss() }
        builder.show()
    }

    override fun getItemCount(): Int {
        return variants.size
    }

    /**
     * Ids follow positions, so they change for later rows whenever a variant is removed.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getItemViewType(position: Int): Int {
        // Every position gets its own view type, so a holder is reused only for the row at the
        // same position; after a removal that row can show a different variant.
        return position
    }

    /**
     * Looks up every row view once, when the row is inflated. onBindViewHolder then only reassigns
     * values and listeners on these fields.
     */
    class ProductItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        val edtMeasurement: EditText = view.findViewById(R.id.edtMeasurement)
        val edtOriginalPrice: EditText = view.findViewById(R.id.edtOriginalPrice)
        val edtDiscountedPrice: EditText = view.findViewById(R.id.edtDiscountedPrice)
        val edtStock: EditText = view.findViewById(R.id.edtStock)
        val edtWeight: EditText = view.findViewById(R.id.edtWeight)
        val edtLength: EditText = view.findViewById(R.id.edtLength)
        val edtHeight: EditText = view.findViewById(R.id.edtHeight)
        val edtBreadth: EditText = view.findViewById(R.id.edtBreadth)
        val btnOtherImages: TextView = view.findViewById(R.id.btnOtherImages)
        val spinnerUnit: Spinner = view.findViewById(R.id.spinnerUnit)
        val spinnerUnitStock: Spinner = view.findViewById(R.id.spinnerUnitStock)
        val spinnerStatus: Spinner = view.findViewById(R.id.spinnerStatus)
        val imgDelete: ImageView = view.findViewById(R.id.imgDelete)
        val imgAdd: ImageView = view.findViewById(R.id.imgAdd)
        val stockLyt: LinearLayout = view.findViewById(R.id.stockLyt)
        val lytStatus: RelativeLayout = view.findViewById(R.id.lytStatus)
        val recyclerViewImageGallery: RecyclerView = view.findViewById(R.id.recyclerViewImageGallery)
        val lytStandardShippingParam: LinearLayout = view.findViewById(R.id.lytStandardShippingParam)

    }

}
