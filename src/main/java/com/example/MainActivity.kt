/*
 * Starts the app by initializing the shared SlotViewModel with this activity, then showing
 * PachislotApp inside MyApplicationTheme.
 */
package com.example

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.BonusType
import com.example.ui.components.CabinetTopMarquee
import com.example.ui.components.ControlPanel
import com.example.ui.components.EndSessionDialog
import com.example.ui.components.LowerCabinetPanel
import com.example.ui.components.MachineGuideDialog
import com.example.ui.components.NotificationLamp
import com.example.ui.components.ReelWindow
import com.example.ui.components.SystemSettingsDialog
import com.example.ui.screens.GachaScreen
import com.example.ui.screens.GadgetCollectionScreen
import com.example.ui.screens.TitleScreen
import com.example.ui.theme.MyApplicationTheme
import com.example.viewmodel.AppScreen
import com.example.viewmodel.SlotUiState
import com.example.viewmodel.SlotViewModel

class MainActivity : ComponentActivity() {
    /**
     * The viewModels() delegate scopes the view model to this activity, so it survives
     * configuration changes such as rotation.
     */
    private val viewModel: SlotViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            viewModel.initialize(this)
        } catch (_: Exception) {
            // Initialization errors are ignored so the UI still starts
        }
        setContent {
            MyApplicationTheme {
                PachislotApp(viewModel = viewModel)
            }
        }
    }
}

/*
 * Renders the whole app UI from one SlotViewModel state flow. PachislotApp collects uiState and
 * shows one of four screens based on currentScreen. It lays the guide and settings dialogs over
 * the active screen using flags remembered in the composable. SlotMachineCabinetScreen builds the
 * slot cabinet from state fields and sends every button, toggle and reel event back to view-model
 * methods. Reel stops take a separate path: ReelWindow hands over a stop handler, which the
 * control panel's stop buttons call directly instead of going through uiState. CabinetSidePillar
 * draws the decorative side pillars, whose glow colour and pulse speed follow lamp and bonus
 * state.
 */

/**
 * Top-level composable. It recomposes on every new uiState emission, so each screen and dialog
 * below always receives the latest snapshot.
 */
