/*
 * Drives SlotViewModel directly on the Robolectric main looper, without any UI, to check the
 * gacha, saved settings, wallet and credit handling, payouts and bonuses. Each view-model is
 * initialised with the application context, so a second one built in the same test reads what the
 * first saved, and GameStorageRepository is opened fresh for each check. Delayed work such as the
 * gacha draw or the steps after the reels stop runs only when idle advances the looper's clock.
 * play skips the reel animation by reporting each reel's resting frame straight to
 * onReelFinishedStopping.
 */
package com.example.viewmodel

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.model.BonusType
import com.example.model.GadgetCatalog
import com.example.model.GadgetRarity
import com.example.model.GameStorageRepository
import kotlinx.coroutines.flow.update
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SlotViewModelTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val storage get() = GameStorageRepository(context)

    private fun newViewModel() = SlotViewModel().also { it.initialize(context) }
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)
    private val SlotViewModel.state get() = uiState.value

    /** Pulls the lever and lets the reels come to rest on the given centre frames. */
    private fun SlotViewModel.play(vararg frames: Int) {
        onLever()
        frames.forEachIndexed { reel, frame -> onReelFinishedStopping(reel, frame) }
        // 2.5 s of looper time lets the payout and the move to the next state run.
        idle(2500)
    }

    @Test
    fun singleAndTenPullChargeSaveAndRefundRepeats() {
        val vm = newViewModel()
        vm.pullGacha(false)
        vm.pullGacha(false) // ignored while the first draw runs
        // The single pull is charged once: 1000 - 100 = 900.
        assertEquals(900, vm.state.walletCoins)
        assertTrue(vm.state.isGachaPulling)
        // 1.3 s covers the draw's delay, after which the results are set.
        idle(1300)
        val single = vm.state.latestGachaResults!!
        assertEquals(1, single.size)
        assertTrue(single[0].isNew)

        vm.pullGacha(true)
        idle(1300)
        val ten = vm.state.latestGachaResults!!
        assertEquals(10, ten.size)
        // A ten-pull must hold at least one SR or better.
        assertTrue(ten.any { it.item.rarity >= GadgetRarity.SR })
        val all = single + ten
        // A new gadget refunds nothing; a repeat refunds its rarity's duplicateRefundCoins.
        all.forEach { assertEquals(if (it.isNew) 0 else it.item.rarity.duplicateRefundCoins, it.duplicateRefund) }
        val ids = all.map { it.item.id }.toSet()
        assertTrue(all.size > ids.size) // eleven draws of ten gadgets repeat one at least
        assertEquals(ids.size, all.count { it.isNew })
        // The wallet holds only the refunds, so the single pull and the ten-pull together spent
        // the whole 1,000.
        assertEquals(all.sumOf { it.duplicateRefund }, vm.state.walletCoins)
        assertEquals(ids, vm.state.unlockedGadgetIds)
        assertEquals(11, vm.state.totalGachaPulls)
        // Wallet, gadgets and pull count are all persisted, not only held in state.
        assertEquals(vm.state.walletCoins, storage.loadInitialWalletCoins())
        assertEquals(ids, storage.loadUnlockedGadgetIds())
        assertEquals(11, storage.getTotalGachaPulls())
    }

    @Test
    fun pullWithTooFewCoinsDoesNothing() {
        storage.run { loadInitialWalletCoins(); saveWalletCoins(99) } // past the first launch's starter coins
        val vm = newViewModel()
        // With 99 coins, below the 100 a single pull costs, neither pull may start or charge.
        vm.pullGacha(false)
        vm.pullGacha(true)
        idle(1300)
        assertEquals(99, vm.state.walletCoins)
        assertFalse(vm.state.isGachaPulling)
        assertNull(vm.state.latestGachaResults)
        assertEquals(0, storage.getTotalGachaPulls())
    }

    @Test
    fun drawFollowsRarityWeightsAndForcedDrawIsSrOrBetter() {
        // A forced draw never falls below SR.
        assertTrue((1..300).all { GadgetCatalog.drawRandomGadget(true).rarity >= GadgetRarity.SR })
        // Counts 5,000 ordinary draws by rarity: every rarity must appear, N must outnumber R and
        // R must outnumber SR.
        val drawn = (1..5000).map { GadgetCatalog.drawRandomGadget(false).rarity }.groupingBy { it }.eachCount()
        assertEquals(GadgetRarity.values().toSet(), drawn.keys)
        assertTrue(drawn.getValue(GadgetRarity.N) > drawn.getValue(GadgetRarity.R) && drawn.getValue(GadgetRarity.R) > drawn.getValue(GadgetRarity.SR))
    }

    @Test
    fun settingsAndCoinsSurviveARestart() {
        val first = newViewModel()
        first.setMuted(true)
        first.setKeepScreenOnDuringAuto(false)
        first.setVibrationEnabled(false)
        first.claimDailyBonus()

        // A second view-model reads the same storage, as after a restart.
        val second = newViewModel()
        assertTrue(second.state.isMuted && second.soundPlayer.isMuted)
        assertFalse(second.state.keepScreenOnDuringAuto)
        assertFalse(second.state.isVibrationEnabled)
        // 1,000 plus the 300 bonus, with credits loaded equal to the wallet.
        assertEquals(1300, second.state.walletCoins)
        assertEquals(1300, second.state.credits)
    }

    @Test
    fun refillAndPullCarryIntoTheNextSlotGame() {
        val vm = newViewModel()
        vm.claimDailyBonus()
        vm.pullGacha(false)
        idle(1300)
        vm.onBet1()
        vm.play(1, 1, 2) // grapes across the centre line
        // The 300 refill and the 100 pull, less the medals bet and plus the medals paid in the one
        // game, must give the wallet.
        assertEquals(1000 + 300 - 100 - vm.state.totalMedalsIn + vm.state.totalMedalsOut, vm.state.walletCoins)
        assertEquals(vm.state.walletCoins, storage.loadInitialWalletCoins())
    }

    @Test
    fun allResetRestoresTheDefaults() {
        val vm = newViewModel()
        vm.setMuted(true)
        vm.setVibrationEnabled(false)
        vm.pullGacha(false)
        idle(1300)
        vm.navigateTo(AppScreen.GACHA)
        vm.performAllReset()
        // Checks both the live state and a new view-model reading storage, so the reset must be
        // saved as well as applied.
        for (state in listOf(vm.state, newViewModel().state)) {
            assertEquals(1000, state.walletCoins)
            assertTrue(state.unlockedGadgetIds.isEmpty())
            assertEquals(0, state.totalGachaPulls)
            assertFalse(state.isMuted)
            assertTrue(state.keepScreenOnDuringAuto && state.isVibrationEnabled)
            assertEquals(AppScreen.TITLE, state.currentScreen)
        }
    }

    @Test
    fun replayRearmsTheLeverWithoutCharge() {
        val vm = newViewModel()
        vm.onBet1()
        vm.play(0, 2, 1) // replay across the centre line
        assertEquals(GameState.LEVER_READY, vm.state.gameState)
        vm.onBet1() // the free bet can't be lowered for a refund
        vm.onBet2()
        assertEquals(3, vm.state.betAmount)
        // Only the first game's coin was charged: 1000 - 1 = 999, and storage matches.
        assertEquals(999, vm.state.credits)
        assertEquals(999, storage.loadInitialWalletCoins())
    }

    @Test
    fun cashOutAndTopUpCountCoinsOnlyOnce() {
        val vm = newViewModel()
        vm.cashOutCreditsToWallet() // the credits already are the wallet's coins
        // Cashing out doesn't count the coins twice: the wallet stays at 1,000.
        assertEquals(1000, vm.state.walletCoins)
        assertEquals(1000, storage.loadInitialWalletCoins())

        storage.saveWalletCoins(2)
        val small = newViewModel()
        small.insertMedals() // the two coins are in the machine already, so the rescue refill tops up
        assertEquals(GameState.LEVER_READY, small.state.gameState)
        assertEquals(48 - 3, small.state.credits)
        // After the top-up, credits, wallet and storage agree, so the refill is counted once.
        assertEquals(small.state.credits, small.state.walletCoins)
        assertEquals(small.state.credits, storage.loadInitialWalletCoins())
    }

    @Test
    fun grapePaysOutThenTheSameBetIsPlaced() {
        val vm = newViewModel()
        vm.onBet1()
        vm.play(1, 1, 2) // grapes across the centre line
        // A centre-line grape at 1 bet pays 7.
        assertEquals(7, vm.state.totalMedalsOut)
        // 1000 - 1 bet + 7 paid - 1 for the same bet placed again = 1005.
        assertEquals(1000 - 1 + 7 - 1, vm.state.credits)
        assertEquals(GameState.LEVER_READY, vm.state.gameState)
        assertEquals(1, vm.state.betAmount)
    }

    @Test
    fun bigBonusRunsItsGamesAndEnds() {
        val vm = newViewModel()
        vm.onBet1()
        vm.play(2, 0, 0) // red sevens across the centre line
        assertEquals(BonusType.BIG_BONUS, vm.state.activeBonus)
        assertEquals(1, vm.state.bbCount)
        // The big bonus starts with 252 medals left to pay out.
        assertEquals(252, vm.state.bonusRemainingMedals)
        assertEquals(GameState.BONUS_WIN_SHOW, vm.state.gameState)

        vm.onMaxBet()
        // During the bonus a max bet is placed as 2.
        assertEquals(2, vm.state.betAmount)
        vm.play(5, 5, 5)
        // One paying game takes its 14 medals off the remainder: 252 - 14 = 238.
        assertEquals(238, vm.state.bonusRemainingMedals)
        assertEquals(14, vm.state.totalMedalsOut)

        // Skips ahead so the next 14-medal game drains the remainder to zero.
        vm._uiState.update { it.copy(bonusRemainingMedals = 14) }
        vm.play(9, 9, 9)
        // The bonus ends once the remainder is used up; the two games paid 14 + 14 = 28.
        assertEquals(BonusType.NONE, vm.state.activeBonus)
        assertEquals(28, vm.state.totalMedalsOut)
    }

    @Test
    fun barsStartTheRegularBonus() {
        val vm = newViewModel()
        vm.onBet1()
        vm.play(3, 3, 3)
        assertEquals(BonusType.REGULAR_BONUS, vm.state.activeBonus)
        assertEquals(1, vm.state.rbCount)
        // The regular bonus starts with 96 medals left.
        assertEquals(96, vm.state.bonusRemainingMedals)
    }
}
