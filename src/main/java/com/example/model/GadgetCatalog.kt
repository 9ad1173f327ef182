/*
 * Every gadget that the gacha can give. drawRandomGadget first draws a rarity by
 * GadgetRarity.weight (N 50 %, R 30 %, SR 14 %, SSR 5 %, UR 1 %), then one gadget of that rarity
 * with equal chance; forceSr limits the rarity draw to SR, SSR and UR.
 */
package com.example.model

import kotlin.random.Random

object GadgetCatalog {
    val allGadgets: List<GadgetItem> = listOf(
        GadgetItem("n_coin_polisher", "メダル磨きクロス", "Medal Polisher", GadgetRarity.N, "メンテナンス",
            "メダルをピカピカに磨く布。", "ホールの片隅で代々受け継がれてきた一枚。", "🧽", "見た目の輝きが少しだけ増す"),
        GadgetItem("n_lucky_dice", "ラッキーダイス", "Lucky Dice", GadgetRarity.N, "お守り",
            "いつも6が出る気がするサイコロ。", "設定6を夢見る打ち手のポケットの定番。", "🎲", "気分が少し上がる"),
        GadgetItem("n_grape_charm", "ぶどうストラップ", "Grape Charm", GadgetRarity.N, "お守り",
            "ぶどう柄の小さなストラップ。", "ぶどうが揃うたびに揺れるという。", "🍇", "ぶどうを数える楽しみが増える"),
        GadgetItem("r_cyber_visor", "サイバーバイザー", "Cyber Visor", GadgetRarity.R, "ウェアラブル",
            "リールの流れがくっきり見えるバイザー。", "目押し職人が夜な夜な改造を重ねた試作品。", "🥽", "目押しの集中力アップ"),
        GadgetItem("r_medal_magnet", "メダルマグネット", "Medal Magnet", GadgetRarity.R, "ツール",
            "こぼれたメダルを吸い寄せる磁石。", "床に落ちた一枚も逃さない。", "🧲", "メダル回収がはかどる"),
        GadgetItem("r_neon_headset", "ネオンヘッドセット", "Neon Headset", GadgetRarity.R, "ウェアラブル",
            "ガコッ音だけを拾うヘッドセット。", "告知音を聞き逃したくない一心で作られた。", "🎧", "告知音がよく聞こえる"),
        GadgetItem("sr_plasma_lever", "プラズマレバー", "Plasma Lever", GadgetRarity.SR, "パーツ",
            "叩くと青白く光るレバー。", "雷の夜にだけ組み上がったという伝説の部品。", "⚡", "レバーオンの爽快感アップ"),
        GadgetItem("sr_hologram_reel", "ホログラムリール", "Hologram Reel", GadgetRarity.SR, "パーツ",
            "空中に浮かぶ小さなリール。", "研究所から持ち出された謎の試作品。", "🌀", "リールを眺める楽しさが倍増"),
        GadgetItem("ssr_golden_crown", "黄金のクラウン", "Golden Crown", GadgetRarity.SSR, "トロフィー",
            "BIGを射止めた者だけが被れる王冠。", "連チャンの王に贈られてきた至宝。", "👑", "ボーナス時の気分が最高潮"),
        GadgetItem("ur_rainbow_core", "虹色ガジェットコア", "Rainbow Core", GadgetRarity.UR, "伝説",
            "虹色に脈打つ謎のエネルギー核。", "すべてのガジェットの源とされる伝説の核。", "🌈", "持つだけで設定6の予感")
    )

    fun drawRandomGadget(forceSr: Boolean): GadgetItem {
        val rarities = GadgetRarity.values().filter { !forceSr || it.ordinal >= GadgetRarity.SR.ordinal }
        var roll = Random.nextInt(rarities.sumOf { it.weight })
        val rarity = rarities.first { roll -= it.weight; roll < 0 }
        return allGadgets.filter { it.rarity == rarity }.random()
    }
}