@Composable
fun PachislotApp(viewModel: SlotViewModel) {
    // collectAsState keeps the flow subscription for as long as this composable stays in
    // composition. The `by` delegate means each uiState read below sees the current value.
    val uiState by viewModel.uiState.collectAsState()
    
    // ── Local UI State ──
    var showMachineGuide by remember { mutableStateOf(false) }
    // These two dialog flags live only in this composition, not in the view model, so they return
    // to false whenever PachislotApp leaves composition. The guide can be opened from both the
    // title screen and the cabinet; settings can be opened only from the title screen.
    var showSystemSettings by remember { mutableStateOf(false) }
    
    // ── Keep Screen On During Auto Mode ──
    val context = LocalContext.current
    // The as? cast yields null when the context is not a ComponentActivity. In that case every
    // window call below short-circuits through ?. and the keep-screen-on flag is never changed.
    val activity = context as? ComponentActivity
    // The effect is keyed on both fields, so any change to either one first runs the previous
    // onDispose and then runs the body again. Example: with auto play on and
    // keepScreenOnDuringAuto true, the flag is added; turning auto play off disposes (clear) and
    // reruns the body (clear again), leaving the screen free to sleep.
    DisposableEffect(uiState.isAutoPlay, uiState.keepScreenOnDuringAuto) {
        if (uiState.isAutoPlay && uiState.keepScreenOnDuringAuto) {
            activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        onDispose {
            // Clearing on dispose keeps the flag from outlasting this composable, for example if
            // it leaves composition while auto play is still running.
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
    
    // Route between the four top-level screens
    when (uiState.currentScreen) {
        // The title screen registers no BackHandler, so system back here falls through to the
        // activity's default handling.
        AppScreen.TITLE -> {
            TitleScreen(
                uiState = uiState,
                onNavigate = { viewModel.navigateTo(it) },
                onOpenManual = { showMachineGuide = true },
                onOpenSettings = { showSystemSettings = true },
                onClaimDailyBonus = { viewModel.claimDailyBonus() }
            )
        }
        AppScreen.GACHA -> {
            // Each non-title screen intercepts back and navigates to TITLE instead of leaving the
            // activity.
            BackHandler { viewModel.navigateTo(AppScreen.TITLE) }
            // onPullGacha forwards a boolean that picks a ten-pull over a single pull.
            // onDismissResults lets the screen dismiss the results it is showing.
            GachaScreen(
                uiState = uiState,
                onPullGacha = { isTenPull -> viewModel.pullGacha(isTenPull) },
                onDismissResults = { viewModel.dismissGachaResults() },
                onNavigate = { viewModel.navigateTo(it) }
            )
        }
        AppScreen.COLLECTION -> {
            BackHandler { viewModel.navigateTo(AppScreen.TITLE) }
            GadgetCollectionScreen(
                uiState = uiState,
                onNavigate = { viewModel.navigateTo(it) }
            )
        }
        AppScreen.SLOT -> {
            BackHandler { viewModel.navigateTo(AppScreen.TITLE) }
            // The cabinet receives the view model itself rather than only callbacks, because it
            // calls many of its methods and reads soundPlayer and isReelSpinning directly.
            SlotMachineCabinetScreen(
                viewModel = viewModel,
                uiState = uiState,
                onOpenGuide = { showMachineGuide = true }
            )
        }
    }
    
    // ── Modals Overlay ──
    if (showMachineGuide) {
        // The dialogs are emitted after the screen `when`, so they draw over whichever screen is
        // active.
        MachineGuideDialog(onDismiss = { showMachineGuide = false })
    }
    
    if (showSystemSettings) {
        // Each toggle writes straight through to the view model. The dialog reads its displayed
        // values from uiState, so it shows a change once the view model emits the updated state.
        SystemSettingsDialog(
            uiState = uiState,
            onToggleMute = { viewModel.setMuted(it) },
            onToggleKeepScreenOn = { viewModel.setKeepScreenOnDuringAuto(it) },
            onToggleVibration = { viewModel.setVibrationEnabled(it) },
            onPerformAllReset = { viewModel.performAllReset() },
            onDismiss = { showSystemSettings = false }
        )
    }
}

/**
 * Lays out the playable cabinet: an optional pillar on each side, and a scrollable column holding
 * the marquee, reels, lamp and status message, lower panel and control buttons. stopReelHandler,
 * held in local state, links ReelWindow to the stop buttons. The end-session dialog is drawn over
 * the cabinet whenever uiState asks for it.
 */
@Composable
fun SlotMachineCabinetScreen(
    viewModel: SlotViewModel,
    uiState: SlotUiState,
    onOpenGuide: () -> Unit
) {
    // Stop handler registered by the reel window, invoked by the stop buttons
    var stopReelHandler by remember { mutableStateOf<((Int) -> Unit)?>(null) }

    // Smooth glowing side LEDs animation mimicking physical cabinet side lamps
    val infiniteTransition = rememberInfiniteTransition(label = "CabinetGlow")
    // pulseAlpha runs 0.5 up to 0.9 and back, 1400 ms each way because of RepeatMode.Reverse. The
    // transition keeps running even while the lamp is off, although its value is used only when
    // isLampLit is true.
    val pulseAlpha by infiniteTransition.animateFloat(
        initialValue = 0.5f,
        targetValue = 0.9f,
        animationSpec = infiniteRepeatable(
            animation = tween(1400),
            repeatMode = RepeatMode.Reverse
        ),
        label = "SideLed"
    )

    // Sets the colour of the main column's 2 dp border: pulsing at pulseAlpha while the lamp is
    // lit, and a fixed dark colour otherwise.
    val sideLedColor = if (uiState.isLampLit) Color(0xFFFF1744).copy(alpha = pulseAlpha) else Color(0xFF202636)

    // The Scaffold's paddingValues are applied before the gradient background, so the gradient
    // fills only the padded content area.
    Scaffold(
        containerColor = Color(0xFF07090F)
    ) { paddingValues ->
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            Color(0xFF0F121C),
                            Color(0xFF05070B),
                            Color(0xFF0B0E16)
                        )
                    )
                ),
            contentAlignment = Alignment.TopCenter
        ) {
            
            // Core pachislot panel spacing and boundary constraints
            val isWide = maxWidth >= 390.dp
            // Pillars appear only when maxWidth is at least 390 dp, and they get wider from 480
            // dp. Example: at 420 dp, isWide is true and each pillar is 22 dp; at 500 dp each
            // pillar is 36 dp; at 360 dp no pillars are drawn and the column takes the space.
            val pillarWidth = if (maxWidth >= 480.dp) 36.dp else 22.dp

            // Center arrangement keeps the two pillars and the cabinet column grouped in the
            // middle of the row. The column's weight(fill = false) lets it be narrower than the
            // remaining space, up to its own 480 dp cap.
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .widthIn(max = 560.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                // Both pillars get the same isLit and isBonus inputs. isLeft changes only which
                // corners are rounded and whether the art is mirrored.
                if (isWide) {
                    // LEFT SIDE PILLAR
                    CabinetSidePillar(
                        isLit = uiState.isLampLit,
                        isBonus = uiState.activeBonus != BonusType.NONE,
                        isLeft = true,
                        modifier = Modifier
                            .width(pillarWidth)
                            .fillMaxHeight()
                    )
                }

                // MAIN CABINET BODY
                Column(
                    modifier = Modifier
                        .weight(1f, fill = false)
                        .widthIn(max = 480.dp)
                        .border(
                            width = 2.dp,
                            color = sideLedColor
                        )
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Top cabinet header marquee info
                    CabinetTopMarquee(
                        totalGames = uiState.totalGames,
                        currentGamesSinceBonus = uiState.currentGamesSinceBonus,
                        bbCount = uiState.bbCount,
                        rbCount = uiState.rbCount,
                        diffMedals = uiState.diffMedals,
                        slumpPoints = uiState.slumpHistory,
                        isSuggestionActive = uiState.suggestionLampActive,
                        suggestionPattern = uiState.activeSettingSuggestion,
                        isAutoPlay = uiState.isAutoPlay,
                        isMuted = uiState.isMuted,
                        onToggleAutoPlay = { viewModel.toggleAutoPlay() },
                        onToggleMute = { viewModel.toggleMute() },
                        onEndSessionClick = { viewModel.openEndSessionDialog(fromMachineChange = true) }
                    )

                    Spacer(modifier = Modifier.height(4.dp))

                    // CENTER DISPLAYS SECTION
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 6.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // Reel animation is driven by spinTriggerCounter and stopReelTrigger from
                        // state. clearStopTrigger is called once a stop trigger has been handled.
                        // Stop positions come from calculateSlipStop, given the reel index and its
                        // current position, and each reel reports its final frame through
                        // onReelFinishedStopping. The handler ReelWindow registers is saved in
                        // stopReelHandler for the control panel to use.
                        ReelWindow(
                            spinTrigger = uiState.spinTriggerCounter,
                            stopReelTrigger = uiState.stopReelTrigger,
                            onStopTriggered = { viewModel.clearStopTrigger() },
                            winningPaylines = uiState.winningPaylines,
                            currentBet = uiState.betAmount,
                            onCalculateStopPos = { reelIndex, currentPos ->
                                viewModel.calculateSlipStop(reelIndex, currentPos)
                            },
                            onReelFinished = { reelIndex, finalFrame ->
                                viewModel.onReelFinishedStopping(reelIndex, finalFrame)
                            },
                            onRegisterStopHandler = { handler ->
                                stopReelHandler = handler
                            },
                            isReelSpinning = viewModel.isReelSpinning,
                            stoppedCenterIndices = viewModel.stoppedCenterIndices
                        )
                    }

                    Spacer(modifier = Modifier.height(6.dp))

                    // LOWER MIDDLE INDICATORS SECTION (lamp + message)
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 8.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Both lamp inputs are forced off while any bonus is active, so the lamp
                        // stays dark during a bonus even if isLampLit is true. The lamp's tick
                        // sound reuses the bet sound.
                        NotificationLamp(
                            isLit = uiState.isLampLit && uiState.activeBonus == BonusType.NONE,
                            suggestionPattern = uiState.activeSettingSuggestion,
                            isSuggestionActive = uiState.suggestionLampActive && uiState.activeBonus == BonusType.NONE,
                            onLampClick = { viewModel.soundPlayer.playBet() }
                        )
                        
                        // Status message display
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .height(50.dp)
                                .padding(start = 10.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .background(Color(0xFF070A12))
                                .border(1.dp, Color(0xFF263238), RoundedCornerShape(8.dp))
                                .padding(horizontal = 12.dp, vertical = 6.dp),
                            contentAlignment = Alignment.CenterStart
                        ) {
                            // The message is chosen by priority: active bonus first (with
                            // remaining medals), then a lit lamp, then any non-blank notification,
                            // and finally the standby line with walletCoins. Example: if a bonus
                            // is active and the lamp is lit, the bonus text is shown.
                            val msg = when {
                                uiState.activeBonus != BonusType.NONE -> {
                                    "★ BONUS 消化中 (残り${uiState.bonusRemainingMedals}枚)"
                                }
                                uiState.isLampLit -> {
                                    "★ GADGET ランプ点灯中！ 7を狙え！"
                                }
                                uiState.notificationMessage.isNotBlank() -> {
                                    uiState.notificationMessage
                                }
                                else -> {
                                    "STANDBY ・ 所持コイン: ${uiState.walletCoins}枚"
                                }
                            }
                            
                            // Colour priority differs from message priority: a lit lamp is checked
                            // before an active bonus. So when both are true, the bonus message is
                            // drawn in the lamp colour rather than the bonus colour.
                            val textColor = when {
                                uiState.isLampLit -> Color(0xFFFF1744)
                                uiState.activeBonus != BonusType.NONE -> Color(0xFFFFD700)
                                else -> Color(0xFFECEFF1)
                            }

                            // Text is limited to two lines at 13 sp within the fixed 50 dp box.
                            // Longer messages, such as a long notificationMessage, are cut off
                            // with an ellipsis.
                            Text(
                                text = msg,
                                modifier = Modifier.fillMaxWidth(),
                                color = textColor,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold,
                                lineHeight = 17.sp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 2
                            )
                        }
                    }

                    Spacer(modifier = Modifier.height(4.dp))

                    // LOWER CABINET PANEL
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 6.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // The lower panel reacts only to whether any bonus type is active, not to
                        // which one.
                        LowerCabinetPanel(
                            isBonusActive = uiState.activeBonus != BonusType.NONE
                        )
                    }

                    // Below, the control panel reads isReelSpinning from the view model rather
                    // than a uiState field. Stop-button presses go to stopReelHandler; while
                    // ReelWindow has not yet registered a handler it is null, and the safe call
                    // turns each press into a no-op.
                    Spacer(modifier = Modifier.height(4.dp))

                    // ── MAIN CONTROL BUTTONS PANEL ──
                    ControlPanel(
                        credits = uiState.credits,
                        payoutAmount = uiState.payoutAmount,
                        betAmount = uiState.betAmount,
                        gameState = uiState.gameState,
                        activeBonus = uiState.activeBonus,
                        bonusRemainingMedals = uiState.bonusRemainingMedals,
                        isReelSpinning = viewModel.isReelSpinning,
                        onBet1Click = { viewModel.onBet1() },
                        onBet2Click = { viewModel.onBet2() },
                        onMaxBetClick = { viewModel.onMaxBet() },
                        onLeverClick = { viewModel.onLever() },
                        onStopReel = { reelIndex ->
                            stopReelHandler?.invoke(reelIndex)
                        }
                    )

                    TextButton(
                        onClick = onOpenGuide,
                        modifier = Modifier.fillMaxWidth().testTag("btn_open_guide")
                    ) {
                        Text(text = "📖 遊技ガイド", color = Color(0xFF00E5FF), fontWeight = FontWeight.Bold)
                    }
                }

                if (isWide) {
                    // RIGHT SIDE PILLAR
                    CabinetSidePillar(
                        isLit = uiState.isLampLit,
                        isBonus = uiState.activeBonus != BonusType.NONE,
                        isLeft = false,
                        modifier = Modifier
                            .width(pillarWidth)
                            .fillMaxHeight()
                    )
                }
            }
        }
    }

    // Overlays
    if (uiState.showEndSessionDialog) {
        // Shown whenever showEndSessionDialog is true. Dismissing calls openEndSessionDialog with
        // fromMachineChange = false, the same method the marquee calls with true to open the
        // dialog. Choosing to change machine calls moveToNewMachine.
        EndSessionDialog(
            settingLevel = uiState.currentSettingLevel,
            totalGames = uiState.totalGames,
            bbCount = uiState.bbCount,
            rbCount = uiState.rbCount,
            netMedals = uiState.diffMedals,
            grapeHits = uiState.grapeCount,
            onChangeMachine = { viewModel.moveToNewMachine() },
            onDismiss = { viewModel.openEndSessionDialog(fromMachineChange = false) }
        )
    }
}

