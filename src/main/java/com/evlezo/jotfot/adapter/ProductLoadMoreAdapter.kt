/*
 * Binds products into rows that show the name, thumbnail, veg indicator, approval status and a
 * spinner of price variants. Binding a row, or picking a variant in its spinner, calls
 * setSelectedData. That method fills in the variant's measurement, stock, serve status and
 * tax-inclusive prices. Tapping a row opens ProductDetailActivity with the product and its current
 * adapter position. The context passed in must be an Activity, because init casts it, and add
 * inserts an item with a matching insert notification.
 */
package com.evlezo.jotfot.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.evlezo.jotfot.R
import com.evlezo.jotfot.activity.ProductDetailActivity
import com.evlezo.jotfot.helper.ApiConfig
import com.evlezo.jotfot.helper.Constant
import com.evlezo.jotfot.model.PriceVariation
import com.evlezo.jotfot.model.Product

class ProductLoadMoreAdapter(
    context: Context,
    myDataset: ArrayList<Product>,
    private val resource: Int
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Both context and activity refer to the same object and are set in init.
     */
    val context: Context
    val activity: Activity
    private val mDataset: ArrayList<Product>

    /**
     * Inserting at a position outside 0..size throws before any notification is sent.
     */
    fun add(position: Int, item: Product) {
        mDataset.add(position, item)
        notifyItemInserted(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(activity)
            .inflate(resource, parent, false)
        return ViewHolderRow(v)
    }

    /**
     * Caches every view of the row layout. All ids must exist in the layout passed as resource, or
     * the fields get null and binding fails.
     */
    class ViewHolderRow(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvProductName: TextView
        val tvPrice: TextView
        val tvMeasurement: TextView
        val tvOriginalPrice: TextView
        val tvStatus: TextView
        val txtAvailableQty: TextView
        val txtStatus: TextView
        val imgThumb: ImageView
        val imgIndicator: ImageView
        val lytMain: RelativeLayout
        val spinner: AppCompatSpinner


        init {
            tvProductName = itemView.findViewById<TextView>(R.id.tvProductName)
            tvPrice = itemView.findViewById<TextView>(R.id.tvPrice)
            tvMeasurement = itemView.findViewById<TextView>(R.id.tvMeasurement)
            tvOriginalPrice = itemView.findViewById<TextView>(R.id.tvOriginalPrice)
            tvStatus = itemView.findViewById<TextView>(R.id.tvStatus)
            txtAvailableQty = itemView.findViewById<TextView>(R.id.txtAvailableQty)
            txtStatus = itemView.findViewById<TextView>(R.id.txtStatus)
            imgThumb = itemView.findViewById<ImageView>(R.id.imgThumb)
            imgIndicator = itemView.findViewById<ImageView>(R.id.imgIndicator)
            lytMain = itemView.findViewById<RelativeLayout>(R.id.lytMain)
            spinner = itemView.findViewById<AppCompatSpinner>(R.id.spinner)
        }

    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ViewHolderRow) {
            // Rows are never recycled, so the visibility changes below, which are only ever set
            // one way, cannot carry over to another product.
            holder.setIsRecyclable(false)
            val product = mDataset[position]
            val priceVariations = product.variants
            // The spinner is hidden only when there is exactly one variant. With zero variants it
            // stays visible and empty.
            if (priceVariations.size == 1) {
                holder.spinner.visibility = View.GONE
            }
            // The indicator keeps the layout's default visibility for "0". Values other than "1"
            // or "2" make it visible without setting an image.
            if (product.indicator != "0") {
                holder.imgIndicator.visibility = View.VISIBLE
                if (product.indicator == "1") {
                    holder.imgIndicator.setImageResource(R.drawable.ic_veg_icon)
                } else if (product.indicator == "2") {
                    holder.imgIndicator.setImageResource(R.drawable.ic_non_veg_icon)
                }
            }
            holder.tvProductName.text = Html.fromHtml(product.name, Html.FROM_HTML_MODE_LEGACY)
            Glide.with(activity).load(product.image)
                .centerInside()
                .placeholder(R.drawable.placeholder)
                .error(R.drawable.placeholder)
                .into(holder.imgThumb)

            // The position is read when the row is tapped, not when it is bound. The product goes
            // into the Intent as an extra, which requires Product to be Serializable or
            // Parcelable.
            holder.lytMain.setOnClickListener {
                activity.startActivity(
                    Intent(activity, ProductDetailActivity::class.java)
                        .putExtra("position", holder.bindingAdapterPosition)
                        .putExtra("from", "product")
                        .putExtra("model", product)
                )
            }
            val status = product.is_approved()
            // Any status other than "0" or "1", including empty, is shown as not approved.
            if (status == "0") {
                holder.txtStatus.text = activity.getString(R.string.not_processed)
                holder.txtStatus.setTextColor(ContextCompat.getColor(activity, R.color.status_pending))
            } else if (status == "1") {
                holder.txtStatus.text = activity.getString(R.string.approved)
                holder.txtStatus.setTextColor(ContextCompat.getColor(activity, R.color.user_active))
            } else {
                holder.txtStatus.text = activity.getString(R.string.not_approved)
                holder.txtStatus.setTextColor(ContextCompat.getColor(activity, R.color.user_deactivate))
            }
            // These are parallel arrays: index i holds variant i's label, such as "500 gm", and
            // its serve status, which the spinner uses to colour sold-out entries.
            val priceVariationsArray = arrayOfNulls<String>(priceVariations.size)
            val priceVariationsServeArray = arrayOfNulls<String>(priceVariations.size)
            var i = 0
            for (variation in priceVariations) {
                priceVariationsArray[i] = variation.measurement + " " + variation.measurement_unit_name
                priceVariationsServeArray[i] = variation.serve_for
                i++
            }
            holder.spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                    // pos indexes priceVariations directly, which works because the spinner's
                    // entries are built in the same order.
                    setSelectedData(holder, priceVariations[pos], product)
                }

                override fun onNothingSelected(adapterView: AdapterView<*>?) {}
            }

            val customAdapter =
                CustomAdapter(activity, priceVariationsArray, priceVariationsServeArray)
            holder.spinner.adapter = customAdapter
            try {
                // The first variant is shown right away. An empty variant list throws
                // IndexOutOfBounds here, which is caught and only logged.
                setSelectedData(holder, priceVariations[0], product)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun getItemCount(): Int {
        return mDataset.size
    }

    override fun getItemId(position: Int): Long {
        // Throws when the id is not an integer.
        return mDataset[position].id.toInt().toLong()
    }

    /**
     * Fills the price area for one variant. The tax used is the product's tax_percentage when it
     * parses above zero. A null model, a non-numeric value or a value of zero or less gives "0".
     */
    fun setSelectedData(holder: ViewHolderRow, prv: PriceVariation, model: Product?) {
        holder.tvMeasurement.text = String.format(
            "%s%s %s", activity.getString(R.string.unit_),
            prv.measurement, prv.measurement_unit_name
        )
        holder.txtAvailableQty.text = String.format("%s%s", activity.getString(R.string.qty), prv.stock)
        holder.tvStatus.text =
            String.format("%s%s", activity.getString(R.string.status_), prv.serve_for)
        val taxPercentage: String = try {
            if (model!!.tax_percentage.toDouble() > 0) model.tax_percentage else "0"
        } catch (e: Exception) {
            "0"
        }
        var sp = 0.0
        var price = 0.0

        // Prices are shown including tax; the original price is struck through when discounted
        if (prv.discounted_price != "0" && prv.discounted_price != "") {
            holder.tvOriginalPrice.visibility = View.VISIBLE
            sp = (prv.discounted_price.toFloat() + (prv.discounted_price.toFloat() * taxPercentage.toFloat()) / 100).toDouble()
            price = (prv.price.toFloat() + (prv.price.toFloat() * taxPercentage.toFloat()) / 100).toDouble()
            // The strike flag is OR-ed in and never cleared, which is harmless here only because
            // rows are not recycled.
            holder.tvOriginalPrice.paintFlags =
                holder.tvOriginalPrice.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            holder.tvOriginalPrice.text =
                String.format("%s%s", Constant.SETTING_CURRENCY_SYMBOL, ApiConfig.stringFormat(price.toString()))
        } else {
            holder.tvOriginalPrice.visibility = View.GONE
            sp = (prv.price.toFloat() + (prv.price.toFloat() * taxPercentage.toFloat()) / 100).toDouble()
        }
        holder.tvPrice.text = Constant.SETTING_CURRENCY_SYMBOL + ApiConfig.stringFormat(sp.toString())
    }

    /**
     * Spinner adapter over the parallel name and status arrays. Both arrays must have the same
     * length, because getCount uses the names and getView indexes the statuses.
     */
    internal class CustomAdapter(
        activity: Activity,
        private val variantNames: Array<String?>,
        private val variantsStockStatus: Array<String?>
    ) : BaseAdapter() {
        private var inflater: LayoutInflater
        internal var activity: Activity

        init {
            this.activity = activity
            inflater = LayoutInflater.from(activity)
        }

        override fun getCount(): Int {
            return variantNames.size
        }

        override fun getItem(i: Int): String? {
            return variantNames[i]
        }

        override fun getItemId(i: Int): Long {
            return i.toLong()
        }

        /**
         * Inflates a new row on every call and ignores the recycled view. BaseAdapter's drop-down
         * view defaults to this method, so the open list is coloured the same way.
         */
        override fun getView(i: Int, view: View?, viewGroup: ViewGroup): View {
            val view = inflater.inflate(R.layout.lyt_spinner_item, null)
            val names = view.findViewById<TextView>(R.id.tvMeasurement)
            // An entry turns red only when its serve status exactly equals Constant.SOLD_OUT_TEXT.
            if (variantsStockStatus[i] == Constant.SOLD_OUT_TEXT) {
                names.setTextColor(ContextCompat.getColor(activity, R.color.red))
            } else {
                names.setTextColor(ContextCompat.getColor(activity, R.color.txt_color))
            }
            names.text = variantNames[i]
            return view
        }
    }

    /**
     * This block runs after the property declarations and assigns them. A context that is not an
     * Activity throws ClassCastException here.
     */
    init {
        this.activity = context as Activity
        this.context = context
        mDataset = myDataset
    }
}
