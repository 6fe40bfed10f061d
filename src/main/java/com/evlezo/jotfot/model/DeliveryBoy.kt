/*
 * Serializable delivery person record built with an id and a name.
 */
package com.evlezo.jotfot.model

import java.io.Serializable

class DeliveryBoy  internal constructor(
    var id: String,
    var name: String
) :
    Serializable {

    /**
     * Assigned after construction; reading any of these three before that throws.
     */
    lateinit var address: String
    lateinit var mobile: String
    lateinit var status: String
}
