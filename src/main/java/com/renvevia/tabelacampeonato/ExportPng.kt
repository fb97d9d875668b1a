/*
 * Renders the championship standings into a fixed-width PNG and writes it to the public Downloads
 * folder. exportStandingsPng computes the standings first, sizes the bitmap from the number of
 * rows, then paints the header, the column titles, one row per team and a footer. Every draw
 * shares one Paint whose color, size, typeface and alignment are reassigned before use, so any
 * alignment change is set back to LEFT right after. It finally builds a file-name slug from the
 * championship name and returns whatever saveBitmapToDownloads reports.
 */
package com.renvevia.tabelacampeonato

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.FileOutputStream
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun exportStandingsPng(context: Context, state: ChampState): Boolean {
    val standings = computeStandings(state.teams, state.fixtures)
    // With no standings, nothing is drawn or saved and the export reports failure.
    if (standings.isEmpty()) return false
    val W = 1240
    val rowH = 52
    val headerH = 150
    val tableH = 56
    val footH = 64
    // Height grows with the team count; for example, 20 teams give 150 + 56 + 20 * 52 + 64 = 1310
    // px.
    val H = headerH + tableH + standings.size * rowH + footH
    val bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
    val c = Canvas(bmp)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    // Background
    paint.color = Color.WHITE
    c.drawRect(0f, 0f, W.toFloat(), H.toFloat(), paint)

    // Header band
    paint.color = parseColor("#0b5d2e")
    c.drawRect(0f, 0f, W.toFloat(), headerH.toFloat(), paint)

    paint.color = parseColor("#c6f16d")
    paint.textSize = 22f
    paint.typeface = Typeface.DEFAULT_BOLD
    c.drawText("CLASSIFICAÇÃO • PONTOS CORRIDOS", 48f, 52f, paint)

    paint.color = Color.WHITE
    paint.textSize = 52f
    val champName = state.champName.trim().ifEmpty { "Campeonato" }
    // Uppercased with the Brazilian locale and cut to 44 characters so the 52 px title stays
    // within the header width.
    c.drawText(champName.uppercase(Locale("pt", "BR")).take(44), 48f, 108f, paint)

    val real = realMatches(state.fixtures)
    // A match counts as played only when both score strings parse as integers, so blank or
    // non-numeric scores leave it unplayed.
    val playedCount = real.count { it.hg.toIntOrNull() != null && it.ag.toIntOrNull() != null }
    paint.textSize = 20f
    paint.typeface = Typeface.DEFAULT
    paint.color = parseColor("#d9eadb")
    c.drawText("$playedCount de ${real.size} jogos realizados  •  Rodada atual: ${currentRound(state.fixtures)} de ${totalRounds(state.fixtures)}", 48f, 136f, paint)

    // Date on right
    val fmt = SimpleDateFormat("dd/MM/yyyy", Locale("pt", "BR"))
    val dateStr = fmt.format(Date())
    paint.textSize = 24f
    paint.typeface = Typeface.DEFAULT_BOLD
    paint.color = Color.WHITE
    // Right alignment makes the date end 48 px from the right edge; the next line restores LEFT
    // because the Paint is shared.
    paint.textAlign = Paint.Align.RIGHT
    c.drawText(dateStr, W - 48f, 60f, paint)
    paint.textAlign = Paint.Align.LEFT

    // Table header
    val xs = intArrayOf(48, 100, 410, 465, 520, 575, 630, 685, 750, 815, 880, 935, 990, 1045)
    val heads = arrayOf("#", "TIME", "P", "J", "V", "E", "D", "GP", "GC", "SG", "%", "CA", "CV", "ÚLTIMOS 5")
    paint.color = parseColor("#eef1ea")
    c.drawRect(0f, headerH.toFloat(), W.toFloat(), (headerH + tableH).toFloat(), paint)
    paint.color = parseColor("#5c6b5f")
    paint.textSize = 17f
    paint.typeface = Typeface.DEFAULT_BOLD
    heads.forEachIndexed { i, h -> c.drawText(h, xs[i].toFloat(), (headerH + 36).toFloat(), paint) }

    // Rows
    var y = headerH + tableH
    standings.forEachIndexed { idx, r ->
        val rank = idx + 1
        // Odd indices get a shaded background, so ranks 2, 4, 6 and so on are striped.
        if (idx % 2 == 1) {
            paint.color = parseColor("#f7f9f5")
            c.drawRect(0f, y.toFloat(), W.toFloat(), (y + rowH).toFloat(), paint)
        }
        // Only zone values 1 to 4 draw a 7 px colored bar at the row's left edge; any other value
        // draws none.
        val zone = zoneFor(rank, standings.size, state.generated)
        val zoneColor = zoneColor(zone)
        if (zoneColor != null) {
            paint.color = parseColor(zoneColor)
            c.drawRect(0f, y.toFloat(), 7f, (y + rowH).toFloat(), paint)
        }

        paint.color = parseColor("#142118")
        paint.textSize = 22f
        paint.typeface = Typeface.DEFAULT_BOLD
        val baseY = (y + 35).toFloat()
        c.drawText(rank.toString(), xs[0].toFloat(), baseY, paint)

        // Crest (loaded bitmap if present, else color square + initials)
        val cx = xs[1] + 16
        val cy = y + 26
        // A loaded crest sits on a white 34 x 40 box centered on (cx, cy); without one, a
        // team-colored box with initials takes its place.
        val crest = loadCrestBitmap(context, r.team)
        if (crest != null) {
            paint.color = Color.WHITE
            c.drawRect((cx - 17).toFloat(), (cy - 20).toFloat(), (cx + 17).toFloat(), (cy + 20).toFloat(), paint)
            val availW = 30f
            val availH = 36f
            // The crest is scaled to fit 30 x 36 while keeping its aspect ratio: a 60 x 120 image
            // gets min(0.5, 0.3) = 0.3 and is drawn 18 x 36, centered.
            val scale = minOf(availW / crest.width, availH / crest.height)
            val dw = (crest.width * scale).toInt()
            val dh = (crest.height * scale).toInt()
            val dest = Rect(cx - dw / 2, cy - dh / 2, cx + dw / 2, cy + dh / 2)
            c.drawBitmap(crest, null, dest, null)
        } else {
            paint.color = parseColor(colorForTeam(r.team.id))
            c.drawRect((cx - 17).toFloat(), (cy - 20).toFloat(), (cx + 17).toFloat(), (cy + 20).toFloat(), paint)
            paint.color = Color.WHITE
            paint.textSize = 12f
            paint.textAlign = Paint.Align.CENTER
            c.drawText(initials(r.team.name), cx.toFloat(), (cy + 4).toFloat(), paint)
            paint.textAlign = Paint.Align.LEFT
        }

        paint.color = parseColor("#142118")
        paint.textSize = 21f
        paint.typeface = Typeface.DEFAULT_BOLD
        c.drawText(r.team.name.take(26), (xs[1] + 42).toFloat(), baseY, paint)

        paint.textSize = 22f
        c.drawText(r.pts.toString(), xs[2].toFloat(), baseY, paint)
        paint.textSize = 20f
        paint.typeface = Typeface.DEFAULT
        // Only a positive goal difference gets an explicit plus sign, so 3 prints as +3, 0 as 0
        // and -3 as -3.
        val gd = "${if (r.gd > 0) "+" else ""}${r.gd}"
        val vals = listOf(r.played, r.w, r.d, r.l, r.gf, r.ga, gd, "${r.pct}%", r.team.yc, r.team.rc)
        vals.forEachIndexed { i, v -> c.drawText(v.toString(), xs[i + 3].toFloat(), baseY, paint) }

        // Last 5
        val form = r.form.toMutableList()
        // Short form lists are padded at the front with blanks up to five: "VD" becomes three
        // blanks followed by V and D, and blanks draw as pale circles without a letter.
        while (form.size < 5) form.add(0, ' ')
        form.forEachIndexed { i, ch ->
            val fx = (xs[13] + 4 + i * 30).toFloat()
            paint.color = parseColor(when (ch) { 'V' -> "#12994a"; 'D' -> "#d92d20"; 'E' -> "#98a29a"; else -> "#e3e8e1" })
            c.drawCircle(fx + 11f, cy.toFloat(), 11f, paint)
            if (ch == 'V' || ch == 'D' || ch == 'E') {
                paint.color = Color.WHITE
                paint.textSize = 11f
                paint.typeface = Typeface.DEFAULT_BOLD
                paint.textAlign = Paint.Align.CENTER
                c.drawText(ch.toString(), fx + 11f, (cy + 4).toFloat(), paint)
                paint.textAlign = Paint.Align.LEFT
            }
        }

        paint.color = parseColor("#e6eae3")
        c.drawLine(0f, (y + rowH).toFloat(), W.toFloat(), (y + rowH).toFloat(), paint)
        y += rowH
    }

    // Footer: tiebreak rules
    paint.color = parseColor("#5c6b5f")
    paint.textSize = 17f
    paint.typeface = Typeface.DEFAULT
    c.drawText("Desempate: pontos › vitórias › saldo de gols › gols pró › menos gols sofridos › menos cartões vermelhos › menos cartões amarelos › ordem alfabética.", 48f, (y + 38).toFloat(), paint)

    // NFD splits accented letters into a base letter plus a combining mark, and the marks are then
    // removed; runs of non-alphanumerics become single hyphens, trimmed at the ends. For example,
    // "Copa Várzea Sul" becomes "copa-varzea-sul", and a name with no letters or digits falls back
    // to "campeonato".
    val slug = Normalizer.normalize(champName, Normalizer.Form.NFD)
        .replace(Regex("\\p{InCombiningDiacriticalMarks}+"), "")
        .lowercase(Locale("pt", "BR"))
        .replace(Regex("[^a-z0-9]+"), "-").trim('-').ifEmpty { "campeonato" }
    val fileName = "tabela-$slug.png"
    return saveBitmapToDownloads(context, bmp, fileName)
}

fun zoneColor(zone: Int): String? = when (zone) {
    ZONE_G4 -> "#0e7a3c"; ZONE_PRE -> "#2563eb"; ZONE_SULA -> "#ea7a12"; ZONE_Z4 -> "#d92d20"; else -> null
}

/**
 * Returns false when the MediaStore insert yields no URI or when any exception is thrown;
 * otherwise returns true.
 */
fun saveBitmapToDownloads(context: Context, bmp: Bitmap, fileName: String): Boolean {
    return try {
        // On Android 10 and later the image goes through a MediaStore Downloads entry; on older
        // versions it is written directly as a file in the public Downloads directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            }
            val resolver = context.contentResolver
            val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return false
            resolver.openOutputStream(uri)?.use { os -> bmp.compress(Bitmap.CompressFormat.PNG, 100, os) }
            true
        } else {
            val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            // The mkdirs result is not checked; a missing directory makes FileOutputStream throw,
            // and the catch below turns that into false.
            dir.mkdirs()
            val file = File(dir, fileName)
            FileOutputStream(file).use { os -> bmp.compress(Bitmap.CompressFormat.PNG, 100, os) }
            true
        }
    } catch (e: Exception) { false }
}
