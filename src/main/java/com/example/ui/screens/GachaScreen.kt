/*
 * Draws the capsule-draw screen from one SlotUiState snapshot and sends every user action upward
 * through callbacks; its only local state is a looping glow animation. GachaScreen reads
 * walletCoins and isGachaPulling to decide which draw buttons are enabled and whether a busy
 * overlay covers the capsule image. It starts draws through onPullGacha, passing true for ten and
 * false for one. Whenever latestGachaResults is non-null it layers GachaResultsDialog on top; that
 * dialog totals refunds and new unlocks and lays out one GachaGadgetCard per result. Closing the
 * dialog goes through onDismissResults, so it stays visible until the caller clears
 * latestGachaResults.
 */
package com.example.ui.screens

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.R
import com.example.model.GachaPullResult
import com.example.viewmodel.AppScreen
import com.example.viewmodel.SlotUiState

/**
 * The coin thresholds of 100 and 900 are written inline in the main buttons, the warning and the
 * dialog flags, and again in the button labels. Changing a price means editing every one of those
 * places.
 */
@Composable
fun GachaScreen(
    uiState: SlotUiState,
    onPullGacha: (is10Pull: Boolean) -> Unit,
    onDismissResults: () -> Unit,
    onNavigate: (AppScreen) -> Unit,
    modifier: Modifier = Modifier
) {
    // Pulsating glow animation for super premium 10-pull actions
    val infiniteTransition = rememberInfiniteTransition(label = "GachaGlow")
    // glowAnim moves linearly from 0.5 to 1.0 over 1000 ms and then back again, a two-second round
    // trip. It is used only as the alpha of the ten-draw button's gold border, and it keeps
    // running while that button is disabled.
    val glowAnim by infiniteTransition.animateFloat(
        initialValue = 0.5f,
        targetValue = 1.0f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1000, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "Glow"
    )

    // The full-screen Box paints the dark vertical gradient. It hosts both the scrolling content
    // column and, only while results exist, the results dialog.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(
                        Color(0xFF070B14),
                        Color(0xFF04060A),
                        Color(0xFF0A0F1D)
                    )
                )
            ),
        contentAlignment = Alignment.TopCenter
    ) {
        // verticalScroll comes before padding, so the 16 dp padding belongs to the scrollable
        // content and scrolls with it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .widthIn(max = 520.dp)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Top Header Strip
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Navigation goes straight to onNavigate. These buttons are not disabled while
                // isGachaPulling is true, so the user can leave during a draw.
                Button(
                    onClick = { onNavigate(AppScreen.TITLE) },
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1E283D))
                ) {
                    Text("🏠 タイトル", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }

                Button(
                    onClick = { onNavigate(AppScreen.COLLECTION) },
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF152033)),
                    border = BorderStroke(1.dp, Color(0xFF2E4166))
                ) {
                    Text("📚 ガジェット図鑑", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }

            Spacer(modifier = Modifier.height(10.dp))

            // High-Tech Wallet Container
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color(0xFF0F1524))
                    .border(1.dp, Color(0xFF26354D), RoundedCornerShape(12.dp))
                    .padding(horizontal = 16.dp, vertical = 10.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "所持コイン",
                        color = Color(0xFF90A4AE),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // The "%,d" pattern inserts a grouping separator for the default locale,
                        // since no Locale is passed. For example, 12345 coins shows as 12,345
                        // under an English locale.
                        Text(
                            text = "🪙 ${String.format("%,d", uiState.walletCoins)}",
                            color = Color(0xFFFFD700),
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Black,
                            fontFamily = FontFamily.Monospace
                        )
                        Text(
                            text = " 枚",
                            color = Color(0xFFECEFF1),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(12.dp))

            // High Resolution Cyber Capsule Pod Display
            Box(
                modifier = Modifier
                    .size(240.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .border(
                        width = 2.5.dp,
                        brush = Brush.sweepGradient(
                            listOf(Color(0xFF00E5FF), Color(0xFFFF1744), Color(0xFFFFD700), Color(0xFF00E5FF))
                        ),
                        shape = RoundedCornerShape(20.dp)
                    )
                    .shadow(16.dp, RoundedCornerShape(20.dp))
            ) {
                // ContentScale.Crop fills the whole 240 dp square and trims any part of the image
                // that does not fit its aspect ratio.
                Image(
                    painter = painterResource(id = R.drawable.img_gacha_capsule_pod),
                    contentDescription = "Cyber Gacha Capsule Pod Machine",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )

                // Spinning computing animation overlay during active drawing states
                if (uiState.isGachaPulling) {
                    // While isGachaPulling is true, a semi-transparent black layer with a spinner
                    // covers the image. It sits inside the clipped box, so it follows the rounded
                    // corners.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Color(0x99000000)),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(52.dp),
                                color = Color(0xFFFF1744),
                                strokeWidth = 4.dp
                            )
                            Spacer(modifier = Modifier.height(12.dp))
                            Text(
                                text = "カプセル排出中…！",
                                color = Color.White,
                                fontWeight = FontWeight.Bold,
                                fontSize = 14.sp
                            )
                        }
                    }
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            // Probability Ribbon Strip
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp),
                horizontalArrangement = Arrangement.SpaceAround,
                verticalAlignment = Alignment.Top
            ) {
                // The rates are fixed display strings and add up to 100% (1 + 5 + 14 + 30 + 50).
                // Nothing here reads them from the draw logic, so changing the real odds will not
                // update them.
                RarityBadgeSmall("UR", "1%", Color(0xFFFF1744))
                RarityBadgeSmall("SSR", "5%", Color(0xFFFFB300))
                RarityBadgeSmall("SR", "14%", Color(0xFFAB47BC))
                RarityBadgeSmall("R", "30%", Color(0xFF29B6F6))
                RarityBadgeSmall("N", "50%", Color(0xFF90A4AE))
            }

            Spacer(modifier = Modifier.height(20.dp))

            // Main Interactive Purchase Triggers Strip
            val canAfford1 = uiState.walletCoins >= 100 && !uiState.isGachaPulling
            // canAfford1 enables the single draw only when the wallet holds at least 100 coins and
            // no draw is running. For example, 850 coins enables this button but not the ten-draw
            // below, which needs 900. The isGachaPulling check keeps both buttons disabled until
            // the current draw finishes.
            Button(
                onClick = { onPullGacha(false) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp)
                    .shadow(6.dp, RoundedCornerShape(12.dp)),
                enabled = canAfford1,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF1E88E5),
                    disabledContainerColor = Color(0xFF263238)
                )
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        text = "💫 カプセルを1回ドローする（ガジェット1個抽選／100コイン）",
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            Spacer(modifier = Modifier.height(10.dp))

            val canAfford10 = uiState.walletCoins >= 900 && !uiState.isGachaPulling
            // canAfford10 applies the same rule with a 900-coin threshold. The animated border is
            // drawn outside the button's enabled state, so the gold glow also pulses over the grey
            // disabled colour.
            Button(
                onClick = { onPullGacha(true) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(64.dp)
                    .border(
                        width = 1.5.dp,
                        color = Color(0xFFFFD700).copy(alpha = glowAnim),
                        shape = RoundedCornerShape(12.dp)
                    )
                    .shadow(10.dp, RoundedCornerShape(12.dp)),
                enabled = canAfford10,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFFF1744),
                    disabledContainerColor = Color(0xFF263238)
                )
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // The label states its own price, so it must change together with the 900
                    // threshold in canAfford10 and canPull10.
                    Text(
                        text = "🌟 カプセルを10連ドローする（確定で1以上のレアアイテム1個確保！／900コイン）",
                        fontSize = 13.5.sp,
                        fontWeight = FontWeight.Black
                    )
                }
            }

            // Warning if coins are insufficient
            if (uiState.walletCoins < 100) {
                // The warning appears only below 100 coins, when neither draw is affordable.
                // Between 100 and 899 coins the ten-draw is disabled with no message.
                Spacer(modifier = Modifier.height(14.dp))
                Text(
                    text = "※ コインが不足しています。スロットでメダルを増やすか、タイトルでコイン補給を行ってください。",
                    color = Color(0xFFFF8A80),
                    textAlign = TextAlign.Center,
                    fontSize = 11.sp
                )
            }
        }

        // PULL RESULTS IMMERSIVE DIALOG PANEL
        val latestGachaResults = uiState.latestGachaResults
        // Copying latestGachaResults into a local val lets this null check smart-cast it to a
        // non-null list. A direct property read on the state object may not allow that cast.
        if (latestGachaResults != null) {
            // canPull1 and canPull10 compare coins only and do not look at isGachaPulling.
            // onPullAgain calls onDismissResults first and onPullGacha second, so the shown
            // results are handed back for clearing before the next draw of the chosen size is
            // requested.
            GachaResultsDialog(
                results = latestGachaResults,
                onDismiss = onDismissResults,
                onPullAgain = { isTen ->
                    onDismissResults()
                    onPullGacha(isTen)
                },
                canPull1 = uiState.walletCoins >= 100,
                canPull10 = uiState.walletCoins >= 900
            )
        }
    }
}

