/*
 * Drives the real MainActivity under Robolectric with native graphics, in the way a user would.
 * Tests click buttons found by their label, type into EditTexts, which fires the same text
 * watchers the screen relies on, and read rows found by their text. Results are then checked both
 * on screen and in what Store.load reads back. Each test builds a fresh activity and expects no
 * saved file at the start, so the default championship of 20 teams and 380 generated matches is
 * what it begins from.
 */
package com.renvevia.tabelacampeonato

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    /**
     * setup() takes the activity through create, start and resume, so the first render has already
     * run.
     */
    private fun start(): Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Pre-order walk from the decor view, so the list follows screen order top to bottom. lineOf
     * and fields() depend on that order.
     */
    private fun Activity.views(): List<View> {
        val out = mutableListOf<View>()
        fun walk(v: View) {
            out.add(v)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(window.decorView)
        return out
    }

    private fun Activity.texts() = views().filterIsInstance<TextView>().map { it.text.toString() }
    private fun Activity.fields() = views().filterIsInstance<EditText>()
    /**
     * single() fails when a label is missing or shared by two buttons, so the tab and action
     * labels must stay unique.
     */
    private fun Activity.click(label: String) = views().filterIsInstance<Button>().single { it.text == label }.performClick()

    /** The views of the last line on screen that holds a text equal to [text]. */
    private fun Activity.lineOf(text: String): List<View> {
        // The parent of the matching text is the row built by line. An EditText is a TextView, so
        // rows in the Times view can be found by the text of a name field.
        val line = views().filterIsInstance<TextView>().last { it.text.toString() == text }.parent as ViewGroup
        return (0 until line.childCount).map { line.getChildAt(it) }
    }

    private fun List<View>.texts() = filterIsInstance<TextView>().map { it.text.toString() }
    /**
     * Fails the test outright when nothing has been saved yet.
     */
    private fun saved(a: Activity) = Store.load(a)!!

    @Test
    fun firstStartShowsTheDefaultTeamsAndGeneratedFixtures() {
        val a = start()
        assertTrue(a.texts().containsAll(DEFAULT_TEAM_DEFS.map { it.first }))
        // 20 teams playing home and away give 2*19 = 38 rounds.
        a.click("Jogos")
        assertTrue("Rodada 1 de 38" in a.texts())
    }

    @Test
    fun championshipNameIsEditedAndSaved() {
        val a = start()
        // The championship name is the first EditText in the tree. setText fires its watcher,
        // which saves at once without any button.
        a.fields()[0].setText("Copa Várzea Sul")
        assertEquals("Copa Várzea Sul", saved(a).champName)
    }

    @Test
    fun standingsFollowTheScoresWithZoneMarks() {
        val a = start()
        a.click("Jogos")
        // Dropping the name field leaves the two score fields of round 1's first match first. A
        // 0-3 result is a Fortaleza win away from home.
        val (home, away) = a.fields().drop(1)
        home.setText("0"); away.setText("3")
        a.click("Tabela")
        val leader = a.lineOf("Fortaleza")
        // The row reads rank, name, 3 points, 1 played, 1 win, no draws or losses, 3 for, 0
        // against, +3, 100% and a form of V. The crest is not a TextView, so it drops out.
        assertEquals(listOf("1", "Fortaleza", "3", "1", "1", "0", "0", "3", "0", "+3", "100", "V"), leader.texts())
        assertEquals(parseColor("#0e7a3c"), (leader[0].background as ColorDrawable).color)
        assertEquals(parseColor("#d92d20"), (a.lineOf("Flamengo")[0].background as ColorDrawable).color)
        a.click("Times")
        // Adding a team clears the generated flag, so the table loses its zone marks even though
        // the fixtures stay.
        a.click("Adicionar")
        a.click("Tabela")
        assertNull(a.lineOf("Fortaleza")[0].background)
    }

    @Test
    fun roundsAreBrowsedAndScoresSavedAsTyped() {
        val a = start()
        a.click("Jogos")
        a.click("Próxima ›")
        assertTrue("Rodada 2 de 38" in a.texts())
        a.click("‹ Anterior")
        val (home, away) = a.fields().drop(1)
        // "x" is saved exactly as typed, yet no game counts as played, because only parsed scores
        // count.
        home.setText("2"); away.setText("x")
        assertEquals("2" to "x", saved(a).fixtures[0].let { it.hg to it.ag })
        assertEquals(0, computeStandings(saved(a).teams, saved(a).fixtures).sumOf { it.played })
    }

    @Test
    fun simulateScoresEveryMatchAndStatsFollow() {
        val a = start()
        a.click("Simular")
        assertTrue(saved(a).fixtures.all { it.hg.isNotEmpty() && it.ag.isNotEmpty() })
        a.click("Estatísticas")
        // After Simular, every one of the 380 matches is scored.
        assertEquals(listOf("Jogos realizados", "380 de 380"), a.lineOf("Jogos realizados").texts())
    }

    @Test
    fun statsShowEveryFigureWithDashesBeforeAnyGame() {
        val a = start()
        a.click("Estatísticas")
        val shown = listOf("Times", "Rodadas", "Jogos realizados", "Gols", "Média de gols por jogo", "Rodada atual",
            "Maior goleada", "Melhor ataque", "Mais vitórias", "Melhor defesa").map { a.lineOf(it).texts()[1] }
        // The average uses a pt-BR comma, the current round is 1, and the four leader lines show a
        // dash.
        assertEquals(listOf("20", "38", "0 de 380", "0", "0,00", "1", "—", "—", "—", "—"), shown)
    }

    @Test
    fun teamsAreRenamedCardedAddedAndRemoved() {
        val a = start()
        a.click("Times")
        // The first three EditTexts of Flamengo's row in the Times view are its name, its CA field
        // and its CV field, in that order.
        val (name, yellow, red) = a.lineOf("Flamengo").filterIsInstance<EditText>()
        name.setText("Mengão"); yellow.setText("3"); red.setText("1")
        assertEquals(Team(1, "Mengão", "flamengo.png", null, 3, 1), saved(a).teams[0])
        a.fields().last().setText("Tupi")
        a.click("Adicionar")
        a.views().filterIsInstance<Button>().first { it.text == "Remover" }.performClick()
        val s = saved(a)
        assertEquals(DEFAULT_TEAM_DEFS.map { it.first }.drop(1) + "Tupi", s.teams.map { it.name })
        // The new team takes id 21 from idSeq, which moves on to 22. Removing Flamengo leaves the
        // fixtures untouched, still 380 of them.
        assertEquals(21 to 22, s.teams.last().id to s.idSeq)
        assertFalse(s.generated)
        assertEquals(380, s.fixtures.size)
    }

    @Test
    fun crestIsPickedShownAndDropped() {
        val a = start()
        a.click("Times")
        val uri = Uri.parse("content://picker/crest")
        val png = ByteArrayOutputStream().also { a.assets.open("crests/palmeiras.png").copyTo(it) }.toByteArray()
        fun pick(bytes: ByteArray) {
            // The first ImageView on the Times view is the first team's crest. Clicking it must
            // send a GET_CONTENT request for images.
            a.views().filterIsInstance<ImageView>().first().performClick()
            val started = shadowOf(a).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT to "image/*", started.intent.action to started.intent.type)
            shadowOf(a.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
            // receiveResult delivers the picked uri back to onActivityResult with the same request
            // code.
            shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        // Three bytes do not decode as an image, so only a toast appears and nothing is saved.
        pick(byteArrayOf(1, 2, 3))
        assertEquals("Não foi possível abrir a imagem", ShadowToast.getTextOfLatestToast())
        assertNull(Store.load(a))
        pick(png)
        assertEquals("1.png", saved(a).teams[0].customIcon)
        val shown = (a.lineOf("Flamengo")[0] as ImageView).drawable
        // The centre pixel of the shown crest matches the picked asset's colour, so the custom
        // file, not the bundled crest, is on screen.
        assertEquals(parseColor(TEAM_COLORS[1]), (shown as android.graphics.drawable.BitmapDrawable).bitmap.getPixel(48, 48))
        // Dropping the crest clears customIcon and redraws the row without its button.
        a.click("Tirar escudo")
        assertNull(saved(a).teams[0].customIcon)
        assertFalse("Tirar escudo" in a.texts())
    }

    @Test
    fun fixturesAreGeneratedSingleOrHomeAndAwayWithByes() {
        val a = start()
        a.click("Times")
        // Removing one team leaves 19, an odd number. A single leg then has 19 rounds with one bye
        // in each.
        a.views().filterIsInstance<Button>().first { it.text == "Remover" }.performClick()
        a.click("Gerar jogos")
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        val s = saved(a)
        assertTrue(s.generated)
        assertEquals(19, totalRounds(s.fixtures))
        a.click("Jogos")
        assertTrue("Rodada 1 de 19" in a.texts())
        assertEquals(1, a.texts().count { it.startsWith("Folga: ") })
        a.click("Gerar jogos")
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        assertEquals(38, totalRounds(saved(a).fixtures))
    }

    @Test
    fun exportSavesTheTableToDownloads() {
        val a = start()
        // The insert into Downloads is answered with this stream, so the write succeeds and the
        // success toast shows.
        shadowOf(a.contentResolver).registerOutputStream(Uri.parse("content://media/external/downloads/1"), ByteArrayOutputStream())
        a.click("Exportar PNG")
        assertEquals("Tabela salva em Downloads", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun everythingSurvivesARestart() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().fields()[0].setText("Liga")
        controller.get().click("Simular")
        val scores = saved(controller.get()).fixtures.map { it.hg + it.ag }
        // The first activity is destroyed and a new one is built, so everything checked afterwards
        // must have come from the saved file.
        controller.pause().stop().destroy()
        val again = start()
        assertEquals("Liga", again.fields()[0].text.toString())
        again.click("Jogos")
        // Every match is scored, so Jogos opens at the last round.
        assertTrue("Rodada 38 de 38" in again.texts())
        assertEquals(scores, saved(again).fixtures.map { it.hg + it.ag })
    }
}
