/*
 * Holds one snapshot of the slot game's UI state, together with the wallet and gacha state, as a
 * single immutable value. Derived getters turn the raw counters into a medal balance and bonus
 * probability labels, so those figures always follow the stored counts.
 */
package com.example.viewmodel

import com.example.model.BonusHistoryItem
import com.example.model.BonusType
import com.example.model.GachaPullResult
import com.example.model.SettingSuggestionPattern
import com.example.model.SlumpPoint
import kotlin.math.roundToInt

/**
 * A fresh state starts on the title screen with 1000 coins and 1000 credits, setting 6 and a slump
 * history holding the single point (0, 0).
 */
data class SlotUiState(
    val currentScreen: AppScreen = AppScreen.TITLE,
    val walletCoins: Int = 1000, // 総持ちコイン
    val unlockedGadgetIds: Set<String> = emptySet(), // 開放済みアイテムID
    val latestGachaResults: List<GachaPullResult>? = null, // 直前のガチャ結果
    val isGachaPulling: Boolean = false, // ガチャ抽選中
    val totalGachaPulls: Int = 0, // 累計回し回数
    val credits: Int = 1000,         // 現在の所持メダル
    val betAmount: Int = 0,          // 現在の掛け枚数 (0=ベット前, 1〜3)
    val payoutAmount: Int = 0,       // 現在の払い出し枚数
    val gameState: GameState = GameState.BET_READY,
    val isLampLit: Boolean = false,
    val lampFlashEffect: Boolean = false,
    val isGakoTriggered: Boolean = false, // 裏ガコ（裏ぶどう・裏チェリー等）が成立したか
    val currentSettingLevel: Int = 6,      // 現在の設定（1〜6）
    val isSettingRevealed: Boolean = false,// 設定が判明済みか
    val totalGames: Int = 0,               // 通算ゲーム数
    val currentGamesSinceBonus: Int = 0,   // 前回ボーナス終了からのゲーム数
    val bbCount: Int = 0,                  // BB回数
    val rbCount: Int = 0,                  // RB回数
    val grapeCount: Int = 0,               // ぶどう回数
    val cherryCount: Int = 0,              // 小役チェリー回数

    // ボーナス実行フェーズ
    val activeBonus: BonusType = BonusType.NONE,
    val bonusRemainingMedals: Int = 0,

    // 設定示唆演出
    val activeSettingSuggestion: SettingSuggestionPattern? = null,
    val suggestionLampActive: Boolean = false, // 設定示唆ランプの点灯

    // グラフ・履歴
    val slumpHistory: List<SlumpPoint> = listOf(SlumpPoint(0, 0)),
    val bonusHistory: List<BonusHistoryItem> = emptyList(),

    val totalMedalsIn: Int = 0,
    val totalMedalsOut: Int = 0,

    // オート・サウンド設定
    val isAutoPlay: Boolean = false,
    val isMuted: Boolean = false,
    val keepScreenOnDuringAuto: Boolean = true,
    val isVibrationEnabled: Boolean = true,  // バイブレーション

    val showEndSessionDialog: Boolean = false, // 終了確認ダイアログの表示フラグ
    val isEndSessionPending: Boolean = false,
    val showNotificationBanner: Boolean = false,
    val winningPaylines: List<Int> = emptyList(), // 揃ったライン
    val notificationMessage: String = "", // 演出・テロップ状態
    val spinTriggerCounter: Long = 0L, // 加算するとリール回転命令を発行するカウンター
    val stopReelTrigger: Int = -1 // 手動で止めるリール番号 (-1=なし)
) {
    // Net medal balance, which is positive when payouts exceed medals spent; for example, 300 in
    // and 450 out gives 150.
    val diffMedals: Int get() = totalMedalsOut - totalMedalsIn
    
    // ボーナス確率の計算表示 BB/RB/合算
    val totalBonusCount: Int get() = bbCount + rbCount
    
    // Divides total games by the combined bonus count and rounds to the nearest integer; for
    // example, 1000 games with 5 bonuses gives "1/200". A zero count shows "-" instead of dividing
    // by zero.
    val totalBonusProbText: String get() = if (totalBonusCount > 0) "1/${(totalGames.toDouble() / totalBonusCount.toDouble()).roundToInt()}" else "-"
    // Works the same way per bonus type; for example, 1000 games with 3 BBs gives 333.33, which
    // rounds to "1/333".
    val bbProbText: String get() = if (bbCount > 0) "1/${(totalGames.toDouble() / bbCount.toDouble()).roundToInt()}" else "-"
    val rbProbText: String get() = if (rbCount > 0) "1/${(totalGames.toDouble() / rbCount.toDouble()).roundToInt()}" else "-"
}
