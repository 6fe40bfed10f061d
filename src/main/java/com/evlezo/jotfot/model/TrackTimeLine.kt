package com.evlezo.jotfot.model

/**
 * One entry of track_order's "activities": when, the status code, what happened and where.
 */
class TrackTimeLine {
    lateinit var date: String
    lateinit var status: String
    lateinit var activity: String
    lateinit var location: String
}
