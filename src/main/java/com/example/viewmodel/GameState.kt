/*
 * Names six slot machine phases, declared in order from bet setup to coin payout.
 */
package com.example.viewmodel

/**
 * 슬롯 기계 게임의 단계별 상태를 정의합니다.
 */
enum class GameState {
    BET_READY,      // 베팅 설정 대기 상태
    LEVER_READY,    // 레버를 당기기 전 대기 상태
    SPINNING,       // 릴이 회전 중
    REEL_STOPPING,  // 릴이 멈추는 중
    BONUS_WIN_SHOW, // 당첨/보너스 연출 구간
    PAYING_OUT      // 코인 지불 중
}
