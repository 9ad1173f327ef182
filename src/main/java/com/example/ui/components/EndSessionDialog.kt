/*
 * The end-of-session dialog: the session's figures with the machine's setting revealed, a button
 * that moves to a new machine and one that closes the dialog and goes on playing.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.DarkSurface
import com.example.ui.theme.ElectricGold
import com.example.ui.theme.GadgetRed
import com.example.ui.theme.TextSecondary

@Composable
fun EndSessionDialog(
    settingLevel: Int,
    totalGames: Int,
    bbCount: Int,
    rbCount: Int,
    netMedals: Int,
    grapeHits: Int,
    onChangeMachine: () -> Unit,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("🏁 遊技終了・結果発表", color = ElectricGold, fontWeight = FontWeight.Black, fontSize = 18.sp) },
        text = {
            Column {
                Text("この台の設定は… 設定$settingLevel", color = GadgetRed, fontWeight = FontWeight.Black, fontSize = 16.sp)
                InfoRow("総ゲーム数", "${totalGames}G")
                InfoRow("BIG回数", "${bbCount}回")
                InfoRow("REG回数", "${rbCount}回")
                InfoRow("ぶどう回数", "${grapeHits}回")
                InfoRow("差枚数", (if (netMedals > 0) "+" else "") + "${netMedals}枚")
            }
        },
        confirmButton = {
            Button(
                onClick = onChangeMachine,
                modifier = Modifier.testTag("btn_change_machine"),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = GadgetRed)
            ) {
                Text("台を移動する", color = Color.White, fontWeight = FontWeight.Bold)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("続けて遊ぶ", color = TextSecondary) }
        },
        shape = RoundedCornerShape(16.dp),
        containerColor = DarkSurface
    )
}
