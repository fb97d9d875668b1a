/*
 * Builds and scores a league championship from a list of teams. It supplies default teams, colors
 * and initials, a round-robin schedule, standings, progress, random score filling, summary stats
 * and table zones. Scores live in each Fixture as strings hg and ag, and every function treats a
 * score it cannot parse as an int as an unplayed match. simulateMatches changes fixtures in place,
 * so standings and stats must be recomputed after it. Bye entries carry byeId and -1 team ids, and
 * realMatches removes them.
 */
package com.renvevia.tabelacampeonato

import java.text.Collator
import java.util.Locale
import kotlin.math.abs
import kotlin.random.Random

/* ---------- DEFAULT DATA ---------- */

val DEFAULT_TEAM_DEFS = listOf(
    "Flamengo" to "flamengo.png",
    "Palmeiras" to "palmeiras.png",
    "Cruzeiro" to "cruzeiro.png",
    "Fluminense" to "fluminense.png",
    "Bahia" to "bahia.png",
    "Athletico Paranaense" to "athletico-paranaense.png",
    "Santos" to "santos.png",
    "Red Bull Bragantino" to "red-bull-bragantino.png",
    "Vasco da Gama" to "vasco-da-gama.png",
    "Atlético-MG" to "atletico-mg.png",
    "São Paulo" to "sao-paulo.png",
    "Corinthians" to "corinthians.png",
    "Coritiba" to "coritiba.png",
    "Vitória" to "vitoria.png",
    "Mirassol" to "mirassol.png",
    "Grêmio" to "gremio.png",
    "Novorizontino" to "novorizontino.png",
    "Juventude" to "juventude.png",
    "Vila Nova" to "vila-nova.png",
    "Fortaleza" to "fortaleza.png"
)

/**
 * There are 20 entries, one per default team, and they are picked by team id rather than by name.
 */
val TEAM_COLORS = listOf(
    "#c8102e", "#0e7a3c", "#111111", "#e30613", "#0a4d8c", "#222222",
    "#d22630", "#00579f", "#0b2a5b", "#333333", "#7a1fa2", "#b45309",
    "#0369a1", "#15803d", "#be123c", "#334155", "#92400e", "#0f766e",
    "#1d4ed8", "#a16207"
)

/**
 * Ids are 1-based and follow list order, so Flamengo is 1 and Fortaleza is 20; every custom icon
 * starts as null.
 */
fun defaultTeams(): List<Team> =
    DEFAULT_TEAM_DEFS.mapIndexed { i, (name, logo) -> Team(i + 1, name, logo, null) }

/**
 * Ids past the list size wrap around; for example id 21 gives (21-1)%20 = 0, the first color.
 */
fun colorForTeam(id: Int): String = TEAM_COLORS[(id - 1) % TEAM_COLORS.size]

/**
 * "Vasco da Gama" gives "VG" (first letters of the first and last words), "Santos" gives "SA", and
 * a blank name gives "?".
 */
fun initials(name: String): String {
    val words = name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    if (words.isEmpty()) return "?"
    return if (words.size == 1) {
        words[0].take(2).uppercase()
    } else {
        (words.first().first().toString() + words.last().first().toString()).uppercase()
    }
}

/* ---------- FIXTURES (round-robin, optionally double) ---------- */

