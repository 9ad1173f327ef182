/*
 * Lists the reel symbols with a display label, a three-of-a-kind payout and a bonus marker, which
 * only RED_7 and BAR set.
 */
package com.example.model

// ===== 図柄定義 =====
enum class ReelSymbol(
    val displayName: String,
    val payout3: Int,
    val isBonus: Boolean = false
) {
    RED_7("RED 7", 0, isBonus = true),
    BAR("BAR", 0, isBonus = true),
    CHERRY("CHERRY", 2),
    BELL("BELL", 8),
    GRAPE("GRAPE", 7),
    REPLAY("REPLAY", 0),
    CHIP("CHIP", 10);
}
