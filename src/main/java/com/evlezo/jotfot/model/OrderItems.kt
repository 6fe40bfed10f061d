/*
 * Serializable line-item record of the kind held in Order.items, with every field typed as String,
 * including quantity, price and tax values.
 */
package com.evlezo.jotfot.model

import java.io.Serializable

class OrderItems : Serializable {
    lateinit var id: String
    lateinit var name: String
    lateinit var image: String
    lateinit var quantity: String
    lateinit var discounted_price: String
    lateinit var price: String
    lateinit var measurement: String
    lateinit var unit: String
    /**
     * A String rather than a Boolean, so this class places no limit on its values.
     */
    lateinit var is_canceled: String
    lateinit var sub_total: String
    lateinit var tax_percentage: String
    lateinit var tax_amount: String
    lateinit var seller_id: String
    lateinit var weight: String
    lateinit var pickup_location: String
    lateinit var pickup_status: String
    lateinit var active_status: String
    lateinit var shipping_method: String
    lateinit var shipment_id: String
    lateinit var awb_code: String
    lateinit var delivery_boy_name: String

    /**
     * Leaves every field unassigned; reading any field before it is set throws.
     */
    constructor() {}
}
