/*
 * Chooses where a reel actually stops after its stop button is pressed, allowing a slide of up to
 * four frames past the pressed frame, with indices wrapped modulo 21. calculateSlip simulates each
 * slide. When every reel would then be stopped, it scores the result with evaluateFullGrid, which
 * reads the symbols under each payline, and isOutcomeValid, which checks that result against the
 * internal flag, any carried bonus and bonus mode. When reels remain spinning, it either searches
 * the last reel's stops for a valid finish or scores the slide by whether a target symbol sits on
 * an active line. isLeftReelCherryAllowed filters left-reel stops in every path, and the
 * highest-scoring slide wins, with fallbacks when none qualifies.
 */
package com.example.model

object ReelControlEngine {
    /**
     * Results of one simulated stop. cherryWin is a single flag however many active lines show a
     * cherry, while small and bonus wins list one pair per matching line, so totalWinCount counts
     * cherry as at most one win.
     */
    data class GridOutcome(
        val cherryWin: Boolean,
        val smallWinLines: List<Pair<Payline, ReelSymbol>>,
        val bonusLines: List<Pair<Payline, BonusType>>
    ) {
        val totalWinCount: Int
            get() = (if (cherryWin) 1 else 0) + smallWinLines.size + bonusLines.size
    }

    /**
     * targetFrame is the strip index to stop on, and slipCount is how many frames past the pressed
     * frame it lies; the last fallback returns the pressed frame with zero slip.
     */
    data class SlipResult(
        val targetFrame: Int,
        val slipCount: Int
    )

    /**
     * stopped holds one strip index per reel (left, center, right). Each payline adds its own row
     * offset to those indices, and adding 21 before the modulo keeps a negative offset from giving
     * a negative index, e.g. row -1 at index 0 gives (-1+0+21)%21 = 20.
     */
    fun evaluateFullGrid(
        stopped: IntArray,
        activeLines: List<Payline>
    ): GridOutcome {
        val leftIdx = stopped[0]
        val centerIdx = stopped[1]
        val rightIdx = stopped[2]

        // 1. Check for Cherry win (Leftmost reel showing Cherry on an active line)
        val hasCherry = activeLines.any { line ->
            ReelStrips.LEFT_REEL[(line.leftRow + leftIdx + ReelStrips.REEL_SIZE) % ReelStrips.REEL_SIZE] == ReelSymbol.CHERRY
        }

        // 2. Check for Small Wins (Replay, Grape, Bell, Chip lines)
        val smallWins = mutableListOf<Pair<Payline, ReelSymbol>>()
        for (line in activeLines) {
            val s0 = ReelStrips.LEFT_REEL[(line.leftRow + leftIdx + ReelStrips.REEL_SIZE) % ReelStrips.REEL_SIZE]
            val s1 = ReelStrips.CENTER_REEL[(line.centerRow + centerIdx + ReelStrips.REEL_SIZE) % ReelStrips.REEL_SIZE]
            val s2 = ReelStrips.RIGHT_REEL[(line.rightRow + rightIdx + ReelStrips.REEL_SIZE) % ReelStrips.REEL_SIZE]

            if (s0 == s1 && s1 == s2) {
                // Only these four symbols make a small win; a matching triple of any other symbol
                // adds nothing in this pass.
                if (s0 == ReelSymbol.REPLAY || s0 == ReelSymbol.GRAPE || s0 == ReelSymbol.BELL || s0 == ReelSymbol.CHIP) {
                    smallWins.add(Pair(line, s0))
                }
            }
        }

        // 3. Check for Bonus wins on all paylines
        val bonusWins = mutableListOf<Pair<Payline, BonusType>>()
        /**
         * Bonus triples are searched on every payline, not just the active ones, so a bonus on an
         * inactive line still adds to totalWinCount and makes most outcomes fail isOutcomeValid.
         */
        for (line in Payline.entries) {
            val s0 = ReelStrips.LEFT_REEL[(line.leftRow + leftIdx + ReelStrips.REEL_SIZE) % ReelStrips.REEL_SIZE]
            val s1 = ReelStrips.CENTER_REEL[(line.centerRow + centerIdx + ReelStrips.REEL_SIZE) % ReelStrips.REEL_SIZE]
            val s2 = ReelStrips.RIGHT_REEL[(line.rightRow + rightIdx + ReelStrips.REEL_SIZE) % ReelStrips.REEL_SIZE]

            // RED_7 RED_7 RED_7 is the big bonus; RED_7 RED_7 BAR or three BARs is the regular
            // bonus.
            if (s0 == ReelSymbol.RED_7 && s1 == ReelSymbol.RED_7 && s2 == ReelSymbol.RED_7) {
                bonusWins.add(Pair(line, BonusType.BIG_BONUS))
            } else if (
                (s0 == ReelSymbol.RED_7 && s1 == ReelSymbol.RED_7 && s2 == ReelSymbol.BAR) ||
                (s0 == ReelSymbol.BAR && s1 == ReelSymbol.BAR && s2 == ReelSymbol.BAR)
            ) {
                bonusWins.add(Pair(line, BonusType.REGULAR_BONUS))
            }
        }

        return GridOutcome(hasCherry, smallWins, bonusWins)
    }

