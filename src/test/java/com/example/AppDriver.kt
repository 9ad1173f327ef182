/*
 * Drives the real MainActivity under Robolectric for the tests and for the start command
 * (AppLauncher): virtual time, taps by testTag or text, the texts on screen and a PNG screenshot.
 * The Compose clock is advanced by hand, since spinning reels never let the UI fall idle.
 */
package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isDisplayed
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.rules.ActivityScenarioRule
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.concurrent.TimeUnit

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** Moves both the Compose clock and the main looper (view-model coroutines) on by [seconds]. */
fun AppRule.advanceSeconds(seconds: Double) {
    mainClock.autoAdvance = false
    var leftMs = (seconds * 1000).toLong()
    while (leftMs > 0) {
        val stepMs = minOf(16L, leftMs)
        mainClock.advanceTimeBy(stepMs)
        shadowOf(Looper.getMainLooper()).idleFor(stepMs, TimeUnit.MILLISECONDS)
        leftMs -= stepMs
    }
}

/** Taps the first node with [target] as its testTag, or else the first whose text holds it. */
fun AppRule.tap(target: String) {
    val byTag = onAllNodesWithTag(target, useUnmergedTree = true)
    val node = if (byTag.fetchSemanticsNodes().isNotEmpty()) byTag[0] else onAllNodesWithText(target, substring = true)[0]
    if (!node.isDisplayed()) runCatching { node.performScrollTo() }
    node.performClick()
    advanceSeconds(0.1)
}

/** Texts on screen, with each testTag written as [tag], in every window (dialogs too). */
fun AppRule.screenTexts(): List<String> {
    fun collect(node: SemanticsNode): List<String> = buildList {
        node.config.getOrNull(SemanticsProperties.TestTag)?.let { add("[$it]") }
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { add(it.text) }
        node.children.forEach { addAll(collect(it)) }
    }
    return onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap { collect(it) }
}

/** Writes the activity's window as a PNG to [file], and each open dialog's to name-2.png and on. */
fun AppRule.screenshot(file: File) {
    file.parentFile?.mkdirs()
    val views = listOf(activity.window.decorView) +
        ShadowDialog.getShownDialogs().filter { it.isShowing }.mapNotNull { it.window?.decorView }
    views.forEachIndexed { i, view ->
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val out = if (i == 0) file else File(file.parentFile, "${file.nameWithoutExtension}-${i + 1}.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
