/*
 * Draws a banner across the top of the screen with these layers: a cropped image under a dark
 * gradient, a slump graph of medal difference against games, a row with an "L" capsule, a word
 * mark and three control buttons, and a row of counters. CabinetTopMarquee holds no state of its
 * own apart from an endless hue animation. Every number and flag arrives as a parameter, and every
 * tap goes straight out through a callback, so the caller owns all session state.
 * PermanentSlumpGraphCanvas scales the slump points into its box, and DataCounterSegment renders
 * one label-over-value counter.
 */
package com.example.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeMute
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.MeetingRoom
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.R
import com.example.model.BonusType
import com.example.model.SettingSuggestionPattern
import com.example.model.SlumpPoint

/**
 * The caller passes the counters, the slump points and the suggestion state. It must flip
 * isAutoPlay and isMuted itself in answer to onToggleAutoPlay and onToggleMute, since the buttons
 * only change their look when those parameters change. The modifier is applied to the outer Box
 * before that Box's own width, clip and border.
 */
@Composable
fun CabinetTopMarquee(
    totalGames: Int,
    currentGamesSinceBonus: Int,
    bbCount: Int,
    rbCount: Int,
    diffMedals: Int,
    slumpPoints: List<SlumpPoint>,
    isSuggestionActive: Boolean,
    suggestionPattern: SettingSuggestionPattern?,
    isAutoPlay: Boolean,
    isMuted: Boolean,
    onToggleAutoPlay: () -> Unit,
    onToggleMute: () -> Unit,
    onEndSessionClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Hue animation for the rainbow lightbar
    val infiniteTransition = rememberInfiniteTransition(label = "MarqueeLED")
    // Runs from 0 to 360 over 2200 ms with linear easing and restarts at 0, the hue range
    // Color.hsv takes in degrees. Because hue 360 and hue 0 are the same color, the wrap shows no
    // jump. The transition runs whether or not the rainbow branch uses it, and since the value is
    // read here during composition, each animation frame recomposes this function.
    val rainbowPhase by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(2200, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "LedRainbow"
    )

    // Dynamic Lightbar status
    val activeLightbarColor = when {
        // When no suggestion is active, the capsule uses this fixed color whatever
        // suggestionPattern holds.
        !isSuggestionActive -> Color(0xFFFF1744)
        // The isRainbow check comes before the plain colorHex branch, so a rainbow pattern ignores
        // its colorHex.
        suggestionPattern != null && suggestionPattern.isRainbow -> {
            Color.hsv(rainbowPhase, 0.9f, 1f) // Hue cycles continuously
        }
        // An active suggestion with a null pattern falls through to the else branch and gets the
        // same fixed color as the inactive case.
        suggestionPattern != null -> {
            // Reached only for an active suggestion with a non-rainbow pattern; its colorHex goes
            // straight to the Color constructor.
            Color(suggestionPattern.colorHex)
        }
        else -> Color(0xFFFF1744)
    }

    // Painted top to bottom along the 2 dp outer border, and built anew on each recomposition.
    val luxuryMetallicBorderBrush = Brush.verticalGradient(
        colors = listOf(
            Color(0xFF4A5568),
            Color(0xFF1B202A)
        )
    )

    // Clip and border use the same shape, square on top and rounded 16 dp at the bottom, so the
    // image and overlay are cut along the edge the border traces. Children stack in order: image
    // first, overlay next, content on top.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(topStart = 0.dp, topEnd = 0.dp, bottomStart = 16.dp, bottomEnd = 16.dp))
            .border(
                width = 2.dp,
                brush = luxuryMetallicBorderBrush,
                shape = RoundedCornerShape(topStart = 0.dp, topEnd = 0.dp, bottomStart = 16.dp, bottomEnd = 16.dp)
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // Background banner image
        Image(
            painter = painterResource(R.drawable.img_top_crown_banner),
            contentDescription = "Cabinet Top Crown",
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .fillMaxWidth()
                .height(148.dp)
        )

        // Dark gradient overlay over the banner
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .matchParentSize() // covers the whole box
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            Color(0x99000000),
                            Color(0xDD07090F),
                            Color(0xF505070B)
                        )
                    )
                )
        )

        // Content stacking on top
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 5.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            
            // ==========================================
            //  TOP: PERMANENT SLUMP GRAPH HUD
            // ==========================================
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(58.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(Color(0xCC040609))
                    .border(
                        width = 1.dp,
                        color = Color(0xFF26334D),
                        shape = RoundedCornerShape(6.dp)
                    )
                    .padding(horizontal = 6.dp, vertical = 3.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // The canvas fills the 58 dp HUD box minus its padding, so changing that height or
                // padding rescales the graph.
                PermanentSlumpGraphCanvas(
                    points = slumpPoints,
                    currentDiff = diffMedals,
                    totalGames = totalGames
                )
            }

            Spacer(modifier = Modifier.height(4.dp))

            // ==========================================
            //  MIDDLE ROW: LOGO WITH L BAR
            // ==========================================
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Logo word mark
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // "L" status capsule tinted with the lightbar color
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(5.dp))
                            .background(activeLightbarColor)
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // The capsule behind this letter takes activeLightbarColor, making it the
                        // only element here that shows the suggestion state or the hue animation.
                        Text(
                            text = "L",
                            color = Color.White,
                            fontWeight = FontWeight.Black,
                            fontSize = 15.sp
                        )
                    }

                    Spacer(modifier = Modifier.width(6.dp))

                    Text(
                        text = "GADGETEER",
                        color = Color.White,
                        fontWeight = FontWeight.Black,
                        fontSize = 20.sp,
                        fontFamily = FontFamily.SansSerif,
                        letterSpacing = 1.5.sp
                    )
                }

                // Right side buttons (UI controls)
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // End session button
                    Box(
                        modifier = Modifier
                            .size(34.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color(0xFFD32F2F))
                            .border(
                                width = 1.dp,
                                color = Color(0xFFEF5350),
                                shape = RoundedCornerShape(8.dp)
                            )
                            .clickable { onEndSessionClick() }
                            .testTag("btn_end_session"),
                        contentAlignment = Alignment.Center
                    ) {
                        // Unlike the two toggle buttons, this one has a fixed icon and colors and
                        // only calls onEndSessionClick. Its test tag, like the other two, is the
                        // key UI tests can look it up by.
                        Icon(
                            imageVector = Icons.Filled.MeetingRoom,
                            contentDescription = "移動",
                            modifier = Modifier.size(19.dp),
                            tint = Color.White
                        )
                    }

                    // Auto-play button
                    Box(
                        modifier = Modifier
                            .size(34.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(if (isAutoPlay) Color(0xFFFF1744) else Color(0xFF1E293B))
                            .border(
                                width = 1.dp,
                                color = if (isAutoPlay) Color(0xFFFF8A80) else Color(0xFF475569),
                                shape = RoundedCornerShape(8.dp)
                            )
                            .clickable { onToggleAutoPlay() }
                            .testTag("btn_auto_play"),
                        contentAlignment = Alignment.Center
                    ) {
                        // Icon and description flip with isAutoPlay to show the action a tap will
                        // take next: stop while auto-play runs, play while it does not.
                        Icon(
                            imageVector = if (isAutoPlay) Icons.Filled.Stop else Icons.Filled.PlayArrow,
                            contentDescription = if (isAutoPlay) "自動停止" else "自動プレイ",
                            modifier = Modifier.size(20.dp),
                            tint = Color.White
                        )
                    }

                    // Mute button
                    Box(
                        modifier = Modifier
                            .size(34.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(if (isMuted) Color(0xFF334155) else Color(0xFF0D9488))
                            .border(
                                width = 1.dp,
                                color = if (isMuted) Color(0xFF64748B) else Color(0xFF2DD4BF),
                                shape = RoundedCornerShape(8.dp)
                            )
                            .clickable { onToggleMute() }
                            .testTag("btn_toggle_mute"),
                        contentAlignment = Alignment.Center
                    ) {
                        // Likewise for isMuted: the muted state shows the mute icon and grayer
                        // colors, and the unmuted state shows the volume icon and brighter ones.
                        Icon(
                            imageVector = if (isMuted) Icons.AutoMirrored.Filled.VolumeMute else Icons.AutoMirrored.Filled.VolumeUp,
                            contentDescription = if (isMuted) "消音解除" else "消音",
                            modifier = Modifier.size(20.dp),
                            tint = Color.White
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(3.dp))

            // ==========================================
            //  BOTTOM ROW: DARK METALLIC COUNTERS
            // ==========================================
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(6.dp))
                    .background(Color(0xD9050608))
                    .border(
                        width = 1.dp,
                        color = Color(0xFF263248),
                        shape = RoundedCornerShape(6.dp)
                    )
                    .padding(horizontal = 8.dp, vertical = 3.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // GAMES shows games since the last bonus and TOTAL the overall count. Values are
                // printed with toString, with no grouping or padding, so wider numbers widen their
                // segment. SpaceBetween puts the first and last of the five segments at the row's
                // edges.
                DataCounterSegment("GAMES", currentGamesSinceBonus.toString(), Color(0xFF00E5FF))
                DataCounterSegment("TOTAL", totalGames.toString(), Color(0xFF90CAF9))
                DataCounterSegment("BB", bbCount.toString(), Color(0xFFFF1744))
                DataCounterSegment("RB", rbCount.toString(), Color(0xFFFF9100))
                
                // Diff medal counter
                val diffColor = when {
                    // Zero counts as non-negative and takes the same color as a gain.
                    diffMedals >= 0 -> Color(0xFF00E676)
                    else -> Color(0xFFFF5252)
                }
                // Only positive values get an explicit plus. A negative Int already carries its
                // minus in the string template, and zero prints as "0". For example, 150 gives
                // "+150" and -42 gives "-42".
                val diffSign = if (diffMedals > 0) "+" else ""
                DataCounterSegment("DIFF", "$diffSign$diffMedals", diffColor)
            }
        }
    }
}

