package com.example.model

// スランプグラフの1点
data class SlumpPoint(
    val game: Int,              // 何G目か
    val diffMedals: Int,        // 持ちメダル差枚（±）
    val bonusType: BonusType? = null // その時点で引いたボーナス（なければnull）
)
