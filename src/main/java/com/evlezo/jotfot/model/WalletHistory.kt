/*
 * Holds one wallet history entry as string fields and can be Java-serialized as a whole.
 */
package com.evlezo.jotfot.model

import java.io.Serializable

class WalletHistory : Serializable {
    /**
     * Reading any field here before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var id: String
    lateinit var type: String
    lateinit var amount: String
    lateinit var message: String
    lateinit var status: String
    lateinit var date_created: String
}
