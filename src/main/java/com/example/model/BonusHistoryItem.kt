/*
 * One bonus occurrence, with the game number it came on.
 */
package com.example.model

data class BonusHistoryItem(
    val id: Long,
    val gameNumber: Int,
    val bonusType: BonusType,
    val suggestionPattern: SettingSuggestionPattern,
    val triggerSource: String
)