/**
 * Shows a small rarity tag in the given colour with its rate text centred beneath it. It is used
 * only by the static probability strip.
 */
@Composable
private fun RarityBadgeSmall(label: String, rate: String, color: Color) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(4.dp))
                .background(color)
                .padding(horizontal = 6.dp, vertical = 2.dp)
        ) {
            Text(text = label, color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Black)
        }
        Text(text = rate, color = Color(0xFFB0BEC5), fontSize = 9.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Shows a modal summary of one batch of results and offers to repeat a draw of the same size. It
 * keeps no state, so everything it shows comes from results, canPull1 and canPull10.
 */
@Composable
fun GachaResultsDialog(
    results: List<GachaPullResult>,
    onDismiss: () -> Unit,
    onPullAgain: (is10Pull: Boolean) -> Unit,
    canPull1: Boolean,
    canPull10: Boolean
) {
    // totalRefunded adds up duplicateRefund across all results, and newlyUnlockedCount counts the
    // entries marked isNew. For example, ten results with three new items and seven duplicates
    // refunding 20 each give 3 and 140. An empty list gives 0 for both values.
    val totalRefunded = results.sumOf { it.duplicateRefund }
    val newlyUnlockedCount = results.count { it.isNew }

    // onDismissRequest reuses onDismiss, so tapping outside the dialog or pressing back clears the
    // results the same way as the close button.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "🎉 ガジェット獲得結果！",
                    color = Color(0xFFFFD54F),
                    fontWeight = FontWeight.Black,
                    fontSize = 18.sp
                )
                // Each subtitle line appears only when its count is above zero. With no new items
                // and no refunds, only the heading is shown.
                if (newlyUnlockedCount > 0) {
                    Text(
                        text = "新規ガジェット $newlyUnlockedCount 個 獲得！",
                        color = Color(0xFF00E676),
                        fontWeight = FontWeight.Bold,
                        fontSize = 12.sp
                    )
                }
                if (totalRefunded > 0) {
                    Text(
                        text = "重複還元: 🪙 +$totalRefunded 枚 (所持コイン加算)",
                        color = Color(0xFFFFD700),
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 11.sp
                    )
                }
            }
        },
        text = {
            LazyVerticalGrid(
                columns = GridCells.Fixed(if (results.size == 1) 1 else 2),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(if (results.size == 1) 140.dp else 280.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // A single result gets one column in a 140 dp area. Any other count gets two
                // columns in a 280 dp area, so ten results form five rows and scroll inside the
                // grid if they overflow it. The index runs from 0 to size minus 1, so
                // results[index] always stays in range.
                items(results.size) { index ->
                    val pull = results[index]
                    GachaGadgetCard(pull = pull)
                }
            }
        },
        confirmButton = {
            Button(
                onClick = onDismiss,
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF00E5FF))
            ) {
                Text("閉じる", color = Color.White, fontWeight = FontWeight.Bold)
            }
        },
        dismissButton = {
            if (results.size == 10 && canPull10) {
                // The repeat button matches the size of the batch shown. Exactly 10 results with
                // canPull10 offers another ten-draw, and exactly 1 result with canPull1 offers
                // another single draw. Any other count, or too few coins, leaves only the close
                // button.
                Button(
                    onClick = { onPullAgain(true) },
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF1744))
                ) {
                    // This label and the single-draw label below state the same prices as the main
                    // buttons, so they must change along with the thresholds.
                    Text("10連を引き直す (-900枚)", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 11.sp)
                }
            } else if (results.size == 1 && canPull1) {
                Button(
                    onClick = { onPullAgain(false) },
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1E88E5))
                ) {
                    Text("1回引き直す (-100枚)", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 11.sp)
                }
            }
        },
        shape = RoundedCornerShape(16.dp),
        containerColor = Color(0xFF0C1220)
    )
}

