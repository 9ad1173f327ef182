/*
 * Draws the bottom control deck of a slot machine screen in Jetpack Compose: three numeric
 * readouts, three bet buttons, a lever and three reel stop buttons. ControlPanel keeps no game
 * state of its own. It takes credits, bet, game state, bonus and per-reel spinning flags from its
 * caller and turns them into enabled, selected and lit looks, and it passes every tap straight
 * back through its callback parameters. Each private composable draws one control. The lever and
 * the stop buttons keep only a local pressed flag, which drives a spring dip animation, and they
 * fire their callbacks when the finger goes down rather than when it lifts.
 */
package com.example.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.R
import com.example.model.BonusType
import com.example.viewmodel.GameState

/**
 * Entry composable for the deck. Every value shown comes in as a parameter, so the deck redraws
 * only when the caller passes new values. isReelSpinning must hold at least three entries, because
 * the stop-button loop reads indexes 0, 1 and 2 and a shorter array throws an index-out-of-bounds
 * exception. Callbacks are forwarded unchanged, except that onStopReel receives the zero-based
 * reel index of the button that was pressed.
 */
@Composable
fun ControlPanel(
    credits: Int,
    payoutAmount: Int,
    betAmount: Int,
    gameState: GameState,
    activeBonus: BonusType,
    bonusRemainingMedals: Int,
    isReelSpinning: BooleanArray,
    onBet1Click: () -> Unit,
    onBet2Click: () -> Unit,
    onMaxBetClick: () -> Unit,
    onLeverClick: () -> Unit,
    onStopReel: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    // The clip, background and border share one shape with only the top corners rounded, so the
    // deck's bottom edge stays square. Clipping comes before the background so the dark fill does
    // not show past the rounded corners. The border gradient runs from a light grey at the top to
    // near black, which makes the upper edge look lit.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
            .background(Color(0xFF0D1018)) // Dark desk backdrop
            .border(
                width = 2.dp,
                brush = Brush.verticalGradient(
                    colors = listOf(
                        Color(0xFF4A5568), // Metallic bezel lip
                        Color(0xFF141720)
                    )
                ),
                shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)
            )
    ) {
        // Console plate backdrop image
        Image(
            painter = painterResource(id = R.drawable.img_deck_console_plate),
            contentDescription = "Control Deck Console",
            modifier = Modifier.matchParentSize(),
            contentScale = ContentScale.Crop,
            alpha = 0.32f
        )

        // The Column sets the Box's size. The backdrop Image above uses matchParentSize, so it
        // stretches to whatever size the Column gives and never makes the deck taller or wider. It
        // is drawn first, so the Column's controls sit on top of the faint 32 percent alpha plate.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // 1. Segmented CREDIT / PAY / BET digital displays
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The readouts sit in a Row with fixed 10dp gaps and no weights, so each box is
                // only as wide as its label or number. A six-digit credit count makes the CREDIT
                // box wider and pushes PAY and BET to the right.
                DigitalSegmentBox(
                    label = "CREDIT",
                    value = credits.toString(),
                    color = Color(0xFF00E676)
                )
                // The PAY readout shows payoutAmount exactly as given, including zero. It uses
                // yellow, the same colour as the 2B bet button and the second stop button.
                DigitalSegmentBox(
                    label = "PAY",
                    value = payoutAmount.toString(),
                    color = Color(0xFFFFD600)
                )
                // The BET readout uses red, which matches the MAX BET button and the third stop
                // button. Cyan, yellow and red follow the same order across the readouts, the bet
                // buttons and the reels.
                DigitalSegmentBox(
                    label = "BET",
                    value = betAmount.toString(),
                    color = Color(0xFFFF1744)
                )
            }

            // A small 6dp gap between the readouts and the bet buttons. The lever row below gets a
            // larger 10dp gap.
            Spacer(modifier = Modifier.height(6.dp))

            // Bet buttons take taps only in these three GameState values. In any other state, for
            // example while reels are spinning, the buttons stay visible but are drawn dim and
            // their clickable modifier is turned off.
            val isBetEnabledStates = gameState == GameState.BET_READY || 
                                     gameState == GameState.LEVER_READY || 
                                     gameState == GameState.BONUS_WIN_SHOW

            // 2. Betting Button Row
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // BET 1B, 2B, MAX BUTTONS (Soft Rectangular Style)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A button counts as selected by exact equality. With betAmount 1 only 1B
                    // lights up, and with betAmount 0 no bet button is selected.
                    ClassicBetButton(
                        label = "1B",
                        isSelected = betAmount == 1,
                        isEnabled = isBetEnabledStates,
                        color = Color(0xFF00E5FF), // Cyan Neon
                        testTag = "btn_bet_1",
                        onClick = onBet1Click
                    )
                    // 2B lights up whenever betAmount is exactly 2. Combined with the MAX BET rule
                    // below, a bet of 2 during a bonus lights both 2B and MAX BET.
                    ClassicBetButton(
                        label = "2B",
                        isSelected = betAmount == 2,
                        isEnabled = isBetEnabledStates,
                        color = Color(0xFFFFD600), // Yellow Neon
                        testTag = "btn_bet_2",
                        onClick = onBet2Click
                    )
                    // MAX BET counts as selected for any bet of 3 or more, or for a bet of exactly
                    // 2 while a bonus is active. Worked cases: bet 3 with no bonus gives true; bet
                    // 2 with BonusType.NONE gives false; bet 2 with any other bonus gives true;
                    // bet 1 gives false whatever the bonus.
                    val isMaxSelected = betAmount >= 3 || (activeBonus != BonusType.NONE && betAmount == 2)
                    // isMaxBet only widens the horizontal padding and enlarges the label font. It
                    // does not change the selection or enable logic, which comes entirely from the
                    // values passed in.
                    ClassicBetButton(
                        label = "MAX BET",
                        isSelected = isMaxSelected,
                        isEnabled = isBetEnabledStates,
                        color = Color(0xFFFF1744), // Red Neon
                        testTag = "btn_max_bet",
                        onClick = onMaxBetClick,
                        isMaxBet = true
                    )
                }
            }

            // This gap separates the bet buttons from the lever and stop row. The row uses
            // SpaceBetween, so the lever stays at the left edge and the three stop buttons stay at
            // the right edge on any screen width.
            Spacer(modifier = Modifier.height(10.dp))

            // 3. Lever and stop buttons
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp, vertical = 2.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Left Side: Authentic Pachislot Lever
                AuthenticPachislotLever(
                    isReady = gameState == GameState.LEVER_READY,
                    onLeverClick = onLeverClick
                )

                // Right Side: one stop button per reel
                Row(
                    modifier = Modifier.padding(end = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The reel count is fixed at three by this range, so isReelSpinning entries
                    // beyond index 2 are never read. Each button's canStop comes from its own
                    // entry, so reels can be stoppable or not one at a time.
                    for (index in 0 until 3) {
                        // Each lambda captures the index of its own loop pass, because the Kotlin
                        // for-loop variable is a fresh val on every pass. Pressing the second
                        // button therefore calls onStopReel(1), even though its face shows 2.
                        AuthenticPachislotStopButton(
                            reelIndex = index,
                            canStop = isReelSpinning[index],
                            onClick = { onStopReel(index) }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one bet button. The look follows this order: selected wins over enabled, and enabled wins
 * over disabled. A selected button keeps its coloured look even when isEnabled is false, so the
 * current bet stays visible while betting is locked.
 */
@Composable
private fun ClassicBetButton(
    label: String,
    isSelected: Boolean,
    isEnabled: Boolean,
    color: Color,
    testTag: String,
    isMaxBet: Boolean = false,
    onClick: () -> Unit
) {
    // The three branches are checked in order, so isSelected is tested before isEnabled.
    val backgroundBrush = if (isSelected) {
        // The selected fill fades from 50 percent to 85 percent of the button colour and ends in a
        // dark navy stop at the bottom. This gives a lit-from-above look, and the colour's own
        // alpha is replaced by these values.
        Brush.verticalGradient(
            colors = listOf(
                color.copy(alpha = 0.5f),
                color.copy(alpha = 0.85f),
                Color(0xFF0F172A)
            )
        )
    } else if (isEnabled) {
        // Enabled but unselected buttons get a flat dark slate gradient. It is slightly lighter
        // than the disabled one below, which is the only visual hint that a tap will work.
        Brush.verticalGradient(
            colors = listOf(
                Color(0xFF263238),
                Color(0xFF1A2128)
            )
        )
    } else {
        // Disabled and unselected buttons get the darkest fill. No tap is handled in this case
        // because clickable receives enabled = false.
        Brush.verticalGradient(
            colors = listOf(
                Color(0xFF161C22),
                Color(0xFF0E1216)
            )
        )
    }

    // Modifier order matters here. The shadow is drawn before the clip so the glow is not cut off.
    // The clickable modifier sits outside the padding, so the whole padded area takes taps. The
    // test tag is last and marks the whole button. A selected button gets a 6dp coloured shadow
    // and a 2dp coloured border; otherwise it gets 1dp of each in grey.
    Box(
        modifier = Modifier
            .shadow(
                elevation = if (isSelected) 6.dp else 1.dp,
                shape = RoundedCornerShape(6.dp),
                ambientColor = color,
                spotColor = color
            )
            .clip(RoundedCornerShape(6.dp))
            .background(backgroundBrush)
            .border(
                width = if (isSelected) 2.dp else 1.dp,
                color = if (isSelected) color else Color(0xFF37474F),
                shape = RoundedCornerShape(6.dp)
            )
            .clickable(enabled = isEnabled) { onClick() }
            .padding(horizontal = if (isMaxBet) 18.dp else 13.dp, vertical = 8.dp)
            .testTag(testTag),
        contentAlignment = Alignment.Center
    ) {
        // Selected labels turn white so they stay readable on the coloured fill. Unselected labels
        // stay light grey. The MAX BET label is one sp larger to match its wider padding.
        Text(
            text = label,
            color = if (isSelected) Color.White else Color(0xFFB0BEC5),
            fontSize = if (isMaxBet) 13.sp else 12.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 0.5.sp
        )
    }
}

/**
 * Draws the spin lever as a base plate, a stick and a round knob, all stacked in one Box.
 * isPressed is local state, so the dip animation belongs to this composable alone. Readiness comes
 * only from the isReady parameter, which ControlPanel sets true only in GameState.LEVER_READY.
 */
@Composable
private fun AuthenticPachislotLever(
    isReady: Boolean,
    onLeverClick: () -> Unit
) {
    // Squeeze and dip physics state
    var isPressed by remember { mutableStateOf(false) }
    // The dip target is 22 when pressed and 0 when released. The value is later used as dp: the
    // knob moves from 0dp to 22dp, and the stick moves from 8dp to 30dp. The medium-bouncy spring
    // can overshoot 22 and 0 briefly before it settles, which gives the bounce on release.
    val dipAnimOffsetY by animateFloatAsState(
        targetValue = if (isPressed) 22f else 0f, // Distance dropped downward when squeezed
        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessMediumLow),
        label = "LeverOffset"
    )

    // Pulsing knob glow when ready to spin
    val infiniteTransition = rememberInfiniteTransition(label = "LeverPulse")
    // The glow alpha runs from 0.45 to 1.0 over 650ms and then back, without end. The transition
    // keeps running even when the lever is not ready; its value is read only inside the isReady
    // branch, so there it has no visible effect.
    val pulseGlowAlpha by infiniteTransition.animateFloat(
        initialValue = 0.45f,
        targetValue = 1.0f,
        animationSpec = infiniteRepeatable(
            animation = tween(650),
            repeatMode = RepeatMode.Reverse
        ),
        label = "LeverPulseAlpha"
    )

    // Pachislot look: a round knob on a stick, above a chrome base plate
    Column(
        modifier = Modifier
            .padding(start = 2.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The Main Lever Structure
        Box(
            modifier = Modifier
                .width(58.dp)
                .height(78.dp)
                .pointerInput(isReady) {
                    // pointerInput is keyed on isReady, so its block restarts whenever readiness
                    // changes. When isReady is false the block installs no detector, so taps on
                    // the lever do nothing. If readiness changes while a finger is down, the
                    // running press is cancelled.
                    if (isReady) {
                        // onPress fires the spin callback as soon as the finger touches, before
                        // any release or tap-length check. A long hold therefore still spins only
                        // once, and the hold only keeps the lever dipped.
                        detectTapGestures(
                            onPress = {
                                isPressed = true
                                onLeverClick() // trigger spin instantly
                                try {
                                    // The coroutine suspends here while the finger is down.
                                    // awaitRelease also returns or throws when the gesture is
                                    // cancelled, for example when isReady flips and pointerInput
                                    // restarts.
                                    awaitRelease()
                                } finally {
                                    // This sits in finally so the knob springs back even when the
                                    // press is cancelled instead of released. Without it, a spin
                                    // that sets isReady to false mid-press could leave the lever
                                    // stuck in the dipped position.
                                    isPressed = false // Spring bounce back when released
                                }
                            }
                        )
                    }
                }
                .testTag("lever_handle"),
            contentAlignment = Alignment.TopCenter
        ) {
            // Lever Pivot Base Plate
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .width(50.dp)
                    .height(28.dp)
                    .clip(RoundedCornerShape(topStart = 6.dp, topEnd = 6.dp, bottomEnd = 14.dp, bottomStart = 14.dp))
                    .background(
                        Brush.verticalGradient(
                            colors = listOf(
                                Color(0xFF64748B), // Beveled chrome bezel
                                Color(0xFFF1F5F9),
                                Color(0xFF94A3B8),
                                Color(0xFF1E293B)
                            )
                        )
                    )
                    .border(
                        width = 1.5.dp,
                        brush = Brush.verticalGradient(
                            colors = listOf(
                                Color(0xFFCBD5E1),
                                Color(0xFF0F172A)
                            )
                        ),
                        shape = RoundedCornerShape(topStart = 6.dp, topEnd = 6.dp, bottomEnd = 14.dp, bottomStart = 14.dp)
                    ),
                contentAlignment = Alignment.TopStart
            ) {
                // Screws/bolt at corners for realism
                Box(modifier = Modifier.align(Alignment.TopStart).padding(horizontal = 4.dp, vertical = 3.dp).size(4.dp).clip(CircleShape).background(Color(0xFF334155)).border(0.5.dp, Color(0xFF94A3B8), CircleShape)) {}
                // The top screws use a 4dp horizontal inset and the bottom ones use 6dp. This
                // keeps the bottom screws inside the 14dp rounded bottom corners of the plate,
                // while the top corners are only 6dp.
                Box(modifier = Modifier.align(Alignment.TopEnd).padding(horizontal = 4.dp, vertical = 3.dp).size(4.dp).clip(CircleShape).background(Color(0xFF334155)).border(0.5.dp, Color(0xFF94A3B8), CircleShape)) {}
                // The bottom screws keep the same 3dp vertical inset as the top pair, so all four
                // screws sit the same distance from the plate's top and bottom edges.
                Box(modifier = Modifier.align(Alignment.BottomStart).padding(horizontal = 6.dp, vertical = 3.dp).size(4.dp).clip(CircleShape).background(Color(0xFF334155)).border(0.5.dp, Color(0xFF94A3B8), CircleShape)) {}
                // The four screws differ only in alignment and horizontal inset. Each is a 4dp
                // dark circle with a thin light rim, drawn on top of the plate's gradient.
                Box(modifier = Modifier.align(Alignment.BottomEnd).padding(horizontal = 6.dp, vertical = 3.dp).size(4.dp).clip(CircleShape).background(Color(0xFF334155)).border(0.5.dp, Color(0xFF94A3B8), CircleShape)) {}
                
                // Central Slot insert where the stick enters
                Box(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .offset(y = 3.dp)
                        .width(22.dp)
                        .height(10.dp)
                        .clip(RoundedCornerShape(5.dp))
                        .background(Color(0xFF070A0F))
                        .border(0.5.dp, Color(0xFF334155), RoundedCornerShape(5.dp))
                ) {}
            }

            // Vertical active Pivot Stick extending down
            Box(
                modifier = Modifier
                    .offset(y = (dipAnimOffsetY + 8f).dp)
                    .width(12.dp)
                    .height(50.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(
                        Brush.horizontalGradient(
                            colors = listOf(
                                Color(0xFF1E293B), // shadow side
                                Color(0xFF64748B),
                                Color(0xFFE2E8F0), // Chrome reflection highlight
                                Color(0xFFFFFFFF),
                                Color(0xFFCBD5E1),
                                Color(0xFF475569),
                                Color(0xFF0F172A) // shadow side
                            )
                        )
                    )
                    .border(0.5.dp, Color(0xFFE2E8F0), RoundedCornerShape(6.dp))
            ) {}

            // Bulbous Red/Pulse Pachislot Knob with metallic interior patterns
            Box(
                modifier = Modifier
                    .offset(y = dipAnimOffsetY.dp)
                    .size(46.dp)
                    .shadow(
                        elevation = if (isReady) 16.dp else 3.dp,
                        shape = CircleShape,
                        ambientColor = Color(0xFFFF1744),
                        spotColor = Color(0xFFFF1744)
                    )
                    .clip(CircleShape)
                    .background(
                        Brush.radialGradient(
                            colors = if (isReady) {
                                // The ready palette runs from a pink centre out to a deep maroon
                                // edge. The radial gradient uses a radius of 65f in pixels rather
                                // than dp, so how far the red spreads across the 46dp knob depends
                                // on screen density.
                                listOf(
                                    Color(0xFFFF8DA1), // Light center highlight
                                    Color(0xFFFF1744), // Red ring
                                    Color(0xFFD50000), // Crimson red
                                    Color(0xFF880000), // Shaded red
                                    Color(0xFF3E0004)  // Deep maroon edge
                                )
                            } else {
                                // The idle palette has four grey-blue stops, one fewer than the
                                // ready palette. Since the stops are spread evenly, the idle knob
                                // moves from light to dark at a different rate.
                                listOf(
                                    Color(0xFF94A3B8),
                                    Color(0xFF475569),
                                    Color(0xFF1E293B),
                                    Color(0xFF0F172A)
                                )
                            },
                            radius = 65f
                        )
                    )
                    .border(
                        width = 2.dp,
                        brush = Brush.linearGradient(
                            colors = if (isReady) {
                                // The ready rim runs pale pink, then red, then dark magenta along
                                // a diagonal linear gradient. Together with the 16dp red shadow,
                                // this makes the ready knob stand out.
                                listOf(Color(0xFFFFCDD2), Color(0xFFFF1744), Color(0xFF880E4F))
                            } else {
                                // The idle rim uses two slate stops, matching the grey idle fill
                                // and the small 3dp shadow.
                                listOf(Color(0xFFCBD5E1), Color(0xFF334155))
                            }
                        ),
                        shape = CircleShape
                    ),
                contentAlignment = Alignment.TopStart
            ) {
                // Pulsing glow overlay
                if (isReady) {
                    // The overlay is composed only while ready. Its alpha is pulseGlowAlpha times
                    // 0.28, so it moves between about 0.126 and 0.28 and makes the knob brighten
                    // and dim every 650ms.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .clip(CircleShape)
                            .background(Color(0xFFFF1744).copy(alpha = pulseGlowAlpha * 0.28f))
                    ) {}
                }
                // Inner metallic ring
                Box(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(36.dp)
                        .clip(CircleShape)
                        .border(1.dp, Color.White.copy(alpha = if (isReady) 0.35f else 0.15f), CircleShape)
                ) {}

                // In-lens glossy circular crescent highlight reflection
                Box(
                    modifier = Modifier
                        .offset(x = 8.dp, y = 7.dp)
                        .size(width = 14.dp, height = 8.dp)
                        .clip(RoundedCornerShape(percent = 50))
                        .background(
                            Brush.verticalGradient(
                                colors = listOf(
                                    Color.White.copy(alpha = 0.9f),
                                    Color.White.copy(alpha = 0.15f)
                                )
                            )
                        )
                ) {}
                
                // Small secondary reflection dot
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .offset(x = (-8).dp, y = (-7).dp)
                        .size(width = 10.dp, height = 5.dp)
                        .clip(RoundedCornerShape(percent = 50))
                        .background(Color.White.copy(alpha = if (isReady) 0.4f else 0.15f))
                ) {}
            }
        }
        
        // A 3dp gap below the 78dp lever box, before the LEVER label plate.
        Spacer(modifier = Modifier.height(3.dp))

        // Lever label with LED tracker lamp
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(4.dp))
                .background(Color(0xFF0F172A))
                .border(1.dp, Color(0xFF334155), RoundedCornerShape(4.dp))
                .padding(horizontal = 6.dp, vertical = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Active glowing diode light
            Box(
                modifier = Modifier
                    .size(6.dp)
                    .clip(CircleShape)
                    .background(if (isReady) Color(0xFFFF1744) else Color(0xFF475569))
                    .shadow(
                        elevation = if (isReady) 6.dp else 0.dp,
                        shape = CircleShape,
                        ambientColor = Color(0xFFFF1744)
                    )
            )
            // The label turns red when ready and grey otherwise. It follows the same isReady
            // switch as the diode beside it, so the lamp, the label and the knob colour all change
            // together.
            Text(
                text = "LEVER",
                color = if (isReady) Color(0xFFFF5252) else Color(0xFF94A3B8),
                fontSize = 10.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 1.sp
            )
        }
    }
}

/**
 * Draws one reel stop button. reelIndex picks both the colour and the displayed number. canStop
 * decides the lit or dim look and whether a detector is installed at all, and onClick fires on
 * press down.
 */
@Composable
private fun AuthenticPachislotStopButton(
    reelIndex: Int,
    canStop: Boolean,
    onClick: () -> Unit
) {
    // The face and the test tag show a one-based number. Reel index 0 is labelled 1 and tagged
    // btn_stop_1.
    val displayIndex = reelIndex + 1

    // Physical press dip
    var isPressedStop by remember { mutableStateOf(false) }
    // A press sinks the face 4dp. The high-stiffness spring without bounce makes it snap down and
    // back, unlike the bouncy lever.
    val pressedDipOffset by animateFloatAsState(
        targetValue = if (isPressedStop) 4f else 0f,
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioNoBouncy,
            stiffness = Spring.StiffnessHigh
        ),
        label = "StopPressOffset"
    )

    // Pulsing halo alpha, used while the reel can be stopped
    val haloTransition = rememberInfiniteTransition(label = "StopHalo")
    // The halo alpha moves between 0.7 and 1.0 every 550ms. It is read only in the canStop
    // branches, so a button that cannot stop shows no pulse.
    val haloAlpha by haloTransition.animateFloat(
        initialValue = 0.7f,
        targetValue = 1.0f,
        animationSpec = infiniteRepeatable(
            animation = tween(550),
            repeatMode = RepeatMode.Reverse
        ),
        label = "HaloPulseAlpha"
    )

    // Colours are chosen by index in the same cyan, yellow and red order as the bet buttons. Any
    // index other than 0 or 1, including a negative one, falls to red.
    val colorLed = when (reelIndex) {
        // Index 0 matches the 1B button's cyan.
        0 -> Color(0xFF00E5FF) // Cyan
        // Index 1 matches the 2B button's and the PAY readout's yellow.
        1 -> Color(0xFFFFD600) // Yellow
        else -> Color(0xFFFF1744) // Red
    }

    // The 68dp outer ring is a metallic sweep gradient. Its last stop repeats its first colour, so
    // there is no visible seam where the sweep wraps around. The 4.5dp padding leaves the inner
    // face about 59dp across, with the chrome ring showing around it.
    Box(
        modifier = Modifier
            .size(68.dp)
            .shadow(
                elevation = if (canStop) 16.dp else 2.dp,
                shape = CircleShape,
                ambientColor = colorLed,
                spotColor = colorLed
            )
            .clip(CircleShape)
            .background(
                Brush.sweepGradient(
                    colors = listOf(
                        Color(0xFF475569),
                        Color(0xFFF1F5F9),
                        Color(0xFF94A3B8),
                        Color(0xFF1E293B),
                        Color(0xFFFFFFFF),
                        Color(0xFFCBD5E1),
                        Color(0xFF64748B),
                        Color(0xFF0F172A),
                        Color(0xFFE2E8F0),
                        Color(0xFF475569)
                    )
                )
            )
            .border(1.5.dp, Color(0xFFE2E8F0), CircleShape)
            .padding(4.5.dp),
        contentAlignment = Alignment.Center
    ) {
        // Inner button face
        Box(
            modifier = Modifier
                .fillMaxSize()
                .offset(y = pressedDipOffset.dp)
                .clip(CircleShape)
                .background(
                    if (canStop) {
                        // The lit face blends 45 percent of the reel colour at the centre into
                        // near-black navy at the edge.
                        Brush.radialGradient(
                            colors = listOf(
                                colorLed.copy(alpha = 0.45f), // Active glowing gradient
                                Color(0xFF091422),
                                Color(0xFF030712)
                            )
                        )
                    } else {
                        // The dim face is a plain grey-to-black radial gradient that ignores the
                        // reel colour. All three buttons look alike when they cannot stop.
                        Brush.radialGradient(
                            colors = listOf(
                                Color(0xFF1E2633), // Dim grey
                                Color(0xFF0F151F),
                                Color(0xFF05080C)
                            )
                        )
                    }
                )
                .border(
                    width = 2.dp,
                    brush = if (canStop) {
                        // The lit border is redrawn with the current haloAlpha on every animation
                        // frame. Its ends pulse while the white middle stop stays fixed.
                        Brush.linearGradient(
                            colors = listOf(
                                colorLed.copy(alpha = haloAlpha), // Pulsing bright rim
                                Color.White,
                                colorLed.copy(alpha = haloAlpha)
                            )
                        )
                    } else {
                        // The unlit border is a fixed slate gradient and does not follow the halo
                        // animation.
                        Brush.linearGradient(
                            colors = listOf(Color(0xFF334155), Color(0xFF1E293B))
                        )
                    },
                    shape = CircleShape
                )
                .pointerInput(canStop) {
                    // The press detector is keyed on canStop, so it restarts when a reel starts or
                    // stops spinning. While canStop is false the block does nothing, so taps on a
                    // stopped reel's button are ignored.
                    if (canStop) {
                        // onClick runs on touch down, before release, so the reel stops the moment
                        // the finger lands. Holding the button does not call it again.
                        detectTapGestures(
                            onPress = {
                                isPressedStop = true
                                onClick()
                                try {
                                    // The coroutine suspends until the finger lifts or the gesture
                                    // is cancelled. A cancellation also happens when canStop
                                    // changes and pointerInput restarts.
                                    awaitRelease()
                                } finally {
                                    // This is in finally so the face rises again even if the press
                                    // is cancelled by that restart.
                                    isPressedStop = false
                                }
                            }
                        )
                    }
                }
                .testTag("btn_stop_$displayIndex"),
            contentAlignment = Alignment.Center
        ) {
            // Active Light Bloom Layer
            if (canStop) {
                // The bloom layer is composed only while stoppable. Its centre alpha is haloAlpha
                // times 0.35, so it pulses between about 0.245 and 0.35 and fades to transparent
                // at the edge.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(CircleShape)
                        .background(
                            Brush.radialGradient(
                                colors = listOf(
                                    colorLed.copy(alpha = haloAlpha * 0.35f),
                                    Color.Transparent
                                )
                            )
                        )
                ) {}
            }

            // Line reflection lens gloss at top
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 4.dp)
                    .width(34.dp)
                    .height(10.dp)
                    .clip(RoundedCornerShape(percent = 50))
                    .background(
                        Brush.verticalGradient(
                            colors = listOf(
                                Color.White.copy(alpha = if (canStop) 0.65f else 0.2f),
                                Color.Transparent
                            )
                        )
                    )
            ) {}

            // The number and the STOP tag are stacked and centred. This Column is declared after
            // the bloom and gloss layers, so the text is drawn on top of them.
            Column(
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The large monospace number shows displayIndex. When lit it turns white and
                // carries a coloured shadow; when dim it turns slate with no shadow.
                Text(
                    text = "$displayIndex",
                    modifier = Modifier
                        .shadow(
                            elevation = if (canStop) 10.dp else 0.dp,
                            ambientColor = colorLed,
                            spotColor = colorLed
                        ),
                    color = if (canStop) Color.White else Color(0xFF64748B),
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Black,
                    fontFamily = FontFamily.Monospace
                )
                // The tag's background takes 20 percent of the reel colour only while stoppable.
                // Otherwise it is transparent, so only the grey text remains.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(3.dp))
                        .background(if (canStop) colorLed.copy(alpha = 0.2f) else Color.Transparent)
                        .padding(horizontal = 4.dp, vertical = 0.5.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The STOP text takes the reel colour when stoppable, which repeats the LED
                    // colour of that reel.
                    Text(
                        text = "STOP",
                        color = if (canStop) colorLed else Color(0xFF475569),
                        fontSize = 9.5.sp,
                        fontWeight = FontWeight.Black,
                        letterSpacing = 0.8.sp
                    )
                }
            }
        }
    }
}

/**
 * Draws one labelled readout. The value is shown exactly as the caller formats it, with no
 * padding, grouping or length limit. The box therefore grows with the number of characters.
 */
@Composable
private fun DigitalSegmentBox(
    label: String,
    value: String,
    color: Color
) {
    // The label and the value box are centred on the same axis, so a short label stays centred
    // over a wider number.
    Column(
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The label is a fixed grey for all readouts. Only the value text takes the colour passed
        // in.
        Text(
            text = label,
            color = Color(0xFF94A3B8),
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
        // A near-black inset box with a thin slate border frames the digits.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(4.dp))
                .background(Color(0xFF05060A))
                .border(1.dp, Color(0xFF1E293B), RoundedCornerShape(4.dp))
                .padding(horizontal = 9.dp, vertical = 2.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // The value uses a monospace font, so every digit has the same width. The box widens
            // by one fixed step per added digit instead of shifting as numbers change.
            Text(
                text = value,
                color = color,
                fontSize = 22.sp,
                fontWeight = FontWeight.Black,
                fontFamily = FontFamily.Monospace
            )
        }
    }
}
