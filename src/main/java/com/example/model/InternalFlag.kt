/*
 * Lists the possible results of a game's internal draw. The two predicates group them, and every
 * combined-cherry entry and PREMIUM_CENTER_CHERRY counts as both a cherry and a bonus hit.
 */
package com.example.model

// ===== 内部抽選結果 =====
enum class InternalFlag {
    NONE,
    REPLAY,
    GRAPE,
    CHERRY,               // 通常チェリー
    BELL,
    CHIP,
    BB_STANDALONE,        // 単独BB
    RB_STANDALONE,        // 単独RB
    BB_CHERRY,            // BB+チェリー
    RB_CHERRY,            // RB+チェリー
    PREMIUM_CENTER_CHERRY; // プレミアムセンターチェリー
    fun isCherry(): Boolean = this == CHERRY || this == BB_CHERRY || this == RB_CHERRY || this == PREMIUM_CENTER_CHERRY
    /**
     * Plain CHERRY is left out here, so a plain cherry result never counts as a bonus hit.
     */
    fun isBonusHit(): Boolean = this == BB_STANDALONE || this == RB_STANDALONE || this == BB_CHERRY || this == RB_CHERRY || this == PREMIUM_CENTER_CHERRY
}
