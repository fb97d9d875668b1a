/*
 * The app's one screen. It loads the championship, or the default one, shows its editable name and
 * four views (Tabela, Jogos, Estatísticas, Times), and runs the actions on it: simulate, generate
 * the fixtures and export the table as a PNG. Every change is saved with Store.save, and the view
 * on show is drawn again from the state.
 */
package com.renvevia.tabelacampeonato

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Space
import android.widget.TextView
import java.util.Locale

/**
 * Shorthand for wrap-content, used wherever a width or height built here should follow its
 * content.
 */
private const val WRAP = LinearLayout.LayoutParams.WRAP_CONTENT

/**
 * The name field and both button bars are built once in onCreate. Only content is emptied and
 * redrawn, so fields outside it keep their focus.
 */
class MainActivity : Activity() {
    /**
     * The single championship object. Handlers change it in place and then call save or changed,
     * which write it out whole.
     */
    private lateinit var state: ChampState
    /**
     * Emptied and refilled by each render. It sits inside both scroll views, so wide tables scroll
     * sideways as well as down.
     */
    private lateinit var content: LinearLayout
    /**
     * Button i switches to view i, which is the same index render dispatches on.
     */
    private lateinit var tabs: List<Button>
    /**
     * Index of the view on show. It is not part of the saved state, so every onCreate starts on
     * Tabela.
     */
    private var tab = 0
    /**
     * Round shown in Jogos. With no fixtures it is 0, and the Anterior and Próxima buttons keep it
     * between 1 and the total once there are rounds.
     */
    private var round = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // load gives null when there is no file or it cannot be read. The default championship is
        // not written out until the first change is saved.
        state = Store.load(this) ?: Store.defaultState()
        // Opens Jogos on the first round with an unscored match, or on the last round once every
        // match is scored.
        round = currentRound(state.fixtures)
        // Every keystroke saves the name, but nothing is redrawn, since the name is not drawn
        // anywhere inside content.
        val nameField = field(state.champName, 0) { state.champName = it; save() }.apply {
            textSize = 20f
            setTypeface(null, Typeface.BOLD)
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, WRAP)
        }
        tabs = listOf("Tabela", "Jogos", "Estatísticas", "Times").mapIndexed { i, label ->
            button(label) { tab = i; render() }
        }
        // Simular fills only empty scores, then saves and redraws. Gerar jogos asks single or
        // home-and-away before replacing anything.
        val actions = listOf(
            button("Simular") { simulateMatches(state.fixtures); changed() },
            button("Gerar jogos") { askGenerate() },
            button("Exportar PNG") { export() }
        )
        content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(8), dp(4), dp(8), dp(8))
        }
        // The scroll area gets height 0 with weight 1, so it takes whatever height the name field
        // and the two bars leave.
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(nameField)
            addView(bar(tabs))
            addView(bar(actions))
            addView(ScrollView(context).apply {
                addView(HorizontalScrollView(context).apply { addView(content) })
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        })
        render()
    }

    private fun save() = Store.save(this, state)

    private fun changed() {
        save()
        render()
    }

    /**
     * The button of the view on show is disabled, which marks it and keeps it from redrawing the
     * same view.
     */
    private fun render() {
        content.removeAllViews()
        tabs.forEachIndexed { i, b -> b.isEnabled = i != tab }
        when (tab) {
            0 -> showStandings()
            1 -> showRound()
            2 -> showStats()
            else -> showTeams()
        }
    }

    /**
     * Fixtures are kept when a team is removed, so an id can outlive its team. It then shows as
     * "?" instead of failing.
     */
    private fun team(id: Int) = state.teams.firstOrNull { it.id == id } ?: Team(id, "?", null, null)

    /* ---------- Tabela ---------- */

    private fun showStandings() {
        val standings = computeStandings(state.teams, state.fixtures)
        // The header goes through standingsLine with a 34dp blank in place of a crest, so its
        // columns line up with the rows below. Passing no zone leaves its mark strip uncoloured.
        content.addView(standingsLine(null, "#", Space(this).apply { minimumWidth = dp(34) }, listOf("Time", "P", "J", "V", "E", "D", "GP", "GC", "SG", "%", "Últimos 5"), true))
        standings.forEachIndexed { i, r ->
            val zone = zoneColor(zoneFor(i + 1, standings.size, state.generated))
            // A difference of 3 shows as +3, 0 as 0 and -2 as -2.
            val gd = "${if (r.gd > 0) "+" else ""}${r.gd}"
            // The order must match the header labels. For 8 points from 6 games, pct shows 44.
            val values = listOf(r.team.name, r.pts, r.played, r.w, r.d, r.l, r.gf, r.ga, gd, r.pct, r.form.joinToString(" "))
            content.addView(standingsLine(zone, "${i + 1}", crestView(this, r.team), values.map { "$it" }, false))
        }
    }

    /**
     * The first value is the team name, 150dp wide, and the last is the form, 110dp. Every column
     * between them is 40dp, and the leading 5dp strip carries the zone colour.
     */
    private fun standingsLine(zone: String?, rank: String, crest: View, values: List<String>, bold: Boolean): View {
        val mark = View(this).apply {
            layoutParams = LinearLayout.LayoutParams(dp(5), dp(40))
            if (zone != null) setBackgroundColor(parseColor(zone))
        }
        val cells = values.mapIndexed { i, v ->
            cell(v, if (i == 0) 150 else if (i == values.lastIndex) 110 else 40, bold)
        }
        // The mark strip must stay the first child, since the row's zone is read from that
        // position.
        return line(listOf(mark, cell(rank, 30, true), crest, Space(this).apply { minimumWidth = dp(6) }) + cells)
    }

    /* ---------- Jogos ---------- */

    private fun showRound() {
        val total = totalRounds(state.fixtures)
        val title = cell("Rodada $round de $total", 160, true).apply {
            gravity = Gravity.CENTER
            setTextColor(attrColor(android.R.attr.colorAccent))
        }
        // Anterior is disabled on round 1 and Próxima on the last round, so round can never leave
        // 1..total.
        val prev = button("‹ Anterior") { round--; render() }.apply { isEnabled = round > 1 }
        val next = button("Próxima ›") { round++; render() }.apply { isEnabled = round < total }
        content.addView(line(listOf(prev, title, next)))
        for (f in state.fixtures.filter { it.round == round }) {
            // A bye row names the resting team in byeId and has no real home or away team.
            val bye = f.byeId
            if (bye != null) {
                content.addView(cell("Folga: ${team(bye).name}", 300))
                continue
            }
            val home = team(f.homeId)
            val away = team(f.awayId)
            // The score fields only save; the standings and statistics are recomputed when their
            // view is drawn again. The text is kept raw, so "x" is stored but counts for nothing.
            content.addView(line(listOf(
                crestView(this, home), cell(home.name, 110, true).apply { gravity = Gravity.END },
                field(f.hg, 48, numeric = true) { f.hg = it; save() },
                cell("×", 16).apply { gravity = Gravity.CENTER },
                field(f.ag, 48, numeric = true) { f.ag = it; save() },
                cell(away.name, 110, true), crestView(this, away)
            )))
        }
    }

    /* ---------- Estatísticas ---------- */

    private fun showStats() {
        val s = computeStats(state.teams, state.fixtures)
        // The average is formatted for pt-BR, so zero shows as 0,00. Leader lines are null until a
        // game is scored and then show a dash.
        listOf(
            "Times" to "${s.teams}",
            "Rodadas" to "${s.rounds}",
            "Jogos realizados" to "${s.played} de ${s.total}",
            "Gols" to "${s.goals}",
            "Média de gols por jogo" to String.format(Locale("pt", "BR"), "%.2f", s.avgGoals),
            "Rodada atual" to "${s.currentRound}",
            "Maior goleada" to s.biggestWin,
            "Melhor ataque" to s.topScorer,
            "Mais vitórias" to s.mostWins,
            "Melhor defesa" to s.bestDefense
        ).forEach { (label, value) ->
            content.addView(line(listOf(cell(label, 180, true), cell(value ?: "—", 360))))
        }
    }

    /* ---------- Times ---------- */

    private fun showTeams() {
        for (t in state.teams) {
            // The list is mutable because the crest-removal button is appended only for teams with
            // a custom crest. Card counts that are blank or not a number are stored as 0 while the
            // field keeps its text.
            val views = mutableListOf(
                crestView(this, t).apply { setOnClickListener { pickCrest(t) } },
                field(t.name, 170) { t.name = it; save() },
                cell("CA", 26), field("${t.yc}", 44, numeric = true) { t.yc = it.toIntOrNull() ?: 0; save() },
                cell("CV", 26), field("${t.rc}", 44, numeric = true) { t.rc = it.toIntOrNull() ?: 0; save() },
                button("Remover") { removeTeam(t) }
            )
            // The file is deleted and the field cleared before the redraw, so the redrawn row
            // shows the asset crest and no longer shows this button.
            if (t.customIcon != null) views.add(button("Tirar escudo") {
                deleteCustomIcon(this, t.id)
                t.customIcon = null
                changed()
            })
            content.addView(line(views))
        }
        // The onChange does nothing; the text is read only when Adicionar is clicked.
        val newName = field("", 170) {}.apply { hint = "Novo time" }
        content.addView(line(listOf(newName, button("Adicionar") { addTeam(newName.text.toString()) })))
    }

    /**
     * With idSeq at 21, the team gets id 21 and idSeq becomes 22. A blank name becomes "Time 21".
     * The fixtures stay as they are and only the generated flag is cleared.
     */
    private fun addTeam(name: String) {
        val id = state.idSeq++
        state.teams.add(Team(id, name.trim().ifEmpty { "Time $id" }, null, null))
        state.generated = false
        changed()
    }

    /**
     * The team's fixtures remain, showing "?" in Jogos, until new fixtures are generated.
     */
    private fun removeTeam(t: Team) {
        state.teams.remove(t)
        deleteCustomIcon(this, t.id)
        state.generated = false
        changed()
    }

    /** The request code is the team's id, so the result knows whose crest it is. */
    private fun pickCrest(t: Team) =
        startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), t.id)

    /**
     * The team is looked up again by request code, so a result for a team removed meanwhile, a
     * cancelled pick or a missing uri is dropped.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val uri = data?.data
        val t = state.teams.firstOrNull { it.id == requestCode }
        if (resultCode != RESULT_OK || uri == null || t == null) return
        val bmp = try {
            contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        } catch (_: Exception) {
            null
        }
        // A stream that fails to open or does not decode changes nothing and saves nothing; only a
        // toast is shown.
        if (bmp == null) return toast("Não foi possível abrir a imagem")
        // saveCustomIcon's return value, such as "1.png", is what the team keeps as its crest
        // reference.
        t.customIcon = saveCustomIcon(this, t.id, bmp)
        changed()
    }

    /* ---------- Ações ---------- */

    private fun askGenerate() {
        // Item 0 gives a single leg and item 1 home and away.
        AlertDialog.Builder(this)
            .setTitle("Gerar jogos")
            .setItems(arrayOf("Turno único", "Ida e volta")) { _, which -> generate(which == 1) }
            .show()
    }

    /**
     * Every existing fixture and score is replaced, and the round shown is set again for the new
     * list.
     */
    private fun generate(doubleRound: Boolean) {
        state.fixtures = generateFixtures(state.teams, doubleRound).toMutableList()
        state.generated = true
        round = currentRound(state.fixtures)
        changed()
    }

    /**
     * Below Android 10 the write permission is needed. Without it the permission is requested and
     * export returns; the grant callback runs export again.
     */
    private fun export() {
        val permission = Manifest.permission.WRITE_EXTERNAL_STORAGE
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            return requestPermissions(arrayOf(permission), 0)
        }
        toast(if (exportStandingsPng(this, state)) "Tabela salva em Downloads" else "Não foi possível salvar a tabela")
    }

    /**
     * Only the first result is checked. A refusal ends silently.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) export()
    }
}

/**
 * The width is fixed in dp so that cells in successive rows line up as columns.
 */
