/*
 * Checks the reel control's slip rules and line evaluation directly, without the app. playAll
 * stops the three reels left to right for all 21 × 21 × 21 = 9,261 press frames, feeding each
 * stopped frame and spinning flag into the next slip call, then evaluates every final grid on the
 * lines the bet opens.
 */
package com.example.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ReelRulesTest {
    /** Stops the reels left to right through the slip control for every press triple; returns each final grid. */
    private fun playAll(flag: InternalFlag, carried: BonusType, bet: Int = 3): List<ReelControlEngine.GridOutcome> {
        val grids = mutableListOf<ReelControlEngine.GridOutcome>()
        for (a in 0 until 21) for (b in 0 until 21) for (c in 0 until 21) {
            val stopped = IntArray(3)
            val spinning = BooleanArray(3) { true }
            intArrayOf(a, b, c).forEachIndexed { reel, pressed ->
                val slip = ReelControlEngine.calculateSlip(reel, pressed, flag, carried, bet, stopped, spinning)
                // No press may slide more than four frames.
                assertTrue("slip ${slip.slipCount}", slip.slipCount in 0..4)
                // Frames wrap at 21: a press on frame 19 with a slip of 4 stops on frame 2.
                assertEquals((pressed + slip.slipCount) % 21, slip.targetFrame)
                // Later reels' slips depend on where the earlier ones stopped, so both arrays are
                // updated before the next reel is stopped.
                stopped[reel] = slip.targetFrame
                spinning[reel] = false
            }
            grids += ReelControlEngine.evaluateFullGrid(stopped, Payline.activeLines(bet))
        }
        return grids
    }

    @Test
    fun grapeFlagLinesUpOnEveryPress() {
        // A drawn grape must be pulled onto an active line whatever the timing of the presses.
        assertTrue(playAll(InternalFlag.GRAPE, BonusType.NONE).all { o -> o.smallWinLines.any { it.second == ReelSymbol.GRAPE } })
    }

    @Test
    fun bonusLinesUpOnlyAsItsCarriedFlag() {
        val big = playAll(InternalFlag.NONE, BonusType.BIG_BONUS)
        assertTrue(big.any { o -> o.bonusLines.any { it.second == BonusType.BIG_BONUS } })
        assertFalse(big.any { o -> o.bonusLines.any { it.second == BonusType.REGULAR_BONUS } })
        assertFalse(playAll(InternalFlag.NONE, BonusType.REGULAR_BONUS).any { o -> o.bonusLines.any { it.second == BonusType.BIG_BONUS } })
        // With nothing drawn, a cherry never shows and a bonus only where no slide could avoid it.
        val none = playAll(InternalFlag.NONE, BonusType.NONE)
        assertFalse(none.any { it.cherryWin })
        // Fewer than 1% of the 9,261 grids, so at most 92, may show a bonus.
        assertTrue(none.count { it.bonusLines.isNotEmpty() } < none.size / 100)
    }

    @Test
    fun betDecidesTheActiveLines() {
        assertEquals(listOf(Payline.CENTER), Payline.activeLines(1))
        assertEquals(listOf(Payline.TOP, Payline.CENTER, Payline.BOTTOM), Payline.activeLines(2))
        assertEquals(Payline.values().toList(), Payline.activeLines(3))
        // Grapes across the falling diagonal (left top, centre middle, right bottom) pay only at 3 bet.
        val diagonalGrapes = intArrayOf(0, 1, 3)
        assertEquals(listOf(Payline.DIAGONAL_DOWN to ReelSymbol.GRAPE), ReelControlEngine.evaluateFullGrid(diagonalGrapes, Payline.activeLines(3)).smallWinLines)
        // At 2 bet the diagonal isn't active, so the same grid pays nothing.
        assertEquals(0, ReelControlEngine.evaluateFullGrid(diagonalGrapes, Payline.activeLines(2)).totalWinCount)
    }
}