    /**
     * Decides whether a finished grid is allowed, checked in priority order: bonus mode first,
     * then an alignment driven by carriedBonus, then the internal flag. Apart from cherry, each
     * flag that names a win requires that exact single win, so a GRAPE flag rejects a grid with no
     * win at all.
     */
    private fun isOutcomeValid(
        outcome: GridOutcome,
        flag: InternalFlag,
        carriedBonus: BonusType,
        activeLines: List<Payline>,
        isBonusActive: Boolean
    ): Boolean {
        // Forbid multiple distinct wins (at most 1 primary win condition total)
        if (outcome.totalWinCount > 1) return false
        if (outcome.smallWinLines.size > 1) return false
        if (outcome.bonusLines.size > 1) return false

        // Cherry cannot coexist with any other win condition (small wins or bonuses)
        if (outcome.cherryWin && (outcome.smallWinLines.isNotEmpty() || outcome.bonusLines.isNotEmpty())) {
            return false
        }

        // Inside Bonus Mode, only Grape is allowed as a win. Both cherry and other wins are forbidden.
        if (isBonusActive) {
            // In bonus mode exactly one grape line must form; an empty grid is rejected just like
            // an extra win.
            if (outcome.totalWinCount != 1) return false
            if (outcome.smallWinLines.size != 1 || outcome.smallWinLines[0].second != ReelSymbol.GRAPE) return false
            if (outcome.bonusLines.isNotEmpty() || outcome.cherryWin) return false
            return true
        }

        // Alignment Mode: carriedBonus is NOT NONE
        if (carriedBonus != BonusType.NONE) {
            // Any carried value other than BIG_BONUS, including REGULAR_BONUS, looks for a regular
            // bonus, and the match counts only on an active line.
            val desiredBonusType = if (carriedBonus == BonusType.BIG_BONUS) BonusType.BIG_BONUS else BonusType.REGULAR_BONUS
            val hasDesiredBonus = outcome.bonusLines.any { activeLines.contains(it.first) && it.second == desiredBonusType }
            if (hasDesiredBonus) {
                // The target bonus must be the only win: zero small wins, zero cherries, exactly 1 bonus line
                if (outcome.smallWinLines.isNotEmpty() || outcome.cherryWin || outcome.bonusLines.size != 1) return false
                return true
            } else {
                // Target Missed! We must guarantee there is NO win of any kind.
                if (outcome.totalWinCount != 0) return false
                return true
            }
        }

        // Non-Alignment Mode
        if (flag.isCherry()) {
            // With a cherry flag the cherry is allowed but not required: a lone cherry win and a
            // grid with no wins both pass.
            if (outcome.cherryWin) {
                if (outcome.totalWinCount != 1 || outcome.smallWinLines.isNotEmpty() || outcome.bonusLines.isNotEmpty()) return false
            } else {
                if (outcome.totalWinCount != 0) return false
            }
            return true
        } else if (flag == InternalFlag.GRAPE) {
            if (outcome.totalWinCount != 1 || outcome.smallWinLines.size != 1 || outcome.smallWinLines[0].second != ReelSymbol.GRAPE) return false
            if (outcome.cherryWin || outcome.bonusLines.isNotEmpty()) return false
            return true
        } else if (flag == InternalFlag.REPLAY) {
            if (outcome.totalWinCount != 1 || outcome.smallWinLines.size != 1 || outcome.smallWinLines[0].second != ReelSymbol.REPLAY) return false
            if (outcome.cherryWin || outcome.bonusLines.isNotEmpty()) return false
            return true
        } else if (flag == InternalFlag.BELL) {
            if (outcome.totalWinCount != 1 || outcome.smallWinLines.size != 1 || outcome.smallWinLines[0].second != ReelSymbol.BELL) return false
            if (outcome.cherryWin || outcome.bonusLines.isNotEmpty()) return false
            return true
        } else if (flag == InternalFlag.CHIP) {
            if (outcome.totalWinCount != 1 || outcome.smallWinLines.size != 1 || outcome.smallWinLines[0].second != ReelSymbol.CHIP) return false
            if (outcome.cherryWin || outcome.bonusLines.isNotEmpty()) return false
            return true
        } else {
            // Any other flag: NO wins whatsoever are allowed
            if (outcome.totalWinCount != 0) return false
            if (outcome.cherryWin || outcome.bonusLines.isNotEmpty()) return false
            return true
        }
    }

