/*
 * Tests the app's pure logic: the standings order and its tie-breaks, which scores count, the
 * round-robin schedule, the current round, table zones, the statistics and the score simulation.
 * Small helpers build teams with ids 1 to n and fixtures with text scores, so blank or non-numeric
 * scores can be fed in exactly as a user would type them. The schedule checks are property checks
 * over every round and leg, not fixed expected lists, so they hold for any valid pairing order.
 */
package com.renvevia.tabelacampeonato

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.random.Random

// Under Robolectric, because kotlin.random reads android.os.Build when Android's classes are on the path.
@RunWith(RobolectricTestRunner::class)
class LogicTest {
    /**
     * Ids follow the order of the names, starting at 1, so game(2, 1, ...) means the second name
     * at home against the first.
     */
    private fun teams(vararg names: String) = names.mapIndexed { i, n -> Team(i + 1, n, null, null) }
    /**
     * Scores are taken as Any and turned into text, so 1, "" and "x" can all be passed; the round
     * defaults to 1.
     */
    private fun game(home: Int, away: Int, hg: Any, ag: Any, round: Int = 1) = Fixture(round, 1, home, away, "$hg", "$ag")
    /**
     * Reduces a table to its team names in ranked order, which is all the tie-break checks
     * compare.
     */
    private fun order(teams: List<Team>, vararg games: Fixture) = computeStandings(teams, games.toList()).map { it.team.name }

    @Test
    fun standingsBreakTiesStepByStep() {
        // In each case Z wins the tie that the step decides, though its name sorts last.
        assertEquals(listOf("Z", "A"), order(teams("A", "Z"), game(2, 1, 1, 0)))
        // wins before goals for: Z won one and lost one, A drew three at 1-1
        val wins = order(teams("A", "Z", "C", "D", "E"), game(2, 3, 1, 0), game(4, 2, 1, 0),
            game(1, 3, 1, 1), game(1, 4, 1, 1), game(1, 5, 1, 1))
        // Z beat C 1-0 and lost 0-1 to D, so it has 3 points, 1 for and 1 against; A drew three
        // times 1-1, so it also has 3 points and a goal difference of 0, but 3 goals for. Z must
        // still come first, so wins are compared before goals for.
        assertTrue(wins.indexOf("Z") < wins.indexOf("A"))
        // goal difference before goals for
        assertEquals(listOf("Z", "A"), order(teams("A", "Z", "C", "D"), game(2, 3, 3, 0), game(1, 4, 4, 2)).take(2))
        // goals for before goals against
        assertEquals(listOf("Z", "A"), order(teams("A", "Z", "C", "D"), game(2, 3, 3, 2), game(1, 4, 1, 0)).take(2))
        // red cards before yellow, then yellow
        val cards = teams("A", "Z").also { it[0].rc = 1; it[1].yc = 3 }
        // No games are played, so only cards differ: A has one red card, Z has three yellows, and
        // Z must still come first because reds are compared first.
        assertEquals(listOf("Z", "A"), order(cards))
        // Equal red cards here, so the yellows decide: A has 2 and Z has 1, and the one with fewer
        // comes first.
        val yellow = teams("A", "Z").also { it[0].yc = 2; it[1].yc = 1 }
        assertEquals(listOf("Z", "A"), order(yellow))
        // last, pt-BR name order puts the accented name where a reader expects it
        assertEquals(listOf("Ávila", "Bahia", "Zebra"), order(teams("Zebra", "Bahia", "Ávila")))
    }

