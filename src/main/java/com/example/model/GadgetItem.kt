/*
 * Collectible gadget data, with Japanese and English names and display text.
 */
package com.example.model

data class GadgetItem(
    val id: String,
    val nameJa: String,
    val nameEn: String,
    val rarity: GadgetRarity,
    val categoryJa: String,
    val description: String,
    val lore: String,
    val iconEmoji: String,
    val effectDescription: String
)
