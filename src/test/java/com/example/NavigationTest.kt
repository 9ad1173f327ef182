/*
 * Runs the real app and moves between screens with taps and the system back button, checking the
 * view-model's current screen and the saved storage after each step. The state property fetches
 * the activity's SlotViewModel afresh on every read, so assertions see the latest uiState, and
 * storage opens a new repository over the activity to read what was persisted. Every test starts
 * half a virtual second after launch, on the title screen.
 */
package com.example

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import com.example.model.GameStorageRepository
import com.example.viewmodel.AppScreen
import com.example.viewmodel.SlotViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, not a stored value: uiState changes with each tap, so it is read again on every
     * use.
     */
    private val state get() = ViewModelProvider(app.activity)[SlotViewModel::class.java].uiState.value
    private val storage get() = GameStorageRepository(app.activity)

    @Before
    fun start() = app.advanceSeconds(0.5)

    private fun systemBack() {
        // Goes through the activity's back dispatcher on the UI thread, the same path as the
        // system back gesture; the 0.1 s advance lets the screen change settle.
        app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
        app.advanceSeconds(0.1)
    }

    @Test
    fun titleLeadsToEachScreenAndBack() {
        app.tap("btn_go_slot")
        assertEquals(AppScreen.SLOT, state.currentScreen)
        systemBack()
        assertEquals(AppScreen.TITLE, state.currentScreen)
        app.tap("btn_go_gacha")
        assertEquals(AppScreen.GACHA, state.currentScreen)
        // The gacha and collection screens link to each other and to the title by labelled
        // buttons, so these taps go by text rather than testTag.
        app.tap("📚 ガジェット図鑑")
        assertEquals(AppScreen.COLLECTION, state.currentScreen)
        app.tap("🏠 タイトル")
        assertEquals(AppScreen.TITLE, state.currentScreen)
        app.tap("btn_go_collection")
        systemBack()
        assertEquals(AppScreen.TITLE, state.currentScreen)
        assertTrue("PACHISLOT GADGET" in app.screenTexts())
    }

    @Test
    fun coinRefillAddsCoinsAndIsSaved() {
        app.tap("btn_daily_bonus")
        // The refill adds 300 to the default 1,000, shows it as 1,300 and saves it at once.
        assertTrue(app.screenTexts().any { it.contains("1,300") })
        assertEquals(1300, storage.loadInitialWalletCoins())
    }

    @Test
    fun collectionUnlocksAPulledGadget() {
        app.tap("btn_go_collection")
        // Before any pull every entry shows the locked text and both counters read zero, out of
        // ten gadgets.
        assertTrue(app.screenTexts().containsAll(listOf("？？？ (未入手)", "収集 0 / 10 ・ 累計ガチャ 0回")))
        app.tap("💊 ガチャへ")
        app.tap("カプセルを1回ドロー")
        app.advanceSeconds(1.5)
        // single() also checks that a one-time draw produced exactly one result.
        val gadget = state.latestGachaResults!!.single().item
        app.tap("閉じる")
        app.tap("📚 ガジェット図鑑")
        val texts = app.screenTexts()
        assertTrue(texts.toString(), "収集 1 / 10 ・ 累計ガチャ 1回" in texts && gadget.nameJa in texts)
    }

    @Test
    fun settingsSwitchesAreSavedAndAllResetRestoresThem() {
        // Claiming the bonus first lifts the wallet to 1,300, so the confirmed reset's return to
        // 1,000 can be seen, and the unconfirmed tap can be shown to leave it alone.
        app.tap("btn_daily_bonus")
        app.tap("btn_open_settings")
        // Each switch is flipped once from its default: mute on, keep-screen-on off, vibration
        // off.
        listOf("switch_mute", "switch_keep_screen_on", "switch_vibration").forEach { app.tap(it) }
        assertTrue(state.isMuted && !state.keepScreenOnDuringAuto && !state.isVibrationEnabled)
        assertTrue(storage.isMuted() && !storage.isKeepScreenOnDuringAuto() && !storage.isVibrationEnabled())

        app.tap("btn_all_reset")
        assertEquals(1300, state.walletCoins) // nothing is wiped before the confirmation
        app.tap("btn_confirm_reset")
        assertTrue(!state.isMuted && state.keepScreenOnDuringAuto && state.isVibrationEnabled)
        assertTrue(!storage.isMuted() && storage.isKeepScreenOnDuringAuto() && storage.isVibrationEnabled())
        assertEquals(1000, storage.loadInitialWalletCoins())
    }

    @Test
    @Config(qualifiers = "h900dp") // the cabinet's guide button, at its foot, in view without scrolling
    fun guideOpensFromTitleAndCabinetAndCloses() {
        app.tap("btn_open_manual")
        assertTrue("[btn_close_guide]" in app.screenTexts())
        app.tap("btn_close_guide")
        assertFalse("[btn_close_guide]" in app.screenTexts())
        app.tap("btn_go_slot")
        app.tap("btn_open_guide")
        assertTrue("[btn_close_guide]" in app.screenTexts())
        app.tap("btn_close_guide")
        assertFalse("[btn_close_guide]" in app.screenTexts())
    }
}
