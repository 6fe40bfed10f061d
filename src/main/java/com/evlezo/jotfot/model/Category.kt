/*
 * Serializable category record; reading any field before assignment throws.
 */
package com.evlezo.jotfot.model

import java.io.Serializable

class Category : Serializable{

    lateinit var id : String
    lateinit var name:String
    lateinit var image:String
    lateinit var status:String
}
