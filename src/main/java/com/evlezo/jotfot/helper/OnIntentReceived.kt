package com.evlezo.jotfot.helper

import android.content.Intent

/**
 * Hands a picker result that an activity received on to the part that asked for it.
 */
interface OnIntentReceived {
    fun onIntent(data: Intent)
}
