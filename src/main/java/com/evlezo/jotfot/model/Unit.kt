package com.evlezo.jotfot.model

/**
 * A measurement unit from get_units.
 */
class Unit(var id: String, var name: String)
