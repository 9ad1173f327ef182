/*
 * Clears the keep-screen-on window flag when a Compose DisposableEffect leaves composition. A null
 * activity or window makes dispose do nothing.
 */
package com.example

import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult

/**
 * 画面スリープ防止機能を管理するための Disposable クラス
 * Disposal 時に画面点灯維持フラグをクリアします
 */
class KeepScreenOnDisposable(
    private val activity: ComponentActivity?
) : DisposableEffectResult {
    override fun dispose() {
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
