/*
 * Tracks one reel's observable Compose state. startSpin puts the reel into spinning. requestStop
 * moves a spinning reel to sliding toward the slip result's target frame, recording the start
 * position, distance and time. Positions wrap every 21 units.
 */
package com.example.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.example.model.ReelControlEngine
import com.example.model.ReelStrips

/**
 * Per-reel animation/state controller.
 * A reel goes from spinning to sliding toward its target frame once a stop is requested.
 */
class SingleReelController(val reelIndex: Int, initialPos: Float) { 
    var position by mutableFloatStateOf(initialPos)
    var isSpinning by mutableStateOf(false)
    var isSliding by mutableStateOf(false) // activated after stop requested
    var slideStartPos by mutableFloatStateOf(0f)
    var targetFrame by mutableIntStateOf(0) // frame the slide ends on
    var slideTotalDistance by mutableFloatStateOf(0f) 
    var slideStartTimeNanos by mutableLongStateOf(0L)
    /**
     * An 85 ms slide duration, in nanoseconds like slideStartTimeNanos.
     */
    val slideDurationNanos: Long = 85_000_000L

    fun startSpin() {
        isSpinning = true
        isSliding = false
    }

    fun requestStop(slipResult: ReelControlEngine.SlipResult, nowNanos: Long) {
        // Ignored unless the reel is spinning and not already sliding, so repeated stop requests
        // don't restart the slide.
        if (!isSpinning || isSliding) return
        
        isSpinning = false
        isSliding = true
        slideStartPos = position
        targetFrame = slipResult.targetFrame

        // Normalize into [0, 21) and measure the forward distance to the target frame
        val currentMod = ((position % ReelStrips.REEL_SIZE) + ReelStrips.REEL_SIZE) % ReelStrips.REEL_SIZE
        // Example: position 19.5 and target 2 give (2 - 19.5 + 21) % 21 = 3.5 frames forward.
        var forwardDist = (slipResult.targetFrame - currentMod + ReelStrips.REEL_SIZE) % ReelStrips.REEL_SIZE
        // Snap straight to the target when it is either already reached or too far to slide
        if (forwardDist < 0.05f) {
            forwardDist = 0f
            position = slipResult.targetFrame.toFloat()
        } else if (forwardDist > 5.5f) {
            forwardDist = 0f
            position = slipResult.targetFrame.toFloat()
        }

        // Zero when the reel was snapped, so no slide distance remains.
        slideTotalDistance = forwardDist
        slideStartTimeNanos = nowNanos
    }
}
