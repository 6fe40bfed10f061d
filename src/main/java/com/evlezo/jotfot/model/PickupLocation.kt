/*
 * Serializable pickup location record with contact, address, coordinate and seller fields, all
 * stored as Strings and assigned after construction.
 */
package com.evlezo.jotfot.model

import java.io.Serializable

class PickupLocation : Serializable {
    lateinit var id: String
    lateinit var name: String
    lateinit var email: String
    lateinit var phone: String
    lateinit var pickup_location: String
    lateinit var address: String
    lateinit var address_2: String
    lateinit var city: String
    lateinit var state: String
    lateinit var country: String
    lateinit var pin_code: String
    /**
     * Latitude and longitude are Strings here, so any numeric use needs a conversion first.
     */
    lateinit var latitude: String
    lateinit var longitude: String
    lateinit var seller_id: String
    lateinit var verified: String

    constructor() {}
}
