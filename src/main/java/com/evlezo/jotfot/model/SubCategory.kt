package com.evlezo.jotfot.model

/**
 * A subcategory from get_subcategories.
 */
class SubCategory {
    lateinit var id: String
    lateinit var name: String
}
