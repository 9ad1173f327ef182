/*
 * The first screen: the game's title, the wallet coins and one button each to the slot, the
 * gacha, the gadget collection, the daily coin refill, the machine guide and the system settings.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.CyberCyan
import com.example.ui.theme.DarkCabinetBg
import com.example.ui.theme.DarkSurface
import com.example.ui.theme.DarkSurfaceVariant
import com.example.ui.theme.ElectricGold
import com.example.ui.theme.GadgetRed
import com.example.ui.theme.GadgetRedDark
import com.example.ui.theme.TextSecondary
import com.example.viewmodel.AppScreen
import com.example.viewmodel.SlotUiState

/**
 * Changes no state itself: every button goes out through a callback, the screens through
 * onNavigate and the guide, settings and coin refill through their own lambdas, and the wallet and
 * pull count are read only from uiState.
 */
@Composable
fun TitleScreen(
    uiState: SlotUiState,
    onNavigate: (AppScreen) -> Unit,
    onOpenManual: () -> Unit,
    onOpenSettings: () -> Unit,
    onClaimDailyBonus: () -> Unit
) {
    // The vertical scroll lets all six buttons be reached on short screens, and the three-stop
    // gradient darkens the top and bottom around a lighter middle.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(DarkCabinetBg, DarkSurface, DarkCabinetBg)))
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(modifier = Modifier.height(24.dp))
        Text("PACHISLOT GADGET", color = GadgetRed, fontSize = 30.sp, fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace)
        Text("パチスロ × ガジェットガチャ", color = ElectricGold, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(20.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("所持コイン", color = TextSecondary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.width(10.dp))
            // "%,d" uses the grouping separator of the default locale, so 1000 appears as 1,000
            // where that separator is a comma; AppStartTest and NavigationTest look for exactly
            // that form.
            Text(
                text = "🪙 ${String.format("%,d", uiState.walletCoins)} 枚",
                color = ElectricGold,
                fontSize = 22.sp,
                fontWeight = FontWeight.Black,
                modifier = Modifier.testTag("title_wallet")
            )
        }
        Spacer(modifier = Modifier.height(24.dp))
        // Capping the width at 420 dp keeps the full-width buttons from stretching across wide
        // screens, and spacedBy puts 10 dp between each pair.
        Column(modifier = Modifier.widthIn(max = 420.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The third argument to each TitleButton is the testTag that the tests and launch
            // steps tap, so renaming one breaks any step that uses it.
            TitleButton("🎰 スロットを遊ぶ", GadgetRedDark, "btn_go_slot") { onNavigate(AppScreen.SLOT) }
            TitleButton("💊 ガジェットガチャ", Color(0xFF6A1B9A), "btn_go_gacha") { onNavigate(AppScreen.GACHA) }
            TitleButton("📚 ガジェット図鑑", Color(0xFF152033), "btn_go_collection") { onNavigate(AppScreen.COLLECTION) }
            // The "+300" is only part of the label; the amount actually added is decided by
            // whoever supplies onClaimDailyBonus, and NavigationTest expects the wallet to go from
            // 1,000 to 1,300.
            TitleButton("🎁 コイン補給 (+300枚)", Color(0xFF8D6E00), "btn_daily_bonus", onClaimDailyBonus)
            TitleButton("📖 遊技ガイド", DarkSurfaceVariant, "btn_open_manual", onOpenManual)
            TitleButton("⚙ システム設定", DarkSurfaceVariant, "btn_open_settings", onOpenSettings)
        }
        Spacer(modifier = Modifier.height(16.dp))
        Text("累計ガチャ ${uiState.totalGachaPulls}回", color = CyberCyan, fontSize = 12.sp)
    }
}

/**
 * Gives every title action the same full-width, 52 dp high rounded button; the tag is put on the
 * button itself so that a tap on it reaches onClick.
 */
@Composable
private fun TitleButton(label: String, color: Color, tag: String, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(52.dp).testTag(tag),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = color)
    ) {
        Text(label, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}
