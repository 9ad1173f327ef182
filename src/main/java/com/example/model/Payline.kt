/*
 * Defines the five pay lines as one row offset per reel and picks the active lines for a bet.
 * rowFor maps reel index 0, 1 and anything else to left, center and right.
 */
package com.example.model

// ===== ペイライン判定 =====
enum class Payline(
    val id: Int,
    val nameJa: String,
    val leftRow: Int,
    val centerRow: Int,
    val rightRow: Int
) {
    TOP(0, "上段", 1, 1, 1),
    CENTER(1, "中段", 0, 0, 0),
    BOTTOM(2, "下段", -1, -1, -1),
    /**
     * The offsets run 1, 0, -1 across the reels, so the line falls from upper left to lower right.
     */
    DIAGONAL_DOWN(3, "右下がり", 1, 0, -1),
    DIAGONAL_UP(4, "右上がり", -1, 0, 1);

    fun rowFor(reelIndex: Int) = when (reelIndex) {
        0 -> leftRow; 1 -> centerRow; else -> rightRow
    }

    companion object {
        /**
         * Any bet other than 1 or 2, including 0 or a negative bet, falls into else and activates
         * all five lines.
         */
        fun activeLines(bet: Int): List<Payline> = when (bet) {
            // ベット1：中段のみ有効
            1 -> listOf(CENTER)
            // ベット2：上段・中段・下段の3ライン有効
            2 -> listOf(TOP, CENTER, BOTTOM)
            // それ以外：上段・中段・下段・右下がり・右上がりの5ライン有効
            else -> listOf(TOP, CENTER, BOTTOM, DIAGONAL_DOWN, DIAGONAL_UP)
        }
    }
}