private fun Context.cell(text: String, widthDp: Int, bold: Boolean = false) = TextView(this).apply {
    this.text = text
    if (bold) setTypeface(null, Typeface.BOLD)
    layoutParams = LinearLayout.LayoutParams(dp(widthDp), WRAP)
}

/**
 * The watcher is added after setText, so the starting value never reaches onChange. Each later
 * edit passes the whole text.
 */
private fun Context.field(value: String, widthDp: Int, numeric: Boolean = false, onChange: (String) -> Unit) =
    EditText(this).apply {
        setText(value)
        isSingleLine = true
        if (numeric) inputType = InputType.TYPE_CLASS_NUMBER
        layoutParams = LinearLayout.LayoutParams(dp(widthDp), WRAP)
        addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) = onChange(s.toString())
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

/**
 * Labels keep their case as written rather than being shown in capitals.
 */
private fun Context.button(label: String, action: () -> Unit) = Button(this).apply {
    text = label
    isAllCaps = false
    setOnClickListener { action() }
}

/**
 * A horizontal row with its children centred vertically, so crests, text and fields of different
 * heights line up.
 */
private fun Context.line(views: List<View>) = LinearLayout(this).apply {
    gravity = Gravity.CENTER_VERTICAL
    setPadding(0, dp(2), 0, dp(2))
    views.forEach { addView(it) }
}

/** Buttons sharing the screen's width equally. */
private fun Context.bar(buttons: List<Button>) = LinearLayout(this).apply {
    // Width 0 with weight 1 shares the width equally, whatever the label lengths.
    buttons.forEach { addView(it, LinearLayout.LayoutParams(0, WRAP, 1f)) }
}
