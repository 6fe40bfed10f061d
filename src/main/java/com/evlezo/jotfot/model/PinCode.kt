package com.evlezo.jotfot.model

/**
 * A deliverable pincode from get_pincodes.
 */
class PinCode {
    lateinit var id: String
    lateinit var pincode: String
}
