/*
 * Draws a clickable lamp tile that glows when `isLit` is true and sits dim and translucent when it
 * is false. One remembered infinite transition drives a pulse alpha and a hue phase. These feed
 * two resolved colors, a primary and a softer glow. Those colors then reach the shadow, the border
 * gradient, the canvas layers (glow field, radial core, filled and outlined G path) and the bottom
 * caption. The caller owns every input, including the click handler, and the composable keeps no
 * state beyond the transition.
 */
package com.example.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.SettingSuggestionPattern

/**
 * The caller's modifier comes first in the chain, so its constraints meet the fixed 135x95 dp
 * size, shadow, clip, border and click handling that follow.
 */
@Composable
fun NotificationLamp(
    isLit: Boolean,
    suggestionPattern: SettingSuggestionPattern?,
    isSuggestionActive: Boolean,
    onLampClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Both animations run for as long as the lamp is composed, whatever `isLit` is. Their values
    // are only read on the lit or rainbow paths.
    val infiniteTransition = rememberInfiniteTransition(label = "LampTransition")

    // This runs 0.85 to 1.0 over 400 ms and then back, so a full pulse lasts 800 ms. The glow
    // field, for example, then swings between alpha 0.1275 and 0.15.
    val pulseAlpha by infiniteTransition.animateFloat(
        initialValue = 0.85f,
        targetValue = 1.0f,
        animationSpec = infiniteRepeatable(
            animation = tween(400, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "PulseAlpha"
    )

    // The hue sweeps linearly over 2 s and restarts at 0. Hue 0 and hue 360 are the same red, so
    // the restart shows no visible jump.
    val rainbowPhase by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(2000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "RainbowPhase"
    )

    // Resolve dynamic primary color based on lit state and incoming rainbow/color patterns
    val lampPrimaryColor = if (!isLit) {
        Color(0x333A3F4D) // Dim translucent slate when off
    } else {
        // The pattern colors need both an active suggestion and a non-null pattern. A pattern
        // passed while the suggestion is inactive still gives the crimson fallback.
        if (isSuggestionActive && suggestionPattern != null) {
            if (suggestionPattern.isRainbow) {
                Color.hsv(hue = rainbowPhase, saturation = 0.85f, value = 1.0f)
            } else {
                Color(suggestionPattern.colorHex)
            }
        } else {
            // Default fallback vibrant crimson glow
            Color(0xFFFF1744)
        }
    }

    // The glow follows the same branches as the primary color but at reduced alpha. It is
    // transparent when off, so the shadow below casts no colored light.
    val glowColor = if (!isLit) {
        Color.Transparent
    } else {
        if (isSuggestionActive && suggestionPattern != null) {
            if (suggestionPattern.isRainbow) {
                // The glow hue runs 60 degrees ahead of the primary and wraps around. At phase
                // 330, for example, the primary is 330 and the glow is (330 + 60) % 360 = 30.
                Color.hsv(hue = (rainbowPhase + 60f) % 360f, saturation = 0.7f, value = 1.0f).copy(alpha = 0.6f)
            } else {
                Color(suggestionPattern.colorHex).copy(alpha = 0.65f)
            }
        } else {
            Color(0xFFFF1744).copy(alpha = 0.7f)
        }
    }

    // Zero elevation when off means the shadow modifier draws nothing.
    val elevation = if (isLit) 16.dp else 0.dp

    Box(
        modifier = modifier
            .width(135.dp)
            .height(95.dp)
            .shadow(
                elevation = elevation,
                shape = RoundedCornerShape(12.dp),
                ambientColor = glowColor,
                spotColor = glowColor
            )
            .clip(RoundedCornerShape(12.dp))
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(
                        Color(0xFF141720), // Dark slate gradient
                        Color(0xFF090B10)
                    )
                )
            )
            .border(
                width = 2.dp,
                brush = Brush.linearGradient(
                    colors = if (isLit) {
                        // The white stop in the middle of the gradient puts a bright highlight
                        // along the border's diagonal.
                        listOf(lampPrimaryColor, Color.White, lampPrimaryColor)
                    } else {
                        listOf(Color(0xFF232834), Color(0xFF12151D))
                    }
                ),
                shape = RoundedCornerShape(12.dp)
            )
            .clickable(onClick = onLampClick)
            .testTag("notification_lamp"),
        contentAlignment = Alignment.Center
    ) {
        // The canvas fills the whole box, so `size` here is the 135x95 dp tile in pixels.
        Canvas(modifier = Modifier.fillMaxSize()) {
            val canvasWidth = size.width
            val canvasHeight = size.height
            val centerX = canvasWidth / 2f
            // Putting the center at 42% of the height lifts the letter and its glow above the
            // caption that is aligned to the bottom.
            val centerY = canvasHeight * 0.42f // slightly towards top-center

            // 1. Draw glow background field
            drawRoundRect(
                color = if (isLit) glowColor.copy(alpha = pulseAlpha * 0.15f) else Color(0x11FFFFFF),
                topLeft = Offset(4f, 4f),
                size = Size(canvasWidth - 8f, canvasHeight - 8f),
                cornerRadius = CornerRadius(8f, 8f)
            )

            // 2. Draw radial glowing core when lighted
            if (isLit) {
                // A radius of 0.55 times the width reaches past the top and bottom edges. The clip
                // on the parent box trims it to the rounded shape.
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = listOf(
                            lampPrimaryColor.copy(alpha = pulseAlpha * 0.75f),
                            glowColor.copy(alpha = pulseAlpha * 0.35f),
                            Color.Transparent
                        ),
                        center = Offset(centerX, centerY),
                        radius = canvasWidth * 0.55f
                    ),
                    radius = canvasWidth * 0.55f,
                    center = Offset(centerX, centerY)
                )
            }

            // 3. Build the "G" letterform as a path
            val gSize = 42f
            // `gSize`, the 4f insets and the stroke widths are raw pixels, not dp. The letter
            // therefore changes size on screen with display density while the tile stays fixed.
            val gThickness = 0.32f
            val gPath = Path()

            // Coordinates relative to center
            val left = centerX - gSize * 0.6f
            // The letter's bounding square is 1.2 × 42 = 50.4 px, so `left` is `centerX - 25.2`
            // and `stroke` is 42 × 0.32 = 13.44 px.
            val right = centerX + gSize * 0.6f
            val top = centerY - gSize * 0.6f
            val bottom = centerY + gSize * 0.6f
            val stroke = gSize * gThickness

            // G outline
            gPath.moveTo(left + stroke, top)
            // The outline runs along the top bar, back across under it, and down the inner left
            // edge. It then goes across the bottom and up the right side.
            gPath.lineTo(right, top)
            gPath.lineTo(right, top + gSize * 0.28f)
            gPath.lineTo(left + stroke * 1.2f, top + gSize * 0.28f)
            gPath.lineTo(left + gSize * 0.28f, top + stroke)
            gPath.lineTo(left + gSize * 0.28f, bottom - stroke)
            gPath.lineTo(left + stroke, bottom)
            gPath.lineTo(right, bottom)
            // This segment comes up the right side to the vertical center, then turns in to just
            // left of `centerX` (2.1 px) and drops 10.5 px. This forms the G's inward spur.
            gPath.lineTo(right, centerY)
            gPath.lineTo(centerX - gSize * 0.05f, centerY)
            gPath.lineTo(centerX - gSize * 0.05f, centerY + gSize * 0.25f)
            gPath.lineTo(right - gSize * 0.28f, centerY + gSize * 0.25f)
            gPath.lineTo(right - gSize * 0.28f, bottom - gSize * 0.26f)
            gPath.lineTo(left + stroke * 1.1f, bottom - gSize * 0.26f)
            gPath.lineTo(left, bottom - stroke)
            gPath.lineTo(left, top + stroke)
            // Closing joins `(left, top + stroke)` back to `(left + stroke, top)`, which bevels
            // the top-left corner diagonally.
            gPath.close()

            // Draw glowing G shape
            val coreColor = if (isLit) lampPrimaryColor else Color(0x10FFFFFF)
            // The fill is drawn before the outline so that the white stroke lies on top of it.
            drawPath(path = gPath, color = coreColor)

            // Add bright outline stroke if lit
            if (isLit) {
                drawPath(
                    path = gPath,
                    color = Color.White.copy(alpha = pulseAlpha * 0.85f),
                    style = Stroke(width = 2.5f)
                )
            }
        }

        // 4. Draw the "GADGET!" text at the bottom
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 5.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // The caption uses the primary color, so in rainbow mode the text cycles hue in step
            // with the letter.
            Text(
                text = "GADGET!",
                color = if (isLit) lampPrimaryColor else Color(0x12FFFFFF),
                fontSize = 19.sp,
                fontWeight = FontWeight.Black,
                fontFamily = FontFamily.SansSerif,
                letterSpacing = 2.sp
            )
        }
    }
}
