/*
 * Checks persistence and images outside the screen. The store must read back what it saved and
 * return null for a missing or broken file. A crest is taken from the custom file first, then the
 * bundled asset, then the name's initials. The exported table must be a PNG of fixed width with a
 * name derived from the championship name.
 */
package com.renvevia.tabelacampeonato

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StorageTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun storeRoundTripsAndAnswersNullOnACorruptFile() {
        assertNull(Store.load(context))
        val state = Store.defaultState()
        state.teams[0].apply { customIcon = "1.png"; yc = 2; rc = 1 }
        state.fixtures[0].apply { hg = "2"; ag = "x" }
        state.generated = false
        Store.save(context, state)
        assertEquals(state, Store.load(context))
        // A truncated JSON file must give null rather than throw.
        File(context.filesDir, "state.json").writeText("{\"teams\": [")
        assertNull(Store.load(context))
    }

    @Test
    fun crestPrefersCustomIconThenAssetThenInitials() {
        val team = Team(1, "Vasco da Gama", "flamengo.png", null)
        assertEquals(parseColor(TEAM_COLORS[0]), loadCrestBitmap(context, team)!!.getPixel(48, 48))
        val blue = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        team.customIcon = saveCustomIcon(context, team.id, blue)
        val custom = loadCrestBitmap(context, team)!!
        // A 400x300 custom image is read back 96 pixels wide and keeps its colour.
        assertEquals(96 to Color.BLUE, custom.width to custom.getPixel(48, 48))
        // Once the file is deleted, the crest falls back to the asset even though customIcon is
        // still set. Only without an asset do the initials appear.
        deleteCustomIcon(context, team.id)
        assertTrue(crestView(context, team) is ImageView)
        team.crestAsset = null
        assertEquals("VG", (crestView(context, team) as TextView).text)
    }

    @Test
    fun exportWritesTheTableAsANamedPngToDownloads() {
        val out = ByteArrayOutputStream()
        val resolver = shadowOf(context.contentResolver)
        resolver.registerOutputStream(Uri.parse("content://media/external/downloads/1"), out)
        val state = Store.defaultState().apply { champName = "Copa Várzea Sul" }
        assertTrue(exportStandingsPng(context, state))
        // "Copa Várzea Sul" becomes a lower-case, accent-free, hyphenated name.
        assertEquals("tabela-copa-varzea-sul.png", resolver.insertStatements.single().contentValues.getAsString("_display_name"))
        val png = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size())
        // Height is 52 pixels for each of the 20 rows plus fixed bands of 150, 56 and 64.
        assertEquals(1240 to 150 + 56 + 20 * 52 + 64, png.width to png.height)
    }
}