    /**
     * Returns the stop for reelIndex after a press at pressedFrame. Whether every reel is stopped
     * after this one depends only on isReelSpinning, so all candidates in one call come from the
     * same branch below. They compete only through their bonuses and the 10-point-per-frame slide
     * penalty, which makes the shorter slide win when bonuses are equal.
     */
    fun calculateSlip(
        reelIndex: Int,
        pressedFrame: Int,
        flag: InternalFlag,
        carriedBonus: BonusType,
        betAmount: Int,
        stoppedIndices: IntArray,
        isReelSpinning: BooleanArray,
        isBonusActive: Boolean = false
    ): SlipResult {
        val strip = ReelStrips.getStrip(reelIndex)
        val activeLines = Payline.activeLines(betAmount)
        // The other reels still spinning; its size picks between the exhaustive one-reel search
        // and the target-symbol heuristic.
        val spinningOthers = (0..2).filter { it != reelIndex && isReelSpinning[it] }

        val candidates = mutableListOf<Triple<Int, Int, Long>>()

        // Five slides are tried, and the modulo wraps the strip, so a press at frame 19 with slip
        // 3 gives cand 1.
        for (slip in 0 until 5) {
            // We evaluate all slip frames 0 to 4.
            val cand = (pressedFrame + slip) % ReelStrips.REEL_SIZE

            // 1. Left reel cherry constraint.
            if (!isLeftReelCherryAllowed(reelIndex, flag, activeLines, strip, cand)) continue

            // Copies leave the caller's arrays untouched while this reel is treated as stopped at
            // cand.
            val simCenter = stoppedIndices.copyOf()
            simCenter[reelIndex] = cand
            val simSpinning = isReelSpinning.copyOf()
            simSpinning[reelIndex] = false

            if (simSpinning.none { it }) {
                // ALL REELS NOW STOPPED
                val outcome = evaluateFullGrid(simCenter, activeLines)
                if (isOutcomeValid(outcome, flag, carriedBonus, activeLines, isBonusActive)) {
                    // Base 10,000,000 minus 10 per frame. Each +50,000,000 below marks that the
                    // win the mode, flag or carried bonus calls for actually formed, which
                    // outweighs any slide difference.
                    var rankScore = 10_000_000L - (slip * 10L)

                    // Huge premium for landing exactly on target when alignments are present
                    if (carriedBonus != BonusType.NONE && outcome.bonusLines.isNotEmpty()) rankScore += 50_000_000L
                    if (isBonusActive && outcome.smallWinLines.any { it.second == ReelSymbol.GRAPE }) rankScore += 50_000_000L
                    if (flag == InternalFlag.GRAPE && outcome.smallWinLines.any { it.second == ReelSymbol.GRAPE }) rankScore += 50_000_000L
                    if (flag == InternalFlag.REPLAY && outcome.smallWinLines.any { it.second == ReelSymbol.REPLAY }) rankScore += 50_000_000L
                    if (flag == InternalFlag.BELL && outcome.smallWinLines.any { it.second == ReelSymbol.BELL }) rankScore += 50_000_000L
                    if (flag == InternalFlag.CHIP && outcome.smallWinLines.any { it.second == ReelSymbol.CHIP }) rankScore += 50_000_000L
                    if (flag.isCherry() && outcome.cherryWin) rankScore += 50_000_000L

                    // Prefer small wins on the center line
                    if (outcome.smallWinLines.isNotEmpty() && outcome.smallWinLines[0].first == Payline.CENTER) {
                        // Only the first listed small win is checked; 5000 still outweighs the
                        // largest slide penalty of 40.
                        rankScore += 5000L
                    }
                    candidates.add(Triple(slip, cand, rankScore))
                }
            } else {
                // STILL SPINNING
                if (spinningOthers.size == 1) {
                    // Only exactly 1 other reel left to stop -> check if there EXISTS a valid path!
                    val lastReel = spinningOthers[0]
                    val lastStrip = ReelStrips.getStrip(lastReel)
                    var hasValidPath = false
                    var pathFormsTarget = false

                    // Tries every stop of the remaining reel. When that reel is the left one,
                    // stops are skipped by the same cherry tests as isLeftReelCherryAllowed,
                    // except that its center-row checks are not applied.
                    for (idx in 0 until ReelStrips.REEL_SIZE) {
                        if (lastReel == 0) {
                            val cherryAt = (-1..1).any { lastStrip[(idx + it + ReelStrips.REEL_SIZE) % ReelStrips.REEL_SIZE] == ReelSymbol.CHERRY }
                            if (flag.isCherry()) {
                                if (!activeLines.any { lastStrip[(idx + it.leftRow + ReelStrips.REEL_SIZE) % ReelStrips.REEL_SIZE] == ReelSymbol.CHERRY }) continue
                            } else {
                                if (cherryAt) continue
                            }
                        }
                        
                        val resultGrid = simCenter.copyOf()
                        resultGrid[lastReel] = idx
                        val outcome = evaluateFullGrid(resultGrid, activeLines)
                        if (isOutcomeValid(outcome, flag, carriedBonus, activeLines, isBonusActive)) {
                            hasValidPath = true
                            // The search ends at the first valid finish with exactly one win; a
                            // valid no-win finish only sets hasValidPath, and the search goes on
                            // looking for a winning one.
                            if (outcome.totalWinCount == 1) {
                                pathFormsTarget = true
                                break
                            }
                        }
                    }

                    if (hasValidPath) {
                        // Base 1,000,000. A reachable winning finish adds 20,000,000. A cherry
                        // flag adds 100,000 when this is the left reel, whose cand has already
                        // passed the cherry placement check.
                        var rankScore = 1_000_000L - (slip * 10L)
                        if (pathFormsTarget) rankScore += 20_000_000L
                        if (flag.isCherry() && reelIndex == 0) rankScore += 100_000L
                        candidates.add(Triple(slip, cand, rankScore))
                    }
                } else {
                    // More than 1 reel still spinning. Guide it towards the target symbol.
                    val targetSym: ReelSymbol? = when {
                        // Bonus mode overrides the flag. A cherry target applies only to the left
                        // reel, and both bonus kinds aim for RED_7, so with a cherry flag on
                        // another reel and no carried bonus no target is used.
                        isBonusActive -> ReelSymbol.GRAPE
                        flag == InternalFlag.GRAPE -> ReelSymbol.GRAPE
                        flag == InternalFlag.REPLAY -> ReelSymbol.REPLAY
                        flag == InternalFlag.BELL -> ReelSymbol.BELL
                        flag == InternalFlag.CHIP -> ReelSymbol.CHIP
                        flag.isCherry() && reelIndex == 0 -> ReelSymbol.CHERRY
                        carriedBonus == BonusType.BIG_BONUS -> ReelSymbol.RED_7
                        carriedBonus == BonusType.REGULAR_BONUS -> ReelSymbol.RED_7
                        else -> null
                    }

                    // A slide with no target on any active line drops by 2,000,000, so it loses to
                    // every slide that shows the target, though it is still added as a candidate.
                    var rankScore = 500_000L - (slip * 10L)
                    if (targetSym != null) {
                        val lineContainsTarget = activeLines.any { line ->
                            strip[(cand + line.rowFor(reelIndex) + ReelStrips.REEL_SIZE) % ReelStrips.REEL_SIZE] == targetSym
                        }
                        if (!lineContainsTarget) {
                            rankScore -= 2_000_000L
                        } else {
                            rankScore += 500_000L
                            // For a cherry, the center-row bonus is inverted except with
                            // PREMIUM_CENTER_CHERRY: other cherry flags favour a cherry on an
                            // active line away from strip[cand], matching isLeftReelCherryAllowed.
                            if (targetSym == ReelSymbol.CHERRY) {
                                if (flag == InternalFlag.PREMIUM_CENTER_CHERRY) {
                                    if (strip[cand] == targetSym) rankScore += 100_000L
                                } else {
                                    if (strip[cand] != targetSym) rankScore += 100_000L
                                }
                            } else {
                                if (strip[cand] == targetSym) rankScore += 100_000L
                            }
                        }
                    }
                    candidates.add(Triple(slip, cand, rankScore))
                }
            }
        }

        if (candidates.isNotEmpty()) {
            // maxByOrNull cannot return null here because the list is non-empty.
            val best = candidates.maxByOrNull { it.third }!!
            return SlipResult(best.second, best.first)
        }

        // FALLBACK: Just pick cleanest valid stop (or simply pressed frame without slip!)
        for (slip in 0 until 5) {
            // Reached only when no slide qualified. It takes the shortest slide that passes the
            // cherry rule and gives at most one win, and no bonus in bonus mode. Other reels are
            // evaluated at whatever stoppedIndices holds, even those still spinning.
            val cand = (pressedFrame + slip) % ReelStrips.REEL_SIZE
            if (!isLeftReelCherryAllowed(reelIndex, flag, activeLines, strip, cand)) continue
            
            val simCenter = stoppedIndices.copyOf()
            simCenter[reelIndex] = cand
            val outcome = evaluateFullGrid(simCenter, activeLines)
            if (isBonusActive && outcome.bonusLines.isNotEmpty()) continue
            if (outcome.totalWinCount > 1) continue
            return SlipResult(cand, slip)
        }

        // ULTIMATE FALLBACK: Zero slip, zero sliding. Just press the stop immediately where you are!
        return SlipResult(pressedFrame, 0)
    }

