/*
 * The gadget collection: every gadget of GadgetCatalog with its rarity, shown unlocked or still
 * locked from uiState.unlockedGadgetIds, the unlocked count and the total gacha pulls, with
 * buttons back to the title and on to the gacha.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.GadgetCatalog
import com.example.ui.theme.CyberCyan
import com.example.ui.theme.DarkBorder
import com.example.ui.theme.DarkCabinetBg
import com.example.ui.theme.DarkSurface
import com.example.ui.theme.ElectricGold
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary
import com.example.viewmodel.AppScreen
import com.example.viewmodel.SlotUiState

/**
 * Draws straight from uiState and keeps no state of its own beyond the scroll position; both
 * buttons only hand an AppScreen to onNavigate, so the caller decides how the screen changes.
 */
@Composable
fun GadgetCollectionScreen(
    uiState: SlotUiState,
    onNavigate: (AppScreen) -> Unit
) {
    val gadgets = GadgetCatalog.allGadgets
    // Counts catalog entries rather than the size of the id set, so an id matching no catalog
    // gadget adds nothing and the figure can never exceed gadgets.size; with a catalog of 10,
    // three matching ids and one stray id, the header reads 3 / 10.
    val unlockedCount = gadgets.count { it.id in uiState.unlockedGadgetIds }
    // The background comes before verticalScroll so it fills the whole screen, and the padding
    // comes after it so the inset scrolls along with the rows.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(DarkCabinetBg)
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Button(onClick = { onNavigate(AppScreen.TITLE) }, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1E283D))) {
                Text("🏠 タイトル", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
            Button(onClick = { onNavigate(AppScreen.GACHA) }, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF6A1B9A))) {
                Text("💊 ガチャへ", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
        Spacer(modifier = Modifier.height(10.dp))
        Text("📚 ガジェット図鑑", color = ElectricGold, fontSize = 20.sp, fontWeight = FontWeight.Black)
        // NavigationTest compares this line letter for letter (for example "収集 0 / 10 ・ 累計ガチャ
        // 0回"), so any change to its wording or spacing breaks those checks.
        Text("収集 $unlockedCount / ${gadgets.size} ・ 累計ガチャ ${uiState.totalGachaPulls}回", color = CyberCyan, fontSize = 13.sp)
        Spacer(modifier = Modifier.height(10.dp))
        // Rows follow the catalog's own order, and locked gadgets keep their place, so the list
        // does not reorder as gadgets are unlocked.
        gadgets.forEach { gadget ->
            val unlocked = gadget.id in uiState.unlockedGadgetIds
            // The rarity's colorHex gives one colour that is used both for the unlocked border and
            // for the rarity label on the right.
            val rarityColor = Color(gadget.rarity.colorHex)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(DarkSurface)
                    .border(1.dp, if (unlocked) rarityColor else DarkBorder, RoundedCornerShape(10.dp))
                    .padding(10.dp)
                    .testTag("collection_${gadget.id}"),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A locked row hides the icon, the name and the effect text, but the rarity label
                // is still drawn, so a player can see how rare a missing gadget is.
                Text(if (unlocked) gadget.iconEmoji else "🔒", fontSize = 24.sp)
                Spacer(modifier = Modifier.width(10.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(if (unlocked) gadget.nameJa else "？？？ (未入手)", color = if (unlocked) TextPrimary else TextSecondary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    if (unlocked) Text(gadget.effectDescription, color = TextSecondary, fontSize = 11.sp)
                }
                Text(gadget.rarity.label, color = rarityColor, fontSize = 13.sp, fontWeight = FontWeight.Black)
            }
        }
    }
}
