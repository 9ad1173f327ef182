/*
 * Lists the four screens the app can switch between, one value each.
 */
package com.example.viewmodel

/**
 * 슬롯 게임과 가챠 수집 화면 사이의 페이지 네비게이션 정보를 나타냅니다.
 */
enum class AppScreen {
    TITLE,    // 시작 타이틀 화면
    SLOT,     // 메인 슬롯 게임 조작 화면
    GACHA,    // 가챠 추첨 화면
    COLLECTION // 수집 도감 화면
}