    /**
     * Only the left reel is restricted. With a cherry flag, some active line must show a cherry on
     * it; PREMIUM_CENTER_CHERRY further requires it at cand itself, while other cherry flags
     * reject a cherry at cand when more than one line is active. Without a cherry flag, none of
     * cand-1, cand and cand+1 may hold a cherry, even positions on no active line.
     */
    private fun isLeftReelCherryAllowed(
        reelIndex: Int,
        flag: InternalFlag,
        activeLines: List<Payline>,
        strip: List<ReelSymbol>,
        cand: Int
    ): Boolean {
        if (reelIndex != 0) return true
        val cherryAt = (-1..1).any { strip[(cand + it + ReelStrips.REEL_SIZE) % ReelStrips.REEL_SIZE] == ReelSymbol.CHERRY }

        if (flag.isCherry()) {
            val hasActiveCherry = activeLines.any { strip[(it.leftRow + cand + ReelStrips.REEL_SIZE) % ReelStrips.REEL_SIZE] == ReelSymbol.CHERRY }
            if (!hasActiveCherry) return false
            val isCenterRowCherry = strip[cand] == ReelSymbol.CHERRY
            if (flag == InternalFlag.PREMIUM_CENTER_CHERRY) {
                return isCenterRowCherry
            } else {
                if (activeLines.size > 1 && isCenterRowCherry) return false
                return true
            }
        } else {
            return !cherryAt
        }
    }
}
