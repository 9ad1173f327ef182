/*
 * The system settings dialog: switches for mute, keep-screen-on during autoplay and vibration,
 * each showing the value in uiState, and an all-reset button that asks once more before it wipes
 * the save.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.CyberCyan
import com.example.ui.theme.DarkSurface
import com.example.ui.theme.GadgetRed
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary
import com.example.viewmodel.SlotUiState

@Composable
fun SystemSettingsDialog(
    uiState: SlotUiState,
    onToggleMute: (Boolean) -> Unit,
    onToggleKeepScreenOn: (Boolean) -> Unit,
    onToggleVibration: (Boolean) -> Unit,
    onPerformAllReset: () -> Unit,
    onDismiss: () -> Unit
) {
    var confirmReset by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("⚙ システム設定", color = CyberCyan, fontWeight = FontWeight.Black, fontSize = 18.sp) },
        text = {
            Column {
                SettingSwitchRow("サウンド消音", uiState.isMuted, "switch_mute", onToggleMute)
                SettingSwitchRow("オート中は画面を消灯しない", uiState.keepScreenOnDuringAuto, "switch_keep_screen_on", onToggleKeepScreenOn)
                SettingSwitchRow("バイブレーション", uiState.isVibrationEnabled, "switch_vibration", onToggleVibration)
                Spacer(modifier = Modifier.height(12.dp))
                if (!confirmReset) {
                    Button(
                        onClick = { confirmReset = true },
                        modifier = Modifier.fillMaxWidth().testTag("btn_all_reset"),
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF37474F))
                    ) {
                        Text("オールリセット", color = Color.White, fontWeight = FontWeight.Bold)
                    }
                } else {
                    Text("コイン・ガジェット・設定をすべて初期化します。よろしいですか？", color = GadgetRed, fontSize = 12.sp)
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                        TextButton(onClick = { confirmReset = false }) { Text("やめる", color = TextSecondary) }
                        Button(
                            onClick = {
                                confirmReset = false
                                onPerformAllReset()
                            },
                            modifier = Modifier.testTag("btn_confirm_reset"),
                            colors = ButtonDefaults.buttonColors(containerColor = GadgetRed)
                        ) {
                            Text("リセットする", color = Color.White, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss, modifier = Modifier.testTag("btn_close_settings")) { Text("閉じる", color = CyberCyan) }
        },
        shape = RoundedCornerShape(16.dp),
        containerColor = DarkSurface
    )
}

@Composable
private fun SettingSwitchRow(label: String, checked: Boolean, tag: String, onChange: (Boolean) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = TextPrimary, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange, modifier = Modifier.testTag(tag))
    }
}
