/*
 * Waits 1.2 seconds, then draws count gadgets, records each one in storage to flag duplicates, and
 * totals the refund coins for repeats. It adds that total to newWallet, saves it, and writes it to
 * the UI state along with the refreshed unlock set and pull count. The same update clears the
 * pulling flag. Before that, a fanfare and vibration chosen by the best rarity drawn are played.
 * With no storage, every item counts as new.
 */
package com.example.viewmodel

import com.example.model.GachaPullResult
import com.example.model.GadgetCatalog
import com.example.model.GadgetRarity
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

suspend fun SlotViewModel.pullGachaResults(
    count: Int,
    isTenPull: Boolean,
    newWallet: Int,
    state: SlotUiState
) {
    delay(1200) // 1.2초 가챠 뽑기 연출

    val results = mutableListOf<GachaPullResult>()
    var duplicateRefundTotal = 0

    for (i in 0 until count) {
        // 10연 뽑기의 마지막 슬롯일 경우 SR 이상 보장을 위한 로직
        val forceSr = if (isTenPull && i == count - 1) {
            results.none { it.item.rarity == GadgetRarity.SR || it.item.rarity == GadgetRarity.SSR || it.item.rarity == GadgetRarity.UR }
        } else {
            false
        }

        val item = GadgetCatalog.drawRandomGadget(forceSr)

        // 중복 판정
        val isNew = storage?.recordGadgetAcquired(item.id) ?: true
        // A new item refunds 0; a repeat refunds its rarity's duplicateRefundCoins.
        val refund = if (!isNew) item.rarity.duplicateRefundCoins else 0
        duplicateRefundTotal += refund

        results.add(GachaPullResult(item, isNew, refund))
    }

    // 뽑기 횟수 및 지갑 코인 업데이트
    storage?.incrementGachaPulls(count)
    // Refunds go on top of newWallet; for example, 500 with refunds of 20 and 30 gives 550.
    val finalCoins = newWallet + duplicateRefundTotal
    storage?.saveWalletCoins(finalCoins)

    // 최신 상태 갱신
    val updatedUnlocked = storage?.loadUnlockedGadgetIds() ?: state.unlockedGadgetIds
    // Without storage, the total is the prior state count plus count.
    val updatedTotalPulls = storage?.getTotalGachaPulls() ?: (state.totalGachaPulls + count)

    // 하드웨어 피드백 연출 재생
    val hasUr = results.any { it.item.rarity == GadgetRarity.UR }
    val hasSsrOrSr = results.any { it.item.rarity == GadgetRarity.SSR || it.item.rarity == GadgetRarity.SR }

    // The highest tier present decides, so one UR outranks any SR or SSR in the same batch.
    if (hasUr) {
        soundPlayer.playBigBonusFanfare()
        vibrate(100, 255)
    } else if (hasSsrOrSr) {
        soundPlayer.playRegularBonusFanfare()
        vibrate(60, 200)
    } else {
        soundPlayer.playBet() // 일반 리워드
    }

    // 상태 반영
    _uiState.update {
        it.copy(
            walletCoins = finalCoins,
            credits = finalCoins,
            unlockedGadgetIds = updatedUnlocked,
            latestGachaResults = results,
            isGachaPulling = false,
            totalGachaPulls = updatedTotalPulls
        )
    }
}