/**
 * Renders one result as a card whose border and tag use the rarity colour. It shows a NEW marker
 * or the refund amount, then the item's emoji icon and its name.
 */
@Composable
private fun GachaGadgetCard(pull: GachaPullResult) {
    val gadget = pull.item
    // baseColor drives both the card border and the rarity tag background, so each card is
    // coloured consistently by rarity.
    val baseColor = Color(gadget.rarity.colorHex)

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xFF131B2C))
            .border(1.5.dp, baseColor, RoundedCornerShape(10.dp))
            .padding(8.dp)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .background(baseColor)
                        .padding(horizontal = 4.dp, vertical = 1.dp)
                ) {
                    Text(text = gadget.rarity.label, color = Color.White, fontSize = 9.sp, fontWeight = FontWeight.Black)
                }
                // A new item shows the NEW marker instead of a refund. Every other result shows
                // its duplicateRefund even when it is zero, which produces "+0枚".
                if (pull.isNew) {
                    Text(text = "✨ NEW!", color = Color(0xFF00E676), fontSize = 10.sp, fontWeight = FontWeight.Black)
                } else {
                    Text("+" + "${pull.duplicateRefund}枚", color = Color(0xFFFFD700), fontSize = 10.sp, fontWeight = FontWeight.Bold)
                }
            }
            Spacer(modifier = Modifier.height(4.dp))
            // Gadget icon emoji
            Text(text = gadget.iconEmoji, fontSize = 28.sp)
            Spacer(modifier = Modifier.height(2.dp))
            // The name is limited to one line with an ellipsis, so a long name cannot wrap and
            // make its card taller than the others in the grid.
            Text(
                text = gadget.nameJa,
                color = Color.White,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
