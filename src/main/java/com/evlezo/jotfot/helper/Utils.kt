package com.evlezo.jotfot.helper

import android.annotation.SuppressLint
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.MotionEvent
import android.widget.EditText
import com.evlezo.jotfot.R

object Utils {
    /**
     * A tap on the field's right drawable shows or hides the password and swaps that drawable
     * between ic_show (password hidden) and ic_hide (password shown); ic_password stays on the left.
     */
    @SuppressLint("ClickableViewAccessibility")
    fun setHideShowPassword(edtPassword: EditText) {
        edtPassword.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP && edtPassword.compoundDrawables[2] != null
                && event.x >= edtPassword.width - edtPassword.totalPaddingRight
            ) {
                val hidden = edtPassword.transformationMethod is PasswordTransformationMethod
                edtPassword.transformationMethod =
                    if (hidden) HideReturnsTransformationMethod.getInstance() else PasswordTransformationMethod.getInstance()
                edtPassword.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_password, 0, if (hidden) R.drawable.ic_hide else R.drawable.ic_show, 0
                )
                edtPassword.setSelection(edtPassword.text.length)
                return@setOnTouchListener true
            }
            false
        }
    }
}
