/*
 * One gacha draw, with the coins refunded when the item is a duplicate.
 */
package com.example.model

data class GachaPullResult(
    val item: GadgetItem,
    val isNew: Boolean,
    val duplicateRefund: Int = 0
)