fun generateFixtures(teams: List<Team>, doubleRound: Boolean = true): List<Fixture> {
    // Uses the circle method, and ids are widened to Int? so a null can act as the bye partner.
    val ids = teams.map { it.id }.toMutableList<Int?>()
    // With 5 teams a null is added, making n = 6; whoever is paired with null rests that round.
    if (ids.size % 2 == 1) ids.add(null) // bye slot if odd
    val n = ids.size
    // n-1 rounds pair every team with every other exactly once.
    val rounds = n - 1
    var arrangement: MutableList<Int?> = ids.toMutableList()
    val roundList = mutableListOf<Pair<List<Pair<Int, Int>>, Int?>>()

    for (r in 0 until rounds) {
        val matches = mutableListOf<Pair<Int, Int>>()
        var byeTeam: Int? = null
        // Pairs opposite ends of the arrangement: positions 0 with n-1, 1 with n-2, and so on.
        for (i in 0 until n / 2) {
            val a = arrangement[i]
            val b = arrangement[n - 1 - i]
            when {
                a == null -> byeTeam = b
                b == null -> byeTeam = a
                else -> {
                    // alternate home/away across rounds for balance
                    if ((r + i) % 2 == 0) matches.add(a to b) else matches.add(b to a)
                }
            }
        }
        roundList.add(matches to byeTeam)
        // rotate: keep arrangement[0] fixed, rotate the rest
        val last = arrangement.removeAt(arrangement.size - 1)
        // Removing the last element and inserting it at index 1 rotates everything but position 0;
        // [1,2,3,4] becomes [1,4,2,3].
        arrangement.add(1, last)
    }

    // Numbers rounds from offset+1 and stamps every fixture with leg 1.
    fun emit(offset: Int): MutableList<Fixture> {
        val out = mutableListOf<Fixture>()
        for ((idx, entry) in roundList.withIndex()) {
            val (matches, byeTeam) = entry
            val round = offset + idx + 1
            for ((home, away) in matches) out.add(Fixture(round, 1, home, away))
            // A bye is stored as its own fixture with -1 home and away ids, so it shows in the
            // round but counts as no match.
            if (byeTeam != null) out.add(Fixture(round, 1, -1, -1, byeId = byeTeam))
        }
        return out
    }

    val list = emit(0)
    if (doubleRound) {
        // The second leg repeats the first with home and away swapped and round numbers shifted
        // past the first leg; with 20 teams, first-leg round 1 reappears as round 20.
        for ((idx, entry) in roundList.withIndex()) {
            val (matches, byeTeam) = entry
            val round = rounds + idx + 1
            for ((home, away) in matches) list.add(Fixture(round, 2, away, home))
            if (byeTeam != null) list.add(Fixture(round, 2, -1, -1, byeId = byeTeam))
        }
    }
    return list
}

fun realMatches(fixtures: List<Fixture>): List<Fixture> = fixtures.filter { it.byeId == null }

/**
 * Returns 0 when there are no fixtures.
 */
fun totalRounds(fixtures: List<Fixture>): Int = fixtures.maxOfOrNull { it.round } ?: 0

/* ---------- STANDINGS ---------- */

private class Acc(var pts: Int = 0, var played: Int = 0, var w: Int = 0, var d: Int = 0, var l: Int = 0,
                  var gf: Int = 0, var ga: Int = 0, val form: MutableList<Char> = mutableListOf())

/**
 * Each team gets an accumulator up front, so every team appears in the result even with no games
 * played.
 */
fun computeStandings(teams: List<Team>, fixtures: List<Fixture>): List<StandingRow> {
    val acc = LinkedHashMap<Int, Acc>()
    for (t in teams) acc[t.id] = Acc()
    for (f in realMatches(fixtures)) {
        // A match counts only when both scores parse as integers; a blank or partial score is
        // skipped entirely.
        val hg = f.hg.toIntOrNull() ?: continue
        val ag = f.ag.toIntOrNull() ?: continue
        // Fixtures naming a team that is not in teams are ignored.
        val h = acc[f.homeId] ?: continue
        val a = acc[f.awayId] ?: continue
        h.played++; a.played++
        h.gf += hg; h.ga += ag
        a.gf += ag; a.ga += hg
        when {
            // A win gives 3 points and a draw 1 each, and form records 'V', 'E' or 'D' in fixture
            // order.
            hg > ag -> { h.pts += 3; h.w++; a.l++; h.form.add('V'); a.form.add('D') }
            hg < ag -> { a.pts += 3; a.w++; h.l++; a.form.add('V'); h.form.add('D') }
            else -> { h.pts++; a.pts++; h.d++; a.d++; h.form.add('E'); a.form.add('E') }
        }
    }
    /**
     * Final tiebreak compares team names with Brazilian Portuguese collation, so accented names
     * sort naturally.
     */
    val collator = Collator.getInstance(Locale("pt", "BR"))
    val rows = teams.map { t ->
        val s = acc[t.id]!!
        // Form keeps only the last five results.
        StandingRow(t, s.pts, s.played, s.w, s.d, s.l, s.gf, s.ga, s.form.takeLast(5))
    }
    /**
     * Tiebreak order is points, wins, goal difference and goals for (all higher first), then goals
     * against, rc and yc (lower first), then name.
     */
    return rows.sortedWith(
        compareByDescending<StandingRow> { it.pts }
            .thenByDescending { it.w }
            .thenByDescending { it.gd }
            .thenByDescending { it.gf }
            .thenBy { it.ga }
            .thenBy { it.team.rc }
            .thenBy { it.team.yc }
            .thenComparator { x, y -> collator.compare(x.team.name, y.team.name) }
    )
}

