/*
 * Context helpers for sizing views, resolving theme colours, showing toasts and parsing hex
 * colours.
 */
package com.renvevia.tabelacampeonato

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.widget.Toast

/**
 * Multiplies by screen density and truncates; for example, 10 at density 2.75 gives 27.
 */
fun Context.dp(value: Int) = (value * resources.displayMetrics.density).toInt()

fun Context.attrColor(attr: Int): Int {
    val tv = TypedValue()
    theme.resolveAttribute(attr, tv, true)
    return tv.data
}

fun Context.toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

fun parseColor(hex: String) = Color.parseColor(hex)
