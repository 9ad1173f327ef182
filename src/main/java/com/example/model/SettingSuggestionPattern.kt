/*
 * Describes the setting-hint patterns, each with a Japanese title, a description naming the
 * settings it points to, and a display color.
 */
package com.example.model

enum class SettingSuggestionPattern(
    val title: String,
    val description: String,
    val colorHex: Long,
    val isRainbow: Boolean = false
) {
    DEFAULT("ホワイトブリーズ", "基本パターン", 0xFFE0E0E0, false),
    ODD_HINT("イエローフラッシュ", "奇数示唆 (設定1・3・5)", 0xFFFFD600, false),
    EVEN_HINT("グリーンストロボ", "偶数示唆 (設定2・4・6)", 0xFF00E676, false),
    HIGH_HINT_WEAK("パープルオーラ", "高設定示唆・弱 (設定4・5・6)", 0xFFD500F9, false),
    HIGH_HINT_STRONG("クリムゾンGスパーク", "高設定示唆・強 (設定5・6)", 0xFFFF1744, false),
    /**
     * This is the only entry with isRainbow set to true, and every colorHex here has FF in its top
     * byte.
     */
    SETTING_6_CONFIRMED("レインボープリズム", "最高設定【設定6】濃厚！", 0xFF00E5FF, isRainbow = true)
}
