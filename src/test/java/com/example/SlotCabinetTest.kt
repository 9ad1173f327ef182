/*
 * Plays the cabinet screen of the running app through its lever, bet and stop buttons and through
 * the view-model, checking game state, credits and counters after each step. Every test first
 * opens the cabinet from the title. Some tests write straight into the view-model's _uiState to
 * set up figures or a slump history that would take many games to reach, then read them back from
 * the screen or from a screenshot.
 */
package com.example

import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import com.example.model.BonusType
import com.example.model.GameStorageRepository
import com.example.model.SlumpPoint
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
import org.robolectric.annotation.GraphicsMode
import java.io.File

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
        // A max bet of 3 comes out of the credits at once: 1000 - 3 = 997.
        assertEquals(997, state.credits)
        app.tap("lever_handle")
        // A virtual second lets the lever start all three reels before the stops are pressed.
        app.advanceSeconds(1.0)
        assertEquals(GameState.SPINNING, state.gameState)
        for (stop in listOf("btn_stop_1", "btn_stop_2", "btn_stop_3")) {
            app.tap(stop)
            app.advanceSeconds(0.5)
        }
        // Three more seconds let the stopped reels settle and the result be handled before the
        // checks.
        app.advanceSeconds(3.0)
        assertFalse(viewModel.isReelSpinning.any { it })
        assertEquals(1, state.totalGames)
        // The outcome isn't fixed, so the test checks only that credits changed from 1,000 and
        // that the game ended on a new lever or a bonus start.
        assertNotEquals(1000, state.credits)
        assertTrue(state.gameState.toString(), state.gameState in listOf(GameState.LEVER_READY, GameState.BONUS_WIN_SHOW))
    }

    @Test
    fun autoplayPlaysGamesUntilStopped() {
        app.tap("btn_auto_play")
        // Fifteen virtual seconds must be enough for at least two automatic games.
        app.advanceSeconds(15.0)
        assertTrue(state.totalGames >= 2)
        app.tap("btn_auto_play")
        assertFalse(state.isAutoPlay)
        val games = state.totalGames
        // With autoplay off, eight more seconds must add no game.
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
        // Backs out to the title while the reels are still spinning.
        app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
        app.advanceSeconds(0.5)
        app.tap("btn_go_slot")
        // Back on the cabinet the same reels can still be stopped, and the game completes as one
        // counted game.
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
        // Vibration is turned off first so the last check can show that changing machine keeps
        // this setting.
        viewModel.setVibrationEnabled(false)
        // Sets the counters directly; the dialog must then show them, such as 123 games as "123G"
        // and the 4 big bonuses as "4回".
        viewModel._uiState.update { it.copy(totalGames = 123, bbCount = 4, rbCount = 5) }
        app.tap("btn_end_session")
        val texts = app.screenTexts()
        assertTrue(texts.toString(), "この台の設定は… 設定${state.currentSettingLevel}" in texts && "123G" in texts && "4回" in texts)

        app.tap("btn_change_machine")
        assertFalse(state.showEndSessionDialog)
        val cabinet = app.screenTexts()
        assertTrue(cabinet.toString(), "[btn_end_session]" in cabinet)
        // In the cabinet texts each label is followed by its value, so the entry after each of
        // TOTAL, BB and RB must read 0 once the machine is changed.
        assertEquals(listOf("0", "0", "0"), listOf("TOTAL", "BB", "RB").map { cabinet[cabinet.indexOf(it) + 1] })
        assertFalse(state.isVibrationEnabled)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun slumpGraphKeepsAHighPeakInsideItsBox() {
        // A 1,000-coin peak at game 50, marked as a big bonus, with the history ending at game 60.
        viewModel._uiState.update { it.copy(slumpHistory = listOf(SlumpPoint(0, 0), SlumpPoint(50, 1000, BonusType.BIG_BONUS), SlumpPoint(60, -300))) }
        app.advanceSeconds(0.2)
        val file = File("target/slump-graph.png")
        app.screenshot(file)
        val bitmap = file.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        val marquee = app.onNodeWithContentDescription("Cabinet Top Crown").fetchSemanticsNode().boundsInWindow
        // The graph's canvas starts 14 dp in and 8 dp down from the marquee; the BB dot sits at game 50 of 60.
        val dotFound = with(app.density) {
            // The x axis spans the marquee width less 14 dp on each side, and game 50 of 60 lies
            // five sixths along; with density 1, a marquee at left 0 and 360 px wide gives 14 +
            // 332 * 50 / 60 ≈ 290 px.
            val dotX = (marquee.left + 14.dp.toPx() + (marquee.width - 28.dp.toPx()) * 50 / 60).toInt()
            // The highest value maps to the top of the graph box, so the dot is searched from 3 dp
            // above to 12 dp below that edge and 8 px either side of dotX.
            val top = (marquee.top + 8.dp.toPx()).toInt()
            (dotX - 8..dotX + 8).any { x ->
                (top - 3.dp.roundToPx()..top + 12.dp.roundToPx()).any { y ->
                    bitmap.getPixel(x, y).let { Color.red(it) > 200 && Color.green(it) < 80 }
                }
            }
        }
        // A strongly red, low-green pixel in that window means the BB dot was drawn at the top of
        // the box.
        assertTrue(dotFound)
    }
}