    /**
     * A's six counted games give V, E, D, V, E, D. The blank and "x" home scores are skipped, so
     * played is 6, not 8. Points are 3+1+0+3+1+0 = 8, and the percentage is 8*100/18 = 44 after
     * integer division. Goals for 6 and against 6 give a difference of 0. The form keeps the last
     * five, oldest first: games two to six.
     */
    @Test
    fun standingsCountOnlyParsedScoresAndKeepTheLastFiveForm() {
        val ts = teams("A", "B")
        val games = listOf(game(1, 2, 1, 0), game(1, 2, 0, 0), game(1, 2, 0, 1), game(1, 2, 2, 0),
            game(1, 2, 3, 3), game(1, 2, 0, 2), game(1, 2, "", 1), game(1, 2, "x", 0))
        val a = computeStandings(ts, games).first { it.team.name == "A" }
        assertEquals(6, a.played)
        assertEquals(listOf('E', 'D', 'V', 'E', 'D'), a.form)
        assertEquals(8, a.pts)
        assertEquals(44, a.pct)
        assertEquals(0, a.gd)
    }

    /**
     * Checks one generated schedule for n teams. Each leg has n-1 rounds when n is even and n when
     * it is odd, because one team sits out each round. For n = 5 that makes 5 rounds per leg and
     * 10 pairings in each leg.
     */
    private fun checkSchedule(n: Int, doubleRound: Boolean) {
        val ts = teams(*Array(n) { "T$it" })
        val fixtures = generateFixtures(ts, doubleRound)
        val perLeg = if (n % 2 == 0) n - 1 else n
        assertEquals(perLeg * (if (doubleRound) 2 else 1), totalRounds(fixtures))
        for (leg in 1..(if (doubleRound) 2 else 1)) {
            val matches = realMatches(fixtures).filter { it.leg == leg }
            val pairs = matches.map { setOf(it.homeId, it.awayId) }
            // Every pair of teams must meet in each leg: n*(n-1)/2 distinct pairs, which is 15 for
            // n = 6.
            assertEquals(n * (n - 1) / 2, pairs.toSet().size)
            // No pair may meet twice in the same leg, so the list of pairs and its set must be the
            // same size.
            assertEquals(pairs.size, pairs.toSet().size)
        }
        for (r in 1..totalRounds(fixtures)) {
            val round = fixtures.filter { it.round == r }
            val byes = round.filter { it.byeId != null }
            // An odd count gives exactly one bye row per round, and an even count gives none. Bye
            // rows carry -1 for both home and away.
            assertEquals(n % 2, byes.size)
            byes.forEach { assertEquals(-1, it.homeId); assertEquals(-1, it.awayId) }
            // Players of the real matches plus the team on bye must cover ids 1..n, and each id
            // must appear once, because the size must equal n.
            val playing = realMatches(round).flatMap { listOf(it.homeId, it.awayId) } + byes.map { it.byeId!! }
            assertEquals((1..n).toSet(), playing.toSet())
            assertEquals(n, playing.size)
        }
        // In the return leg, each first-leg match comes back perLeg rounds later with home and
        // away swapped.
        if (doubleRound) {
            for (f in realMatches(fixtures).filter { it.leg == 1 }) {
                assertTrue(fixtures.any { it.leg == 2 && it.round == f.round + perLeg && it.homeId == f.awayId && it.awayId == f.homeId })
            }
        }
    }

    /**
     * Covers an even double round-robin, an odd one with byes, and an even single leg.
     */
    @Test
    fun scheduleMeetsEveryPairOncePerLeg() {
        checkSchedule(6, doubleRound = true)
        checkSchedule(5, doubleRound = true)
        checkSchedule(4, doubleRound = false)
    }

    /**
     * An empty list gives 0.
     */
    @Test
    fun currentRoundIsTheFirstWithAnUnscoredMatch() {
        assertEquals(0, currentRound(emptyList()))
        // Round 1 is scored, round 2 is blank and round 3 has "x" as its away score, so the answer
        // is 2.
        val fixtures = listOf(game(1, 2, 1, 0, round = 1), game(3, 4, "", "", round = 2), game(1, 3, 2, "x", round = 3))
        assertEquals(2, currentRound(fixtures))
        // Once round 2 is filled, round 3 comes next, because "x" does not count as a score.
        fixtures[1].hg = "0"; fixtures[1].ag = "0"
        assertEquals(3, currentRound(fixtures))
        // With every match scored, the answer stays at the last round, 3, instead of moving past
        // the end.
        fixtures[2].ag = "1"
        assertEquals(3, currentRound(fixtures))
    }

