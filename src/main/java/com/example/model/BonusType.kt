/*
 * Bonus outcomes, where NONE means no bonus was won.
 */
package com.example.model

enum class BonusType {
    NONE,
    BIG_BONUS,
    REGULAR_BONUS
}