/* ---------- PROGRESS / SIMULATION ---------- */

fun currentRound(fixtures: List<Fixture>): Int {
    // Returns the first round that still has an unscored real match, the last round once all are
    // scored, and 0 when there are no fixtures.
    val last = totalRounds(fixtures)
    for (i in 1..last) {
        val ms = realMatches(fixtures).filter { it.round == i }
        if (ms.any { it.hg.toIntOrNull() == null || it.ag.toIntOrNull() == null }) return i
    }
    return last
}

/**
 * Only fixtures where hg or ag is empty get new scores, each from 0 to 3; byes and any non-empty
 * text are left as they are.
 */
fun simulateMatches(fixtures: List<Fixture>, random: Random = Random.Default) {
    for (f in fixtures) {
        if (f.byeId != null) continue
        if (f.hg.isEmpty()) f.hg = random.nextInt(0, 4).toString()
        if (f.ag.isEmpty()) f.ag = random.nextInt(0, 4).toString()
    }
}

/* ---------- STATS ---------- */

fun computeStats(teams: List<Team>, fixtures: List<Fixture>): ChampStats {
    val ms = realMatches(fixtures)
    // Played matches are those where both scores parse, which is the same test computeStandings
    // uses.
    val played = ms.filter { it.hg.toIntOrNull() != null && it.ag.toIntOrNull() != null }
    val goals = played.sumOf { (it.hg.toIntOrNull() ?: 0) + (it.ag.toIntOrNull() ?: 0) }
    val standings = computeStandings(teams, fixtures)

    // Starting at -1 lets the first played match be recorded even when it is a draw; on equal
    // margins the earliest match in list order is kept.
    var biggestDiff = -1
    var biggestWin: String? = null
    for (f in played) {
        val hgN = f.hg.toInt()
        val agN = f.ag.toInt()
        val diff = abs(hgN - agN)
        if (diff > biggestDiff) {
            val home = teams.firstOrNull { it.id == f.homeId }?.name ?: "?"
            val away = teams.firstOrNull { it.id == f.awayId }?.name ?: "?"
            biggestWin = "$home $hgN × $agN $away — Rodada ${f.round}"
            biggestDiff = diff
        }
    }
    // The takeIf gives null when no team has scored yet, rather than naming an arbitrary leader.
    val topAtk = standings.maxByOrNull { it.gf }?.takeIf { it.gf > 0 }
        ?.let { "${it.team.name} (${it.gf} gols)" }
    val topWin = standings.maxByOrNull { it.w }?.takeIf { it.w > 0 }
        ?.let { "${it.team.name} (${it.w} vitórias)" }
    // fewest goals conceded among teams that have played
    val bestDef = standings.filter { it.played > 0 }.minByOrNull { it.ga }
        ?.let { "${it.team.name} (${it.ga} gols sofridos)" }

    // Average goals per played match is 0.0 when nothing has been played, which avoids dividing by
    // zero.
    return ChampStats(
        teams.size,
        totalRounds(fixtures),
        played.size,
        ms.size,
        goals,
        if (played.isNotEmpty()) goals.toDouble() / played.size else 0.0,
        currentRound(fixtures),
        biggestWin,
        topAtk,
        topWin,
        bestDef
    )
}

/* ---------- ZONES ---------- */

const val ZONE_NONE = 0
const val ZONE_G4 = 1
const val ZONE_PRE = 2
const val ZONE_SULA = 3
const val ZONE_Z4 = 4

/**
 * With 20 teams, positions 1–4 are G4, 5–6 are PRE, 7–12 are SULA, 13–16 are none and 17–20 are
 * Z4; tables with fewer than 8 teams have no Z4.
 */
fun zoneFor(pos: Int, total: Int, generated: Boolean): Int {
    if (!generated) return ZONE_NONE
    if (pos <= 4) return ZONE_G4
    if (pos <= 6) return ZONE_PRE
    // SULA applies only when there are more than 12 teams, so in a 12-team table position 8 falls
    // through to the Z4 check and then to none.
    if (pos <= 12 && total > 12) return ZONE_SULA
    if (total >= 8 && pos > total - 4) return ZONE_Z4
    return ZONE_NONE
}