/**
 * Draws the medal difference as a line against game number, with a center axis for zero and dots
 * at bonus points. Scaling is recomputed from the whole list on every draw, so the graph stretches
 * to fit however many games are in it.
 */
@Composable
private fun PermanentSlumpGraphCanvas(
    points: List<SlumpPoint>,
    currentDiff: Int,
    totalGames: Int
) {
    // w and h are in pixels, so the fixed 1, 2 and 3 px widths and radius below do not scale with
    // screen density.
    Canvas(modifier = Modifier.fillMaxSize()) {
        val w = size.width
        val h = size.height
        // A difference of zero always sits on this midline, since the y mapping below is symmetric
        // around it.
        val midLineY = h / 2f

        // Draw background center axis
        drawLine(
            color = Color(0x44FFFFFF),
            start = Offset(0f, midLineY),
            end = Offset(w, midLineY),
            strokeWidth = 1f
        )

        // With zero or one point there is no segment to draw, so only the axis shows. This early
        // return also keeps maxOf and minOf below from throwing on an empty list.
        if (points.size < 2) return@Canvas

        // Scaling bounds
        val maxDiff = points.maxOf { it.diffMedals }.coerceAtLeast(300)
        // maxDiff is at least 300 and minDiff at most -300, so the scale never shrinks below
        // ±300 medals even when the swings are small.
        val minDiff = points.minOf { it.diffMedals }.coerceAtMost(-300)
        // The y mapping is symmetric around the midline, so yRange is twice the larger bound, at
        // least 600. For example, points between -120 and 80 give bounds 300 and -300 and a range
        // of 600, and points between -300 and 1000 give a range of 2000.
        val yRange = (maxOf(maxDiff, -minDiff) * 2).toFloat().coerceAtLeast(600f)
        // x runs from 0 at game 0 to w at the largest game, with at least 30 games of width. For
        // example, with games up to 20 the range is 30, and game 15 lands at w / 2.
        val xRange = points.maxOf { it.game }.coerceAtLeast(30)

        // Each point maps to y = midLineY - diff / (yRange / 2) * 0.44h. With yRange 600, a diff
        // of 300 lands 0.44h above the midline and -300 lands 0.44h below, leaving 0.06h to each
        // edge.
        val graphPath = Path()
        points.forEachIndexed { index, point ->
            val xPos = (point.game.toFloat() / xRange) * w
            // Normal diff is mapped to half height bounds
            val yPos = midLineY - ((point.diffMedals.toFloat() / (yRange / 2f)) * (h * 0.44f))
            
            // The first point starts the path with moveTo, and the rest join with lineTo in list
            // order, so the list must be sorted by game to give a left-to-right line.
            if (index == 0) {
                graphPath.moveTo(xPos, yPos)
            } else {
                graphPath.lineTo(xPos, yPos)
            }

            // Draw BB/RB dots
            if (point.bonusType != null) {
                // Any bonus type other than BIG_BONUS gets the second color, the same one the RB
                // counter uses.
                val dotColor = if (point.bonusType == BonusType.BIG_BONUS) Color(0xFFFF1744) else Color(0xFFFF9100)
                // Dots are drawn inside the loop, before the path, so the line is painted on top
                // of them.
                drawCircle(
                    color = dotColor,
                    radius = 3f,
                    center = Offset(xPos, yPos)
                )
            }
        }

        // The whole line takes its color from currentDiff rather than from the last point's
        // diffMedals, using the same zero rule as the DIFF counter.
        val lineColor = if (currentDiff >= 0) Color(0xFF00E676) else Color(0xFFFF5252)
        // Stroke draws an unfilled 2 px line; a fill style would close the path and shade the area
        // it encloses.
        drawPath(
            path = graphPath,
            color = lineColor,
            style = Stroke(width = 2f)
        )
    }
}

/**
 * Shows one counter as a small gray label over a larger value in the given color. Callers pass
 * text that is already formatted, so any sign is added before the call.
 */
@Composable
private fun DataCounterSegment(
    label: String,
    value: String,
    valueColor: Color
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = label,
            color = Color(0xFF78909C),
            fontWeight = FontWeight.Bold,
            fontSize = 12.sp
        )
        // The monospace family gives every digit the same width, so a segment grows by whole digit
        // widths as its number gets longer.
        Text(
            text = value,
            color = valueColor,
            fontWeight = FontWeight.Black,
            fontSize = 19.sp,
            fontFamily = FontFamily.Monospace
        )
    }
}
