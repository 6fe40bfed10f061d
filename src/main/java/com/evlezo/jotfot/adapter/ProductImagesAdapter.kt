/*
 * Shows a list of product or variant image paths as thumbnails, each with a delete button. Entries
 * that match the web URL pattern are loaded and deleted on the server; all other entries are read
 * as local file paths and simply dropped from the list. The images list comes from the caller and
 * is changed in place, and every change is followed by notifyDataSetChanged. The from value picks
 * which id field the delete request fills with id.
 */
package com.evlezo.jotfot.adapter

import android.app.Activity
import android.content.DialogInterface
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.evlezo.jotfot.R
import com.evlezo.jotfot.helper.ApiConfig
import com.evlezo.jotfot.helper.Constant
import com.evlezo.jotfot.helper.VolleyCallback
import java.io.File
import org.json.JSONException
import org.json.JSONObject

class ProductImagesAdapter(
    val activity: Activity,
    val images: ArrayList<String>,
    val from: String,
    val id: String
) : RecyclerView.Adapter<ProductImagesAdapter.ImageHolder>() {

    /**
     * Holds the thumbnail and its delete icon from lyt_image_list.
     */
    class ImageHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imgProductImage: ImageView = itemView.findViewById<ImageView>(R.id.imgProductImage)
        val imgProductImageDelete: ImageView = itemView.findViewById<ImageView>(R.id.imgProductImageDelete)
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageHolder {
        val view: View =
            LayoutInflater.from(parent.context).inflate(R.layout.lyt_image_list, parent, false)
        return ImageHolder(view)
    }

    override fun onBindViewHolder(holder: ImageHolder, position: Int) {

        // Local file paths are loaded as files, remote ones as URLs
        if (!Patterns.WEB_URL.matcher(images[position]).matches()) {
            Glide.with(activity).load(File(images[position]))

        } else {
            Glide.with(activity).load(images[position])

        }
            .apply(RequestOptions().centerInside())
            .placeholder(R.drawable.placeholder)
            .error(R.drawable.placeholder)
            .into(holder.imgProductImage)
        // The position is captured at bind time. It stays current because every removal rebinds
        // all rows through notifyDataSetChanged.
        holder.imgProductImageDelete.setOnClickListener {
            if (Patterns.WEB_URL.matcher(images[position]).matches()) {
                removeImage(activity, "" + position, images[position])
            } else {
                // Removing by value drops the first equal string, so with duplicate paths the
                // earliest copy is removed, which may not be this row.
                images.remove(images[position])
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Asks for confirmation and then sends the delete to Constant.MAIN_URL. The entry leaves the
     * list only when the request succeeds, the response parses and its error flag is false.
     */
    private fun removeImage(activity: Activity, position: String, image: String) {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(R.string.remove_image)
        builder.setMessage(R.string.remove_image_msg)
        builder.setCancelable(false)
        val dialog = builder.create()
        builder.setPositiveButton(R.string.yes) { di: DialogInterface, _: Int ->
            val params = HashMap<String, String>()
            // A from value other than "product" or "variant" sends neither id field, only the
            // image key.
            if (from == "product") {
                params["delete_other_images"] = "1"
                params["product_id"] = id
            }
            if (from == "variant") {
                params["delete_variant_images"] = "1"
                params["variant_id"] = id
            }
            // The value sent under the image key is the row index that was passed in as position.
            params["image"] = position
            ApiConfig.requestToVolley(object : VolleyCallback {
                override fun onSuccess(result: Boolean, response: String?) {
                    if (result) {
                        try {
                            val jsonObject = JSONObject(response.toString())
                            // On an error flag or unparsable JSON, the dialog is dismissed and the
                            // list is left unchanged. When result is false, nothing happens.
                            if (!jsonObject.getBoolean("error")) {
                                images.remove(image)
                                notifyDataSetChanged()
                            } else {
                                di.dismiss()
                            }
                        } catch (e: JSONException) {
                            di.dismiss()
                            e.printStackTrace()
                        }
                    }
                }
            }, activity, Constant.MAIN_URL, params, false)
        }
        builder.setNegativeButton(R.string.no) { _: DialogInterface, _: Int -> dialog.dismiss() }
        builder.show()
    }

    override fun getItemCount(): Int {
        return images.size
    }

    /**
     * Item ids are simply the positions.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Returning the position gives each row its own view type, so a holder is never reused for a
     * different position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }
}
