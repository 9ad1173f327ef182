/*
 * The three-reel window. Each reel is a SingleReelController showing three rows of its ReelStrips
 * strip (top = centre index + 1, bottom = centre - 1, as Payline counts rows), with the lines that
 * the bet makes active drawn over them and the winning ones lit. The reels start at
 * stoppedCenterIndices, and a window composed again spins those that isReelSpinning still marks. A
 * new spinTrigger value starts all three reels; the stop handler registered through
 * onRegisterStopHandler, and a stopReelTrigger of 0 or more from autoplay, stop a spinning reel at
 * the frame that onCalculateStopPos chooses, and onReelFinished reports that frame once the slide
 * ends.
 */
package com.example.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.Payline
import com.example.model.ReelControlEngine
import com.example.model.ReelStrips
import com.example.model.ReelSymbol
import kotlin.math.roundToInt

// 回転速度（コマ/秒）
private const val SPIN_FRAMES_PER_SECOND = 28f

@Composable
fun ReelWindow(
    spinTrigger: Long,
    stopReelTrigger: Int,
    onStopTriggered: () -> Unit,
    winningPaylines: List<Int>,
    currentBet: Int,
    onCalculateStopPos: (Int, Float) -> ReelControlEngine.SlipResult,
    onReelFinished: (Int, Int) -> Unit,
    onRegisterStopHandler: ((Int) -> Unit) -> Unit,
    isReelSpinning: BooleanArray,
    stoppedCenterIndices: IntArray,
    modifier: Modifier = Modifier
) {
    val controllers = remember { List(3) { SingleReelController(it, stoppedCenterIndices[it].toFloat()) } }
    // The trigger seen when the window was composed spins again, on return, only the reels that
    // the view model still marks spinning.
    val initialSpinTrigger = remember { spinTrigger }
    val lastFrameNanos = remember { longArrayOf(0L) }

    val stopHandler: (Int) -> Unit = remember {
        { reelIndex ->
            val reel = controllers[reelIndex]
            if (reel.isSpinning && !reel.isSliding) {
                reel.requestStop(onCalculateStopPos(reelIndex, reel.position), lastFrameNanos[0])
            }
        }
    }
    LaunchedEffect(Unit) { onRegisterStopHandler(stopHandler) }

    LaunchedEffect(spinTrigger) {
        controllers.forEach { if (spinTrigger != initialSpinTrigger || isReelSpinning[it.reelIndex]) it.startSpin() }
        lastFrameNanos[0] = withFrameNanos { it }
        while (controllers.any { it.isSpinning || it.isSliding }) {
            withFrameNanos { now ->
                val elapsed = now - lastFrameNanos[0]
                lastFrameNanos[0] = now
                controllers.forEach { reel ->
                    if (reel.isSpinning) {
                        reel.position = (reel.position + SPIN_FRAMES_PER_SECOND * elapsed / 1_000_000_000f) % ReelStrips.REEL_SIZE
                    } else if (reel.isSliding) {
                        val progress = ((now - reel.slideStartTimeNanos).toFloat() / reel.slideDurationNanos).coerceIn(0f, 1f)
                        reel.position = reel.slideStartPos + reel.slideTotalDistance * progress
                        if (progress >= 1f) {
                            reel.position = reel.targetFrame.toFloat()
                            reel.isSliding = false
                            onReelFinished(reel.reelIndex, reel.targetFrame)
                        }
                    }
                }
            }
        }
    }

    LaunchedEffect(stopReelTrigger) {
        if (stopReelTrigger >= 0) {
            stopHandler(stopReelTrigger)
            onStopTriggered()
        }
    }

    val activeLines = if (currentBet > 0) Payline.activeLines(currentBet) else emptyList()
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(180.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xFF0B0E16))
            .border(2.dp, Color(0xFF37474F), RoundedCornerShape(10.dp))
            .padding(6.dp)
    ) {
        Row(modifier = Modifier.matchParentSize()) {
            controllers.forEach { reel ->
                val centre = reel.position.roundToInt() % ReelStrips.REEL_SIZE
                val strip = ReelStrips.getStrip(reel.reelIndex)
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 3.dp)
                        .background(Color(0xFFF5F5F0), RoundedCornerShape(6.dp))
                        .testTag("reel_${reel.reelIndex + 1}")
                ) {
                    listOf(1, 0, -1).forEach { row ->
                        val symbol = strip[(centre + row + ReelStrips.REEL_SIZE) % ReelStrips.REEL_SIZE]
                        Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                            Text(text = symbol.displayName, color = symbolColor(symbol), fontSize = 15.sp, fontWeight = FontWeight.Black)
                        }
                    }
                }
            }
        }
        // 有効ライン（細線）と入賞ライン（太い金線）
        Canvas(modifier = Modifier.matchParentSize()) {
            fun rowY(row: Int) = size.height * (1 - row) / 3f + size.height / 6f
            activeLines.forEach { line ->
                val isWin = line.id in winningPaylines
                drawLine(
                    color = if (isWin) Color(0xFFFFD700) else Color(0x66FF1744),
                    start = Offset(0f, rowY(line.leftRow)),
                    end = Offset(size.width, rowY(line.rightRow)),
                    strokeWidth = if (isWin) 6f else 2f
                )
            }
        }
    }
}

private fun symbolColor(symbol: ReelSymbol): Color = when (symbol) {
    ReelSymbol.RED_7 -> Color(0xFFD50000)
    ReelSymbol.BAR -> Color(0xFF212121)
    ReelSymbol.CHERRY -> Color(0xFFC2185B)
    ReelSymbol.BELL -> Color(0xFFF9A825)
    ReelSymbol.GRAPE -> Color(0xFF6A1B9A)
    ReelSymbol.REPLAY -> Color(0xFF0277BD)
    ReelSymbol.CHIP -> Color(0xFF2E7D32)
}