/**
 * Draws one decorative side pillar: mirrored art under a vertical glow gradient, with a border
 * whose colour and pulse speed follow bonus and lamp state. The left and right instances differ
 * only in corner rounding and art orientation.
 */
@Composable
fun CabinetSidePillar(
    isLit: Boolean,
    isBonus: Boolean,
    isLeft: Boolean,
    modifier: Modifier = Modifier
) {
    // Bright glowing active neon lines/glows depending on bonus or lamp lit state
    val infiniteTransition = rememberInfiniteTransition(label = "PillarGlow")
    // glowAlpha moves linearly between 0.5 and 1.0, taking 400 ms per leg during a bonus and 1400
    // ms otherwise, so the pillars pulse about 3.5 times faster in a bonus.
    val glowAlpha by infiniteTransition.animateFloat(
        initialValue = 0.5f,
        targetValue = 1.0f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = if (isBonus) 400 else 1400, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "PillarPulse"
    )

    // Bonus state takes priority over a lit lamp when picking the glow colour. The neutral colour
    // is used only when both are false.
    val baseColor = when {
        isBonus -> Color(0xFFFF1744)
        isLit -> Color(0xFFFF5252)
        else -> Color(0xFF00E5FF) // Standard neon cabinet side markings
    }

    // Only the outer corners are rounded: the left pillar rounds its start side and the right
    // pillar its end side, so the inner edges sit square against the cabinet. Clip and border use
    // the same shape so the border follows the clipped outline. Border alpha is glowAlpha × 0.6,
    // so it ranges from 0.3 to 0.6.
    Box(
        modifier = modifier
            .clip(
                RoundedCornerShape(
                    topStart = if (isLeft) 10.dp else 0.dp,
                    topEnd = if (isLeft) 0.dp else 10.dp,
                    bottomEnd = if (isLeft) 0.dp else 10.dp,
                    bottomStart = if (isLeft) 10.dp else 0.dp
                )
            )
            .border(
                width = 1.5.dp,
                color = baseColor.copy(alpha = glowAlpha * 0.6f),
                shape = RoundedCornerShape(
                    topStart = if (isLeft) 10.dp else 0.dp,
                    topEnd = if (isLeft) 0.dp else 10.dp,
                    bottomEnd = if (isLeft) 0.dp else 10.dp,
                    bottomStart = if (isLeft) 10.dp else 0.dp
                )
            )
            .background(Color(0xFF05070B)), // Cabinet body background
        contentAlignment = Alignment.Center
    ) {
        // Both pillars draw the same drawable. scaleX -1 mirrors it around its centre for the
        // right pillar, and Crop fills the pillar at any width. The overlay gradient that follows
        // fades from glowAlpha × 0.3 at the top, through transparent, to glowAlpha × 0.45 at the
        // bottom, so the bottom edge glows stronger.
        Image(
            painter = painterResource(id = R.drawable.img_side_pillar_art),
            contentDescription = if (isLeft) "Left Cabinet Pillar" else "Right Cabinet Pillar",
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer(
                    scaleX = if (isLeft) 1f else -1f // Reverse the graphic for the right side console
                )
        )
        
        // Neon edge glow overlay
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            baseColor.copy(alpha = glowAlpha * 0.3f),
                            Color.Transparent,
                            baseColor.copy(alpha = glowAlpha * 0.45f)
                        )
                    )
                )
        )
    }
}
