/*
 * Holds the per-game odds for machine settings 1 to 6, each written as 1 over an average game
 * count. It also holds the payout rate and the chance that a cherry is promoted to BB or RB.
 * Callers look up a setting by level through get, and pickRandomSetting draws a level in the same
 * 1 to 6 range.
 */
package com.example.model

import kotlin.random.Random

// ===== 機種仕様 =====
data class MachineSetting(
    val level: Int,                  // 設定1〜6
    val bbProb: Double,              // BB当選確率
    val rbProb: Double,              // RB当選確率
    val grapeProb: Double,           // グレープ当選確率
    val cherryProb: Double,          // チェリー当選確率
    val replayProb: Double,          // リプレイ当選確率
    val bellProb: Double,            // ベル当選確率
    val chipProb: Double,            // チップ当選確率
    val cherryBonusRate: Double,     // チェリー→BB/RB昇格確率
    val payoutRatePercent: Double    // 出玉率(%)
) {
    /**
     * Sums the BB and RB odds only, without cherryBonusRate. For level 1 this is 1/273.1 + 1/439.8
     * ≈ 0.00366 + 0.00227 ≈ 0.00594, about 1 in 168.5.
     */
    val totalBonusProb: Double get() = bbProb + rbProb

    companion object {
        /**
         * Entries must stay ordered by level, because get reads position level - 1.
         */
        val SETTINGS = listOf(
            MachineSetting(1, 1.0/273.1, 1.0/439.8, 1.0/6.35, 1.0/35.0, 1.0/7.3, 1.0/1092.0, 1.0/1092.0, 0.200, 97.2),
            MachineSetting(2, 1.0/269.7, 1.0/399.6, 1.0/6.25, 1.0/35.0, 1.0/7.3, 1.0/1092.0, 1.0/1092.0, 0.225, 98.8),
            MachineSetting(3, 1.0/260.1, 1.0/331.0, 1.0/6.15, 1.0/35.0, 1.0/7.3, 1.0/1092.0, 1.0/1092.0, 0.250, 101.5),
            MachineSetting(4, 1.0/249.2, 1.0/280.0, 1.0/6.05, 1.0/35.0, 1.0/7.3, 1.0/1092.0, 1.0/1092.0, 0.280, 104.2),
            MachineSetting(5, 1.0/240.9, 1.0/255.0, 1.0/5.90, 1.0/35.0, 1.0/7.3, 1.0/1092.0, 1.0/1092.0, 0.310, 107.5),
            MachineSetting(6, 1.0/229.1, 1.0/229.1, 1.0/5.75, 1.0/35.0, 1.0/7.3, 1.0/1092.0, 1.0/1092.0, 0.350, 111.0)
        )

        /**
         * coerceIn keeps any input in range, so 0 or a negative level gives level 1 and 7 or more
         * gives level 6. For example, get(9) returns SETTINGS[5].
         */
        fun get(level: Int): MachineSetting = SETTINGS[level.coerceIn(1, 6) - 1]

        // 設定をランダムに決定（1〜6）
        fun pickRandomSetting(): Int = Random.nextInt(1, 7)
    }
}