    /**
     * In a generated 20-team table, positions 1-4 are G4, 5-6 PRE, 7-12 SULA, 13-16 none and 17-20
     * Z4.
     */
    @Test
    fun zonesFollowPositionAndTableSize() {
        val twenty = (1..20).map { zoneFor(it, 20, true) }
        assertEquals(List(4) { ZONE_G4 } + List(2) { ZONE_PRE } + List(6) { ZONE_SULA } + List(4) { ZONE_NONE } + List(4) { ZONE_Z4 }, twenty)
        // With 12 teams only the bottom four are marked, so 8th has no zone and 9th is in Z4. A
        // 7-team table leaves its last place unmarked, and a table whose fixtures were not
        // generated has no zones at all.
        assertEquals(ZONE_NONE, zoneFor(8, 12, true))
        assertEquals(ZONE_Z4, zoneFor(9, 12, true))
        assertEquals(ZONE_NONE, zoneFor(7, 7, true))
        assertEquals(ZONE_NONE, zoneFor(1, 20, false))
    }

    /**
     * Before any score, the average must be 0.0 rather than a division by zero, and all four
     * leader lines must be null.
     */
    @Test
    fun statsBeforeAnyGoalAndAfter() {
        val ts = teams("A", "B", "C")
        val before = computeStats(ts, listOf(game(1, 2, "", ""), game(2, 3, "", "")))
        assertEquals(0.0, before.avgGoals, 0.0)
        assertNull(before.biggestWin); assertNull(before.topScorer); assertNull(before.mostWins); assertNull(before.bestDefense)
        // Three of the four games are scored, with goals 3+0, 1+1 and 4+1, which total 10. Round 4
        // is the first unscored round.
        val after = computeStats(ts, listOf(game(1, 2, 3, 0), game(2, 3, 1, 1, round = 2), game(3, 1, 4, 1, round = 3), game(1, 3, "", "", round = 4)))
        assertEquals(3, after.played)
        assertEquals(4, after.total)
        assertEquals(10, after.goals)
        assertEquals(10.0 / 3, after.avgGoals, 1e-9)
        assertEquals(4, after.currentRound)
        // A 3-0 and C 4-1 both win by 3; the round-1 game is the one expected.
        assertEquals("A 3 × 0 B — Rodada 1", after.biggestWin)
        // C scored 1+4 = 5, more than A's 3+1 = 4. A and C have one win each, and C is the
        // expected name. C conceded 1+1 = 2, while A and B conceded 4 each.
        assertEquals("C (5 gols)", after.topScorer)
        assertEquals("C (1 vitórias)", after.mostWins)
        assertEquals("C (2 gols sofridos)", after.bestDefense)
    }

    /**
     * Random(7) is seeded, so the run repeats. Empty sides are filled one by one with values in
     * 0..3: the second game keeps its "5" and only gets an away score. The "x" score and the bye
     * row are left as they are.
     */
    @Test
    fun simulationFillsOnlyEmptyScores() {
        val fixtures = listOf(game(1, 2, "", ""), game(1, 2, "5", ""), game(1, 2, "x", "1"), Fixture(1, 1, -1, -1, byeId = 3))
        simulateMatches(fixtures, Random(7))
        assertTrue(fixtures[0].hg.toInt() in 0..3 && fixtures.take(2).all { it.ag.toInt() in 0..3 })
        assertEquals("5", fixtures[1].hg)
        assertEquals("x" to "1", fixtures[2].hg to fixtures[2].ag)
        assertEquals("" to "", fixtures[3].hg to fixtures[3].ag)
    }
}
