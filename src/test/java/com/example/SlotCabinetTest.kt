package com.example

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import com.example.model.GameStorageRepository
import com.example.viewmodel.GameState
import com.example.viewmodel.SlotViewModel
import kotlinx.coroutines.flow.update
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SlotCabinetTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()
    private val viewModel get() = ViewModelProvider(app.activity)[SlotViewModel::class.java]
    private val state get() = viewModel.uiState.value

    @Before
    fun openCabinet() {
        app.advanceSeconds(0.5)
        app.tap("btn_go_slot")
    }

    @Test
    fun manualGameFromBetToThreeStops() {
        app.tap("lever_handle") // no bet yet
        assertEquals(GameState.BET_READY, state.gameState)
        assertEquals(0, state.totalGames)

        app.tap("btn_max_bet")
        assertEquals(997, state.credits)
        app.tap("lever_handle")
        app.advanceSeconds(1.0)
        assertEquals(GameState.SPINNING, state.gameState)
        for (stop in listOf("btn_stop_1", "btn_stop_2", "btn_stop_3")) {
            app.tap(stop)
            app.advanceSeconds(0.5)
        }
        app.advanceSeconds(3.0)
        assertFalse(viewModel.isReelSpinning.any { it })
        assertEquals(1, state.totalGames)
        assertNotEquals(1000, state.credits)
        assertTrue(state.gameState.toString(), state.gameState in listOf(GameState.LEVER_READY, GameState.BONUS_WIN_SHOW))
    }

    @Test
    fun autoplayPlaysGamesUntilStopped() {
        app.tap("btn_auto_play")
        app.advanceSeconds(15.0)
        assertTrue(state.totalGames >= 2)
        app.tap("btn_auto_play")
        assertFalse(state.isAutoPlay)
        val games = state.totalGames
        app.advanceSeconds(8.0)
        assertEquals(games, state.totalGames)
    }

    @Test
    fun muteToggleIsSaved() {
        app.tap("btn_toggle_mute")
        assertTrue(state.isMuted && viewModel.soundPlayer.isMuted)
        assertTrue(GameStorageRepository(app.activity).isMuted())
    }

    @Test
    fun reelsSpinningWhenTheCabinetIsLeftStopOnReturn() {
        app.tap("btn_max_bet")
        app.tap("lever_handle")
        app.advanceSeconds(0.5)
        app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
        app.advanceSeconds(0.5)
        app.tap("btn_go_slot")
        for (stop in listOf("btn_stop_1", "btn_stop_2", "btn_stop_3")) {
            app.tap(stop)
            app.advanceSeconds(0.5)
        }
        app.advanceSeconds(3.0)
        assertEquals(1, state.totalGames)
        assertTrue(state.gameState.toString(), state.gameState in listOf(GameState.LEVER_READY, GameState.BONUS_WIN_SHOW))
    }

    @Test
    fun endSessionShowsTheFiguresAndChangingMachineResetsThem() {
        viewModel.setVibrationEnabled(false)
        viewModel._uiState.update { it.copy(totalGames = 123, bbCount = 4, rbCount = 5) }
        app.tap("btn_end_session")
        val texts = app.screenTexts()
        assertTrue(texts.toString(), "この台の設定は… 設定${state.currentSettingLevel}" in texts && "123G" in texts && "4回" in texts)

        app.tap("btn_change_machine")
        assertFalse(state.showEndSessionDialog)
        val cabinet = app.screenTexts()
        assertTrue(cabinet.toString(), "[btn_end_session]" in cabinet)
        assertEquals(listOf("0", "0", "0"), listOf("TOTAL", "BB", "RB").map { cabinet[cabinet.indexOf(it) + 1] })
        assertFalse(state.isVibrationEnabled)
    }
}
