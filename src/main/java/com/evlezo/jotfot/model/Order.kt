/*
 * Serializable order record whose scalar fields are all Strings and whose items field holds a list
 * of OrderItems. The no-argument constructor leaves every lateinit field unassigned, so each must
 * be set before it is read.
 */
package com.evlezo.jotfot.model

import java.io.Serializable
import java.util.ArrayList

class Order : Serializable {
    lateinit var id: String
    lateinit var user_name: String
    lateinit var total: String
    lateinit var delivery_charge: String
    lateinit var final_total: String
    lateinit var pincode_id: String
    lateinit var address: String
    lateinit var wallet_balance: String
    lateinit var promo_code: String
    lateinit var promo_discount: String
    lateinit var discounted_price: String
    lateinit var mobile: String
    lateinit var order_note: String
    lateinit var date_added: String
    lateinit var otp: String
    /**
     * Reading this before it is assigned throws, even when the order has no items to hold.
     */
    lateinit var items: ArrayList<OrderItems>

    constructor() {}
}
