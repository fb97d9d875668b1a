/*
 * Loads, shows, saves and deletes team crest images. loadCrestBitmap tries a custom icon under
 * filesDir/icons, then an asset under crests/, and returns null when it finds neither. crestView
 * shows that bitmap or, on null, a colored tile with the team's initials. saveCustomIcon writes
 * icons/<teamId>.png and returns that file name, which loadCrestBitmap reads back through
 * team.customIcon. deleteCustomIcon removes the same file.
 */
package com.renvevia.tabelacampeonato

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import java.io.File
import java.io.FileOutputStream

fun loadCrestBitmap(context: Context, team: Team): Bitmap? {
    val custom = team.customIcon
    if (custom != null) {
        val f = File(context.filesDir, "icons/$custom")
        if (f.exists()) {
            try {
                // If the file exists but does not decode, decodeFile returns null and that null is
                // returned here, so the asset fallback is skipped. Only a thrown exception falls
                // through to the asset.
                return BitmapFactory.decodeFile(f.absolutePath)
            } catch (_: Exception) { }
        }
    }
    val asset = team.crestAsset ?: return null
    return try {
        context.assets.open("crests/$asset").use { BitmapFactory.decodeStream(it) }
    } catch (_: Exception) {
        null
    }
}

fun crestView(context: Context, team: Team, widthDp: Int = 34, heightDp: Int = 40): View {
    val bmp = loadCrestBitmap(context, team)
    return if (bmp != null) {
        ImageView(context).apply {
            setImageBitmap(bmp)
            setBackgroundColor(Color.WHITE)
            setPadding(context.dp(2), context.dp(2), context.dp(2), context.dp(2))
            scaleType = ImageView.ScaleType.FIT_CENTER
            layoutParams = FrameLayout.LayoutParams(context.dp(widthDp), context.dp(heightDp))
        }
    } else {
        // No crest image: show the team's initials on its color
        TextView(context).apply {
            text = initials(team.name)
            setTextColor(Color.WHITE)
            setBackgroundColor(parseColor(colorForTeam(team.id)))
            gravity = Gravity.CENTER
            textSize = 11f
            setTypeface(null, Typeface.BOLD)
            layoutParams = FrameLayout.LayoutParams(context.dp(widthDp), context.dp(heightDp))
        }
    }
}

fun saveCustomIcon(context: Context, teamId: Int, source: Bitmap): String {
    val dir = File(context.filesDir, "icons").apply { mkdirs() }
    val file = File(dir, "$teamId.png")
    val w = source.width; val h = source.height
    // s is the shorter side, so a 400x300 source gives s = 300 and a crop origin of (50, 0).
    val s = minOf(w, h)
    // Center-crop to a square, then scale to 96x96
    val cropped = Bitmap.createBitmap(source, (w - s) / 2, (h - s) / 2, s, s)
    val scaled = Bitmap.createScaledBitmap(cropped, 96, 96, true)
    // FileOutputStream truncates an existing file, so saving again replaces the team's previous
    // icon.
    FileOutputStream(file).use { scaled.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return "$teamId.png"
}

fun deleteCustomIcon(context: Context, teamId: Int) {
    // A missing file causes no error because the Boolean result of delete is ignored.
    File(context.filesDir, "icons/$teamId.png").delete()
}
