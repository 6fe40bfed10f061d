package com.evlezo.jotfot.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A seller's product as the API sends it (Gson fills it by field name); it travels to the detail
 * screen as the "model" extra. Fields the answer lacks stay "" or empty.
 */
class Product : Serializable {
    var id: String = ""
    var seller_id: String = ""
    var name: String = ""
    var tax_id: String = ""
    var category_id: String = ""
    var subcategory_id: String = ""
    var category_name: String = ""
    var subcategory_name: String = ""
    var indicator: String = ""
    var manufacturer: String = ""
    var made_in: String = ""
    var return_status: String = ""
    var return_days: String = ""
    var cancelable_status: String = ""
    var till_status: String = ""
    var image: String = ""
    var description: String = ""
    var status: String = ""
    var delivery_places: String = ""
    var pincodes: String = ""
    var price: String = ""
    var tax_title: String = ""
    var tax_percentage: String = ""
    var type: String = ""
    var standard_shipping: String = ""
    var pickup_location: String = ""

    /**
     * Approval status, "0" pending, "1" approved, anything else not approved.
     */
    @SerializedName("is_approved")
    var _approved: String = ""
    var variants: ArrayList<PriceVariation> = ArrayList()
    var other_images: ArrayList<String> = ArrayList()

    fun is_approved(): String {
        return _approved
    }
}
