/*
 * Saves game progress and settings in one private SharedPreferences file. The wallet is set up on
 * its first read: loadInitialWalletCoins marks the first launch and writes the default balances,
 * and the slot-credit methods read and write that same wallet key. Gadget ownership is stored as a
 * set of IDs plus a counter key per ID, and gacha pulls are stored as a running total. Every write
 * uses apply(), so later reads see the new value at once while the disk write happens in the
 * background.
 */
package com.example.model

import android.content.Context

class GameStorageRepository(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun loadInitialWalletCoins(): Int {
        // A missing flag means first launch. resetAllData writes the flag back as true, so a reset
        // never goes through this branch.
        val hasLaunched = prefs.getBoolean(KEY_FIRST_LAUNCH, false)
        if (!hasLaunched) {
            prefs.edit()
                .putBoolean(KEY_FIRST_LAUNCH, true)
                .putInt(KEY_WALLET_COINS, DEFAULT_INITIAL_STARTER_COINS)
                .putInt(KEY_SLOT_CREDITS, DEFAULT_INITIAL_CREDITS)
                .apply()
            return DEFAULT_INITIAL_STARTER_COINS
        }
        // 負の値が保存されていた場合は 0 に補正して保存し直す
        val rawCoins = prefs.getInt(KEY_WALLET_COINS, DEFAULT_INITIAL_STARTER_COINS)
        return if (rawCoins < 0) {
            prefs.edit().putInt(KEY_WALLET_COINS, 0).apply()
            0
        } else {
            rawCoins
        }
    }

    fun saveWalletCoins(coins: Int) {
        prefs.edit().putInt(KEY_WALLET_COINS, coins).apply()
    }

    // Slot credits share the wallet coin storage
    fun loadSlotCredits(): Int = loadInitialWalletCoins()
    /**
     * Writes straight to the wallet key, so the next loadInitialWalletCoins returns this value.
     */
    fun saveSlotCredits(credits: Int) { saveWalletCoins(credits) }

    fun loadUnlockedGadgetIds(): Set<String> {
        // toSet() copies the stored set, so callers never hold the instance that SharedPreferences
        // returned.
        val set = prefs.getStringSet(KEY_UNLOCKED_GADGET_IDS, emptySet())?.toSet() ?: emptySet()
        return set
    }

    /**
     * Returns true only when the ID was not already unlocked, but the count rises on every call.
     * For example, the first call for an ID gives true and count 1, and a second call gives false
     * and count 2.
     */
    fun recordGadgetAcquired(gadgetId: String): Boolean {
        val current = loadUnlockedGadgetIds().toMutableSet()
        val isNew = !current.contains(gadgetId)
        current.add(gadgetId)

        val currentCount = prefs.getInt(KEY_GADGET_COUNT_PREFIX + gadgetId, 0)

        // The set and the counter go into one editor, so both changes are applied together.
        prefs.edit()
            .putStringSet(KEY_UNLOCKED_GADGET_IDS, current)
            .putInt(KEY_GADGET_COUNT_PREFIX + gadgetId, currentCount + 1)
            .apply()
        return isNew
    }

    fun getGadgetCount(gadgetId: String): Int = prefs.getInt(KEY_GADGET_COUNT_PREFIX + gadgetId, 0)

    /**
     * Adds count to the stored total, so a total of 5 and a count of 10 stores 15.
     */
    fun incrementGachaPulls(count: Int) {
        val current = prefs.getInt(KEY_TOTAL_GACHA_PULLS, 0)
        prefs.edit().putInt(KEY_TOTAL_GACHA_PULLS, current + count).apply()
    }

    fun getTotalGachaPulls(): Int = prefs.getInt(KEY_TOTAL_GACHA_PULLS, 0)

    fun isMuted(): Boolean = prefs.getBoolean(KEY_IS_MUTED, false)

    fun saveMuted(muted: Boolean) {
        prefs.edit().putBoolean(KEY_IS_MUTED, muted).apply()
    }

    /**
     * Defaults to true when the key has never been written.
     */
    fun isKeepScreenOnDuringAuto(): Boolean = prefs.getBoolean(KEY_KEEP_SCREEN_ON, true)

    fun saveKeepScreenOnDuringAuto(keepScreenOn: Boolean) {
        prefs.edit().putBoolean(KEY_KEEP_SCREEN_ON, keepScreenOn).apply()
    }

    fun isVibrationEnabled(): Boolean = prefs.getBoolean(KEY_IS_VIBRATION_ENABLED, true)

    fun saveVibrationEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_IS_VIBRATION_ENABLED, enabled).apply()
    }

    /**
     * Wipes every key, including unlocked gadgets, counts and the pull total, then rewrites the
     * first-launch flag, default balances and default settings in the same edit.
     */
    fun resetAllData() {
        prefs.edit()
            .clear()
            .putBoolean(KEY_FIRST_LAUNCH, true)
            .putInt(KEY_WALLET_COINS, DEFAULT_INITIAL_STARTER_COINS)
            .putInt(KEY_SLOT_CREDITS, DEFAULT_INITIAL_CREDITS)
            .putBoolean(KEY_IS_MUTED, false)
            .putBoolean(KEY_KEEP_SCREEN_ON, true)
            .putBoolean(KEY_IS_VIBRATION_ENABLED, true)
            .apply()
    }

    companion object {
        private const val PREFS_NAME = "pachislot_game_save_data"
        private const val KEY_WALLET_COINS = "wallet_coins"
        private const val KEY_SLOT_CREDITS = "slot_machine_credits"
        private const val KEY_UNLOCKED_GADGET_IDS = "unlocked_gadget_ids"
        private const val KEY_GADGET_COUNT_PREFIX = "gadget_count_"
        private const val KEY_TOTAL_GACHA_PULLS = "total_gacha_pulls"
        private const val KEY_FIRST_LAUNCH = "has_first_launched"
        private const val KEY_IS_MUTED = "is_sound_muted"
        private const val KEY_KEEP_SCREEN_ON = "keep_screen_on_auto"
        private const val KEY_IS_VIBRATION_ENABLED = "is_vibration_enabled"
        const val DEFAULT_INITIAL_STARTER_COINS = 1000
        /**
         * Equal to the starter coins, so both balance keys start at 1000.
         */
        const val DEFAULT_INITIAL_CREDITS = DEFAULT_INITIAL_STARTER_COINS
    }
}
