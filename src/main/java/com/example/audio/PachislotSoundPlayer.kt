/*
 * The machine's sounds, played as android.media.ToneGenerator tones: each effect is a short
 * sequence of (tone, milliseconds) steps, and the fanfares are longer sequences that
 * stopActiveFanfare cuts off. Nothing plays while muted, and muting stops any fanfare.
 */
package com.example.audio

import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

class PachislotSoundPlayer {
    private val toneGenerator: ToneGenerator? = try {
        ToneGenerator(AudioManager.STREAM_MUSIC, 80)
    } catch (e: RuntimeException) {
        null // 音声デバイスが使えない環境では無音
    }
    private val handler = Handler(Looper.getMainLooper())
    private val fanfareToken = Any()

    var isMuted: Boolean = false
        private set

    fun setMuted(muted: Boolean) {
        isMuted = muted
        if (muted) stopActiveFanfare()
    }

    fun playBet() = play(ToneGenerator.TONE_PROP_BEEP to 60)
    fun playLever() = play(ToneGenerator.TONE_DTMF_1 to 40, ToneGenerator.TONE_DTMF_D to 90)
    fun playStop() = play(ToneGenerator.TONE_PROP_ACK to 50)
    fun playTenpai() = play(ToneGenerator.TONE_DTMF_9 to 120, ToneGenerator.TONE_DTMF_D to 120, ToneGenerator.TONE_DTMF_9 to 200)
    fun playReplay() = play(ToneGenerator.TONE_DTMF_5 to 60, ToneGenerator.TONE_DTMF_6 to 60)
    fun playPayoutTick() = play(ToneGenerator.TONE_PROP_BEEP2 to 30)

    // ガコッ音。プレミアム告知は高音の二段鳴き
    fun playGako(isPremium: Boolean) = if (isPremium) {
        play(ToneGenerator.TONE_CDMA_HIGH_L to 150, ToneGenerator.TONE_DTMF_D to 250)
    } else {
        play(ToneGenerator.TONE_CDMA_LOW_L to 150)
    }

    fun playSettingSuggestionSound(isRainbow: Boolean) = if (isRainbow) {
        play(ToneGenerator.TONE_DTMF_7 to 80, ToneGenerator.TONE_DTMF_8 to 80, ToneGenerator.TONE_DTMF_9 to 80, ToneGenerator.TONE_DTMF_D to 300)
    } else {
        play(ToneGenerator.TONE_SUP_CONFIRM to 200)
    }

    fun playBonusEndJingle() = play(ToneGenerator.TONE_DTMF_9 to 150, ToneGenerator.TONE_DTMF_6 to 150, ToneGenerator.TONE_DTMF_3 to 300)

    fun playBigBonusFanfare() = play(
        ToneGenerator.TONE_DTMF_1 to 200, ToneGenerator.TONE_DTMF_5 to 200, ToneGenerator.TONE_DTMF_9 to 200,
        ToneGenerator.TONE_DTMF_D to 400, ToneGenerator.TONE_DTMF_9 to 200, ToneGenerator.TONE_DTMF_D to 800,
        fanfare = true
    )

    fun playRegularBonusFanfare() = play(
        ToneGenerator.TONE_DTMF_4 to 200, ToneGenerator.TONE_DTMF_6 to 200, ToneGenerator.TONE_DTMF_8 to 600,
        fanfare = true
    )

    fun stopActiveFanfare() {
        handler.removeCallbacksAndMessages(fanfareToken)
        toneGenerator?.stopTone()
    }

    // Starts the first step at once and posts each later one after the steps before it; fanfare
    // steps carry fanfareToken so that stopActiveFanfare can remove them.
    private fun play(vararg steps: Pair<Int, Int>, fanfare: Boolean = false) {
        if (isMuted || toneGenerator == null) return
        var startMs = 0L
        for ((tone, durationMs) in steps) {
            val step = Runnable { if (!isMuted) toneGenerator.startTone(tone, durationMs) }
            if (startMs == 0L) step.run() else handler.postAtTime(step, if (fanfare) fanfareToken else null, SystemClock.uptimeMillis() + startMs)
            startMs += durationMs
        }
    }
}
