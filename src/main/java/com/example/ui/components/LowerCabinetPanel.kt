/*
 * Draws a fixed-height cabinet strip with two identical speaker tiles on either side of a centre
 * image panel. One infinite transition drives two floats that run back and forth: a backlight
 * level for the centre canvas glow, and a speaker pulse shared by both tiles so their halos beat
 * together. isBonusActive switches the glow colours and shortens each speaker pulse leg from 1200
 * ms to 500 ms. The centre canvas draws over its image in a fixed order: glow, then reflection,
 * then inner border.
 */
package com.example.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.example.R

/**
 * The caller's modifier comes first, and the fixed sizing is chained after it. The 3dp padding
 * leaves 112dp of inner height, so each 110dp speaker tile fits with 1dp to spare above and below.
 * The centre box's weight gives it the leftover width, which is the row width minus 6dp of
 * padding, 220dp of speakers and 8dp of spacing. For example, a 400dp row leaves 166dp for the
 * centre.
 */
@Composable
fun LowerCabinetPanel(
    isBonusActive: Boolean,
    modifier: Modifier = Modifier
) {
    // Both animations come from this one transition, and the labels only name them for tooling.
    val infiniteTransition = rememberInfiniteTransition(label = "PanelGlow")
    // Each leg from 0.6 to 1.0 takes 1800 ms and then reverses, so one full cycle lasts 3.6 s. The
    // red glow stop scales with this value between 0.21 and 0.35 alpha, and the cyan stop between
    // 0.072 and 0.12.
    val backlightAlpha by infiniteTransition.animateFloat(
        initialValue = 0.6f,
        targetValue = 1.0f,
        animationSpec = infiniteRepeatable(
            animation = tween(1800, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "Backlight"
    )

    // The halo alpha is 0.5 times this value, so it swings between 0.35 and 0.5.
    val speakerPulse by infiniteTransition.animateFloat(
        initialValue = 0.7f,
        targetValue = 1.0f,
        animationSpec = infiniteRepeatable(
            animation = tween(if (isBonusActive) 500 else 1200, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "SpeakerPulse"
    )

    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(118.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xFF0A0C14))
            .border(
                2.dp,
                Brush.verticalGradient(listOf(Color(0xFF5A667A), Color(0xFF1E2433))),
                RoundedCornerShape(10.dp)
            )
            .padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Left Side Subwoofer
        SpeakerOrnament(
            isBonusActive = isBonusActive,
            pulse = speakerPulse,
            modifier = Modifier
                .size(110.dp)
                .clip(RoundedCornerShape(8.dp))
        )

        // Center Display Panel
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .clip(RoundedCornerShape(8.dp))
                .border(
                    1.5.dp,
                    Brush.verticalGradient(listOf(Color(0xFF78909C), Color(0xFF263238))),
                    RoundedCornerShape(8.dp)
                ),
            contentAlignment = Alignment.Center
        ) {
            // Image backdrop
            Image(
                painter = painterResource(id = R.drawable.img_lower_belly_panel),
                contentDescription = "Lower Belly Panel",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )

            // Canvas layered on top to draw the backlight glow, glass reflection and inner border
            Canvas(modifier = Modifier.fillMaxSize()) {
                // Sizes are in pixels of the canvas, which fills the centre box. The glow and the
                // reflection scale with w and h, but the inner border uses fixed pixel insets.
                // With w = 400px the glow radius is 160px, and the box's clip cuts it off whenever
                // h is below 320px.
                val w = size.width
                val h = size.height

                // Baseline lighting
                val backColor = if (isBonusActive) Color(0xFFFF1744) else Color(0xFFD50000)
                
                // Soft underlying backlights
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = listOf(backColor.copy(alpha = 0.35f * backlightAlpha), Color(0xFF00E5FF).copy(alpha = 0.12f * backlightAlpha), Color.Transparent),
                        center = Offset(w / 2f, h / 2f),
                        radius = w * 0.4f
                    ),
                    radius = w * 0.4f,
                    center = Offset(w / 2f, h / 2f)
                )

                // Top left glass reflection diagonal shine
                val reflectionPath = Path().apply {
                    // This traces a slanted quadrilateral. For w = 500 and h = 200 its corners are
                    // (0,0), (260,0), (110,200) and (0,200), so the top edge is wider than the
                    // bottom.
                    moveTo(0f, 0f)
                    lineTo(w * 0.52f, 0f)
                    lineTo(w * 0.22f, h)
                    lineTo(0f, h)
                    close()
                }
                // The gradient runs from the top-left corner to (w/2, h). Past that end point, the
                // default clamp mode holds the final transparent colour, so the right part of the
                // shape shows nothing.
                drawPath(
                    path = reflectionPath,
                    brush = Brush.linearGradient(
                        colors = listOf(Color(0x18FFFFFF), Color(0x04FFFFFF), Color.Transparent),
                        start = Offset(0f, 0f),
                        end = Offset(w * 0.5f, h)
                    )
                )

                // Inner border defining screen limits
                drawRoundRect(
                    color = Color(0x33FFFFFF),
                    topLeft = Offset(2f, 2f),
                    size = Size(w - 4f, h - 4f),
                    cornerRadius = CornerRadius(6f, 6f),
                    style = Stroke(width = 1.2f)
                )
            }
        }

        // Right Side Subwoofer
        SpeakerOrnament(
            isBonusActive = isBonusActive,
            pulse = speakerPulse,
            modifier = Modifier
                .size(110.dp)
                .clip(RoundedCornerShape(8.dp))
        )
    }
}

/**
 * The caller's modifier supplies the tile size and clip. The 8dp border matches the 8dp clip that
 * LowerCabinetPanel passes in.
 */
@Composable
private fun SpeakerOrnament(isBonusActive: Boolean, pulse: Float, modifier: Modifier = Modifier) {
    // In bonus mode the halo uses the same red as the centre backlight.
    val glowColor = if (isBonusActive) Color(0xFFFF1744) else Color(0xFFFF5252)

    // The image fills the tile, and the halo box is laid over it. With a 6dp inset inside a 110dp
    // tile, the ring's diameter comes to 98dp.
    Box(
        modifier = modifier
            .background(Color(0xFF07090E))
            .border(1.5.dp, Color(0xFF374151), RoundedCornerShape(8.dp)),
        contentAlignment = Alignment.Center
    ) {
        // Subwoofer illustration
        Image(
            painter = painterResource(id = R.drawable.img_side_speaker_subwoofer),
            contentDescription = "Speaker Subwoofer",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )

        // Halo ring pulsing with the speaker animation
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(6.dp)
                .clip(CircleShape)
                .border(
                    width = 2.dp,
                    color = glowColor.copy(alpha = 0.5f * pulse),
                    shape = CircleShape
                )
        )
    }
}
