/*
 * Fixes the symbol order of the left, center and right reels, each a 21-entry list. getStrip maps
 * a reel index to its strip with the same index convention as Payline.rowFor. CHERRY and CHIP
 * appear only on LEFT_REEL, at indices 4 and 14 and at 10 and 20. BELL sits at index 6 on the
 * center reel and at 6 and 15 on the right reel.
 */
package com.example.model

// ===== リール配列（21コマ） =====
object ReelStrips {
    // 左リール
    val LEFT_REEL = listOf(
        ReelSymbol.REPLAY, ReelSymbol.GRAPE, ReelSymbol.RED_7, ReelSymbol.BAR, ReelSymbol.CHERRY,
        ReelSymbol.BAR, ReelSymbol.RED_7, ReelSymbol.GRAPE, ReelSymbol.REPLAY, ReelSymbol.BELL,
        ReelSymbol.CHIP, ReelSymbol.GRAPE, ReelSymbol.RED_7, ReelSymbol.BAR, ReelSymbol.CHERRY,
        ReelSymbol.BAR, ReelSymbol.RED_7, ReelSymbol.GRAPE, ReelSymbol.REPLAY, ReelSymbol.BELL,
        ReelSymbol.CHIP
    )

    // 中リール
    val CENTER_REEL = listOf(
        ReelSymbol.RED_7, ReelSymbol.GRAPE, ReelSymbol.REPLAY, ReelSymbol.BAR, ReelSymbol.GRAPE,
        ReelSymbol.REPLAY, ReelSymbol.BELL, ReelSymbol.GRAPE, ReelSymbol.REPLAY, ReelSymbol.RED_7,
        ReelSymbol.GRAPE, ReelSymbol.REPLAY, ReelSymbol.BAR, ReelSymbol.GRAPE, ReelSymbol.REPLAY,
        ReelSymbol.RED_7, ReelSymbol.GRAPE, ReelSymbol.REPLAY, ReelSymbol.BAR, ReelSymbol.GRAPE,
        ReelSymbol.REPLAY
    )

    // 右リール
    val RIGHT_REEL = listOf(
        ReelSymbol.RED_7, ReelSymbol.REPLAY, ReelSymbol.GRAPE, ReelSymbol.BAR, ReelSymbol.REPLAY,
        ReelSymbol.GRAPE, ReelSymbol.BELL, ReelSymbol.REPLAY, ReelSymbol.GRAPE, ReelSymbol.RED_7,
        ReelSymbol.REPLAY, ReelSymbol.GRAPE, ReelSymbol.BAR, ReelSymbol.REPLAY, ReelSymbol.GRAPE,
        ReelSymbol.BELL, ReelSymbol.REPLAY, ReelSymbol.GRAPE, ReelSymbol.BAR, ReelSymbol.REPLAY,
        ReelSymbol.GRAPE
    )

    /**
     * This value is set by hand and not derived from the lists, so every strip must keep exactly
     * this many entries. All three currently hold 21.
     */
    const val REEL_SIZE = 21

    /**
     * Any index other than 0 or 1, negatives included, returns RIGHT_REEL. For example,
     * getStrip(5) gives the right reel.
     */
    fun getStrip(reelIndex: Int): List<ReelSymbol> = when (reelIndex) {
        0 -> LEFT_REEL
        1 -> CENTER_REEL
        else -> RIGHT_REEL
    }
}
