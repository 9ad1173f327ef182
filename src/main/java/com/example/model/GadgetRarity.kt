/*
 * Gadget rarity tiers. The weights sum to 100, and the duplicate refund rises with each rarer
 * tier.
 */
package com.example.model

enum class GadgetRarity(
    val label: String,
    val colorHex: Long,
    val weight: Int,
    val duplicateRefundCoins: Int
) {
    N("N", 0xFF90A4AE, 50, 30),
    R("R", 0xFF29B6F6, 30, 60),
    SR("SR", 0xFFAB47BC, 14, 150),
    SSR("SSR", 0xFFFFB300, 5, 350),
    UR("UR", 0xFFFF1744, 1, 800)
}
