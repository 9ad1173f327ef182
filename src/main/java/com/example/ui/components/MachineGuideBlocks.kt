/*
 * Holds the composable bodies of a guide for a slot machine game as lambda values in one object.
 * Each lambda draws one fixed block: a close icon, spec rows, bonus rows, a per-setting odds
 * table, bet-line rules, a reel stop note, a payout list and play tips. None of them takes
 * parameters or holds state, and all text and colors are literals, so each call renders the same
 * content. The odds table is the only block with logic: it loops over a list to derive each row's
 * label and colors. Several blocks hand row layout to InfoRow, LineRuleItem and PayoutRow.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.CyberCyan
import com.example.ui.theme.GadgetRed
import com.example.ui.theme.TextSecondary

/**
 * Kotlin initializes an object's vals once, on first access, so the same lambda instances are
 * reused on every later read instead of being rebuilt.
 */
object MachineGuideBlocks {

  /**
   * Close icon drawn in white; "Close" is passed as its content description for accessibility
   * services.
   */
  internal val closeIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Close,
        "Close",
        tint = Color.White,
    )
  }

  /**
   * Four label/value rows covering the machine type, when wins are announced, how they are
   * announced and the six setting levels.
   */
  internal val machineSpecRows: @Composable () -> Unit = {
    InfoRow("機種タイプ", "完全告知 ノーマルAタイプ (スマスロ)")
    InfoRow(
        "告知タイミング",
        "先告知 25% (レバーON時) / 後告知 75% (第3停止時)",
    )
    InfoRow("告知演出", "「ガコッ！」サウンド + GADGET告知ランプ点灯")
    InfoRow("設定段階", "設定1 〜 設定6 (6段階)")
  }

  /**
   * Four rows covering the two bonus kinds and their payouts, how bonus play proceeds, and the
   * hint shown when a bonus ends.
   */
  internal val bonusRows: @Composable () -> Unit = {
    InfoRow("BIG BONUS", "7・7・7 揃い (獲得枚数: 約252枚)")
    InfoRow("REGULAR BONUS", "7・7・BAR 揃い (獲得枚数: 約96枚)")
    InfoRow("ボーナス中消化", "2BET遊技 (毎ゲームぶどう揃い・14枚払出)")
    InfoRow("終了時示唆", "ボーナス終了時に上部ランプで設定示唆フラッシュ")
  }

  /**
   * Draws a six-column odds table: one bold header row, then one row per setting. Each row uses
   * SpaceBetween, so its cells spread across the full width.
   */
  internal val settingOddsTable: @Composable () -> Unit = {
    Row(
        modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
      // All header cells share one color, size and weight. Their order must match the order of the
      // Text cells in each data row below.
      Text(
          "設定",
          color = TextSecondary,
          fontSize = 11.sp,
          fontWeight = FontWeight.Bold,
      )
      Text(
          "BIG",
          color = TextSecondary,
          fontSize = 11.sp,
          fontWeight = FontWeight.Bold,
      )
      Text(
          "REG",
          color = TextSecondary,
          fontSize = 11.sp,
          fontWeight = FontWeight.Bold,
      )
      Text(
          "合算",
          color = TextSecondary,
          fontSize = 11.sp,
          fontWeight = FontWeight.Bold,
      )
      Text(
          "ぶどう",
          color = TextSecondary,
          fontSize = 11.sp,
          fontWeight = FontWeight.Bold,
      )
      Text(
          "出玉率",
          color = TextSecondary,
          fontSize = 11.sp,
          fontWeight = FontWeight.Bold,
      )
    }
    val settingRates: List<Pair<Triple<String, String, String>, Triple<String, String, String>>> =
        listOf(
            Pair(
                Triple("設定1", "1/273", "1/439"),
                Triple("1/168", "1/6.35", "97.2%")
            ),
            Pair(Triple("設定2", "1/269", "1/399"), Triple("1/161", "1/6.25", "98.8%")),
            Pair(Triple("設定3", "1/260", "1/331"), Triple("1/145", "1/6.15", "101.5%")),
            Pair(Triple("設定4", "1/249", "1/280"), Triple("1/132", "1/6.05", "104.2%")),
            Pair(Triple("設定5", "1/240", "1/255"), Triple("1/124", "1/5.90", "107.5%")),
            Pair(Triple("設定6", "1/229", "1/229"), Triple("1/114", "1/5.75", "111.0%")),
        )
    settingRates.forEachIndexed { index, item ->
      val level: Int = index + 1
      // Settings 5 and 6 are highlighted; setting 6 gets its own color
      val isHighSetting: Boolean = level >= 5
      // Branch order matters: level 6 is tested before isHighSetting, because level 6 also passes
      // the high check and would otherwise get the level 5 color. For example, index 4 gives level
      // 5 and the second branch, index 5 gives level 6 and the first branch, and indices 0 to 3
      // give white.
      val levelColor: Color = if (level == 6) {
        GadgetRed
      } else if (isHighSetting) {
        Color(0xFFFF9100)
      } else {
        Color.White
      }
      Row(
          modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
          horizontalArrangement = Arrangement.SpaceBetween,
      ) {
        // The label is built from level, which is index + 1, so it follows list order: the first
        // pair renders as 設定1.
        Text(
            "設定" + level,
            color = levelColor,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
        )
        // Data cells read the pair in the order first.second, first.third, second.first,
        // second.second, second.third, filling the BIG, REG, combined, grape and payout-rate
        // columns. Reordering the triple fields shifts values under the wrong headers.
        Text(
            item.first.second,
            color = Color.White,
            fontSize = 11.sp,
        )
        Text(
            item.first.third,
            color = Color(0xFFFFB74D),
            fontSize = 11.sp,
        )
        Text(
            item.second.first,
            color = CyberCyan,
            fontSize = 11.sp,
        )
        Text(
            item.second.second,
            color = Color(0xFFEA80FC),
            fontSize = 11.sp,
        )
        // The payout-rate cell reuses isHighSetting, so levels 5 and 6 share one highlight color
        // here while levels 1 to 4 stay white.
        Text(
            item.second.third,
            color = if (isHighSetting) {
              Color(0xFF00E676)
            } else {
              Color.White
            },
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
        )
      }
    }
  }

  /**
   * Intro text on how bet size changes the active lines, then a 6 dp gap, then one LineRuleItem
   * for each bet level from 1 to 3, each with its own accent color.
   */
  internal val betLineRules: @Composable () -> Unit = {
    Text(
        "本機はBET数によって有効ライン数が変化します。操作パネルの1B/2B/3Bボタンで自由に選択可能です。",
        color = Color(0xFFCBD5E1),
        fontSize = 12.sp,
        lineHeight = 18.sp,
    )
    Spacer(
        Modifier.height(6.dp)
    )
    LineRuleItem(
        "1 BET",
        "中段 1ライン有効",
        CyberCyan,
        "中段の水平ラインのみ有効。チェリーも中段停止時のみ有効。",
    )
    LineRuleItem(
        "2 BET",
        "水平 3ライン有効",
        Color(0xFFFFD600),
        "上段・中段・下段の3ラインが有効。斜めラインは無効。ボーナス中推奨。",
    )
    LineRuleItem(
        "3 BET",
        "全 5ライン有効 (通常時推奨)",
        GadgetRed,
        "上段・中段・下段・右下がり・右上がりの全5ラインが有効。",
    )
  }

  /**
   * A single note on the reel slip control: reels slide up to four frames, matching symbols never
   * line up when nothing is won, and bonus symbols line up when stopped within four frames.
   */
  internal val reelControlNote: @Composable () -> Unit = {
    Text(
        "★ 実機と同じ最大4コマ滑り制御を完全搭載！\n・内部非当選時は、有効・非有効ライン問わず7・7・BARや小役が絶対に揃わないよう自動で滑ります。\n・ボーナス当選時は、4コマ以内に目押しすれば必ず揃います。",
        color = TextSecondary,
        fontSize = 12.sp,
        lineHeight = 18.sp,
    )
  }

  /**
   * Seven PayoutRow entries, one per winning combination, ordered from the two bonuses down to the
   * small wins, each with its own color.
   */
  internal val payoutTable: @Composable () -> Unit = {
    PayoutRow(
        "RED 7 (7・7・7)",
        "BIG BONUS",
        "約252枚獲得",
        GadgetRed,
    )
    PayoutRow(
        "REG (7・7・BAR)",
        "REG BONUS",
        "約96枚獲得",
        Color(0xFFFF9100),
    )
    PayoutRow(
        "CHERRY (左リール)", "チェリー", "2枚 (左枠内有効)", Color(0xFFFF5252)
    )
    PayoutRow(
        "BELL (ベル・ベル・ベル)",
        "ベル",
        "8枚 (小役)",
        Color(0xFFFFD600),
    )
    PayoutRow(
        "GRAPE (ぶどう・ぶどう・ぶどう)",
        "ぶどう",
        "7枚 (メイン小役)",
        Color(0xFFE040FB),
    )
    PayoutRow(
        "REPLAY (リプレイ×3)",
        "リプレイ",
        "再遊技 (0枚消費)",
        CyberCyan,
    )
    PayoutRow(
        "CHIP (チップ・チップ・チップ)",
        "チップ",
        "10枚 (レア役)",
        Color(0xFF38BDF8),
    )
  }

  /**
   * Step-by-step aiming guide for the left reel with the outcome of each stop position. Newline
   * characters break it into lines inside one Text.
   */
  internal val aimingSteps: @Composable () -> Unit = {
    Text(
        "【手順1】左リール枠上〜中段にBAR図柄を狙う。\n・左リール枠内にチェリー停止時 → チェリー獲得（2枚払出）！\n　チェリーはボーナスの大チャンス（前兆）！当選期待度は約20%〜35%（設定差あり）！第3停止でGADGETランプが光ればボーナス確定！\n・BAR下段停止時 → ハズレ or リプレイ or ぶどう or ベル。\n【手順2】中・右リールは適当押しでOK（全小役を完全フォロー）！",
        color = Color(0xFFCBD5E1),
        fontSize = 12.sp,
        lineHeight = 19.sp,
    )
  }

  /**
   * Tips on the reach sound, the lamp that confirms a bonus, and which symbols to aim for on a BIG
   * versus a REG.
   */
  internal val playTips: @Composable () -> Unit = {
    Text(
        "・左・中リールに「7」が一直線に並ぶと、ピキィィーン！と7テンパイ音が鳴り響きます！\n・GADGETランプが点灯したらボーナス確定！\n・BIGなら全リールに「7」、REGなら右リールに「BAR」を狙って揃えましょう！",
        color = TextSecondary,
        fontSize = 12.sp,
        lineHeight = 19.sp,
    )
  }
}
