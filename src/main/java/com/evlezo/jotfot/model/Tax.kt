package com.evlezo.jotfot.model

/**
 * A tax from get_taxes; the percentage is text such as "5".
 */
class Tax {
    lateinit var id: String
    lateinit var title: String
    lateinit var percentage: String
}
