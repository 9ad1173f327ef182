/*
 * Runs a pachislot-style slot game, its wallet and its gadget gacha for an Android UI, which
 * observes one StateFlow of SlotUiState. A game moves through these steps: a bet method, then
 * onLever, which runs the hidden lottery and may carry a bonus. Each reel then passes through
 * calculateSlipStop and onReelFinishedStopping, and once all three are down, evaluateWinningLines
 * and handlePaylinesResult pay out, start or end a bonus, and re-bet. The hidden lottery fields
 * and the reel arrays live outside the state flow and are shared by the lever, stop and result
 * steps, so those steps must run in that order. Wallet, credits, gadgets and preferences are saved
 * through GameStorageRepository as they change, but storage is null until initialize runs, so
 * earlier saves do nothing. The autoplay coroutine polls gameState and calls the same entry points
 * a player would.
 */
package com.example.viewmodel

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.audio.PachislotSoundPlayer
import com.example.model.BonusHistoryItem
import com.example.model.BonusType
import com.example.model.GameStorageRepository
import com.example.model.InternalFlag
import com.example.model.MachineSetting
import com.example.model.Payline
import com.example.model.ReelControlEngine
import com.example.model.ReelStrips
import com.example.model.ReelSymbol
import com.example.model.SettingSuggestionPattern
import com.example.model.SlumpPoint
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.random.Random

class SlotViewModel : ViewModel() {
    
    /**
     * Every mutation goes through update, which builds a new copy from the current value, so
     * readers always see a whole SlotUiState rather than a half-changed one.
     */
    internal val _uiState = MutableStateFlow(SlotUiState())
    val uiState: StateFlow<SlotUiState> = _uiState.asStateFlow()

    /**
     * Mute is held both by the player and by SlotUiState.isMuted; toggleMute reads the player's
     * flag, so every mute change writes both, as setMuted and toggleMute do.
     */
    val soundPlayer = PachislotSoundPlayer()

    // 各リールの停止位置（中段インデックス 0～20）を保持
    val stoppedCenterIndices = IntArray(3) { 0 }

    // リールの回転状態
    val isReelSpinning = BooleanArray(3) { false }
    /**
     * A reel is stopping from calculateSlipStop until onReelFinishedStopping; isReelSpinning stays
     * true for that whole window, so a reel is free to stop only when it is spinning and not
     * stopping.
     */
    val isReelStopping = BooleanArray(3) { false }

    // 内部抽選時の隠し状態保持
    var internalFlag = InternalFlag.NONE
        /**
         * Written only by the lottery at each lever and by the reset paths, and read by
         * calculateSlipStop, the lamp message and the bonus history label.
         */
        private set
    /**
     * Holds a drawn bonus until its symbols line up. Games whose lottery gives replay, grape,
     * plain cherry, bell, chip or nothing leave it in place; a bonus lineup, a bonus game or a
     * reset clears it.
     */
    var bonusCarriedOver = BonusType.NONE
        private set
    /**
     * onLever reads value 1 right after the lottery, and onReelFinishedStopping reads value 2 once
     * all reels are down; bonus games and resets set it back to 0.
     */
    private var notificationPendingTiming = 0 // 0: なし, 1: レバーON時に告知, 2: 全リール停止後に告知

    /**
     * Set to the pattern drawn at each bonus lineup, the same value handed to the UI as
     * activeSettingSuggestion.
     */
    private var pendingSettingSuggestion: SettingSuggestionPattern? = null

    /**
     * Only one autoplay loop runs at a time: startAutoPlay cancels any earlier job before
     * launching, and both stop paths cancel the job and clear it.
     */
    private var autoPlayJob: Job? = null

    /**
     * Null until initialize, so every storage?. call made before then saves nothing.
     */
    internal var storage: GameStorageRepository? = null
    /**
     * Makes initialize run its body only once for the life of this ViewModel.
     */
    private var isInitialized = false

    /**
     * Repeated by autoBetNextGame in manual play outside a bonus; each bet method updates it
     * before charging credits.
     */
    private var lastSelectedBet: Int = 3

    /**
     * True while a replay's free 3-bet waits for the lever, so that bet can't be changed for a
     * refund of medals never paid; the lever and the resets clear it.
     */
    private var isReplayBet = false

    /**
     * Stays null when the device service cannot be obtained, which turns vibrate into a no-op.
     */
    private var vibrator: Vibrator? = null

    /**
     * Loads saved preferences, coins and gadgets, looks up the vibrator and seeds the first
     * machine. Credits start equal to the saved wallet count, and a random setting level is drawn
     * for this session.
     */
    fun initialize(context: Context) {
        if (isInitialized) return
        isInitialized = true
        
        val repo = GameStorageRepository(context)
        storage = repo
        
        // 永続化データの読み込み
        val savedWallet = repo.loadInitialWalletCoins()
        repo.loadSlotCredits()
        val savedGadgets = repo.loadUnlockedGadgetIds()
        val savedPulls = repo.getTotalGachaPulls()
        
        val savedMuted = repo.isMuted()
        val savedKeepScreenOn = repo.isKeepScreenOnDuringAuto()
        val savedVibration = repo.isVibrationEnabled()
        // Applies the saved mute flag to the player before any sound can play.
        soundPlayer.setMuted(savedMuted)

        try {
            // From API 31 (S) the vibrator comes from VibratorManager, and older releases use the
            // deprecated VIBRATOR_SERVICE. Any exception leaves vibrator null and play goes on
            // without vibration.
            vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vibratorManager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
                vibratorManager?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            }
        } catch (e: Exception) {
            // 振動サービスが取得できない端末では振動なしで続行
        }

        // 初期停止位置の設定
        stoppedCenterIndices[0] = 0
        // Starting center positions 0, 4 and 2 are only the faces shown before the first spin;
        // every later reel stop overwrites them.
        stoppedCenterIndices[1] = 4
        stoppedCenterIndices[2] = 2
        
        // The level is hidden from the player and feeds both MachineSetting.get in the lottery and
        // the suggestion table drawn at each bonus.
        val initialSetting = MachineSetting.pickRandomSetting()
        _uiState.update { 
            it.copy(
                walletCoins = savedWallet,
                unlockedGadgetIds = savedGadgets,
                totalGachaPulls = savedPulls,
                credits = savedWallet, // 全てのコインを台に投入する形にする
                betAmount = 0,
                payoutAmount = 0,
                gameState = GameState.BET_READY,
                currentSettingLevel = initialSetting,
                showEndSessionDialog = false,
                isMuted = savedMuted,
                keepScreenOnDuringAuto = savedKeepScreenOn,
                isVibrationEnabled = savedVibration,
                winningPaylines = emptyList(),
                notificationMessage = "STANDBY"
            ) 
        }
    }

    // 振動動作に関するユーザー設定のON/OFF状態を参照しながらデバイス振動を呼び出します。
    fun vibrate(durationMs: Long, amplitude: Int = 200) {
        // The user toggle is read from the current state on every call, so setVibrationEnabled
        // takes effect at once.
        if (!_uiState.value.isVibrationEnabled) return
        try {
            vibrator?.let { vib ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // createOneShot accepts amplitudes from 1 to 255, so the value is clamped: 300
                    // becomes 255 and 0 becomes 1. Before API 26 only the duration is used.
                    vib.vibrate(VibrationEffect.createOneShot(durationMs, amplitude.coerceIn(1, 255)))
                } else {
                    @Suppress("DEPRECATION")
                    vib.vibrate(durationMs)
                }
            }
        } catch (e: Exception) {
            // デバイス不一致やサービス取得のエラーを安全に無視
        }
    }

    // ミュートトグル操作
    fun toggleMute() {
        // The new value comes from the player's own flag, not from uiState, and is then written to
        // the player, storage and UI state so that all three agree.
        val newMuted = !soundPlayer.isMuted
        soundPlayer.setMuted(newMuted)
        storage?.saveMuted(newMuted)
        _uiState.update { it.copy(isMuted = newMuted) }
    }

    // 設定画面からミュートステータスを直接設定
    fun setMuted(muted: Boolean) {
        soundPlayer.setMuted(muted)
        storage?.saveMuted(muted)
        _uiState.update { it.copy(isMuted = muted) }
    }

    // 設定画面から画面ON設定を設定
    fun setKeepScreenOnDuringAuto(keepScreenOn: Boolean) {
        // This class only stores and exposes this flag; nothing here acts on it.
        storage?.saveKeepScreenOnDuringAuto(keepScreenOn)
        _uiState.update { it.copy(keepScreenOnDuringAuto = keepScreenOn) }
    }

    // 振動ON/OFF設定
    fun setVibrationEnabled(enabled: Boolean) {
        // vibrate checks the mirrored state value, so turning this off silences every later haptic
        // call.
        storage?.saveVibrationEnabled(enabled)
        _uiState.update { it.copy(isVibrationEnabled = enabled) }
    }

    // 全てのデータを初期化する機能（情報画面から実行）
    fun performAllReset() {
        // Autoplay and any fanfare are stopped first so the loop does not keep betting on the
        // state that is about to be replaced.
        stopAutoPlay()
        soundPlayer.stopActiveFanfare()
        storage?.resetAllData()
        
        val newSetting = MachineSetting.pickRandomSetting()
        
        // The hidden lottery state is cleared as well, so no carried bonus or pending notice leaks
        // into the new session.
        internalFlag = InternalFlag.NONE
        bonusCarriedOver = BonusType.NONE
        notificationPendingTiming = 0
        isReplayBet = false
        
        // Keeps the player in step with isMuted = false in the rebuilt state.
        soundPlayer.setMuted(false)
        
        // The state is rebuilt from SlotUiState defaults rather than copied, so counters,
        // histories, the active bonus and gameState all return to their defaults, while wallet and
        // credits restart at 1000.
        _uiState.update {
            SlotUiState(
                currentScreen = AppScreen.TITLE,
                walletCoins = 1000,
                unlockedGadgetIds = emptySet(),
                totalGachaPulls = 0,
                credits = 1000,
                currentSettingLevel = newSetting,
                showEndSessionDialog = false,
                isMuted = false,
                keepScreenOnDuringAuto = true,
                isVibrationEnabled = true,
                notificationMessage = "すべての遊技データをオールリセットしました"
            )
        }
    }

    // オートプレイ切り替え操作
    fun toggleAutoPlay() {
        // The flag is written before startAutoPlay because the loop's while condition reads
        // isAutoPlay; if it were still false the new loop would end on its first check.
        val newAutoPlayState = !_uiState.value.isAutoPlay
        _uiState.update { it.copy(isAutoPlay = newAutoPlayState) }
        if (newAutoPlayState) {
            startAutoPlay()
        } else {
            autoPlayJob?.cancel()
            autoPlayJob = null
        }
    }

    // 画面をナビゲーション
    fun navigateTo(screen: AppScreen) {
        _uiState.update { it.copy(currentScreen = screen) }
    }

    // 投入操作（クレジットが50枚未満の時に所持コインからメダルを投入する）
    fun insertMedals(amount: Int = 50) {
        // Tops credits up toward a cap of 50. The wallet already counts the credits, so only its
        // coins beyond them move, min(needed, amount, wallet - credits): credits 0 and wallet 30
        // after a cash-out give needed 50, so 30 coins move and leave credits 30 and wallet 0.
        val state = _uiState.value
        val needed = 50 - state.credits
        if (needed <= 0) {
            _uiState.update { it.copy(notificationMessage = "クレジットは満タン(50枚)です") }
            return
        }

        // 所持コインからクレジットに引き出す場合
        if (state.walletCoins > 0) {
            val insertAmount = minOf(needed, minOf(amount, state.walletCoins - state.credits))
            if (insertAmount > 0) {
                val nextCredits = state.credits + insertAmount
                val nextWallet = state.walletCoins - insertAmount
                
                storage?.saveSlotCredits(nextCredits)
                storage?.saveWalletCoins(nextWallet)

                _uiState.update {
                    it.copy(
                        credits = nextCredits,
                        walletCoins = nextWallet,
                        notificationMessage = "所持コインから${insertAmount}枚を投入しました (残${nextWallet}枚)"
                    )
                }
                soundPlayer.playBet()

                // A top-up made in BET_READY bets at once through onMaxBet, which charges the
                // credits just added.
                if (_uiState.value.gameState == GameState.BET_READY) {
                    onMaxBet()
                }
                return
            }
        }

        // 所持コインが無い場合の救済処置
        val refillAmount = minOf(needed, amount)
        // Reached when the wallet holds no coins beyond the credits. Credits are replaced by
        // min(needed, amount) rather than increased, and the wallet is left as it is; from 0
        // credits with the default amount this gives 50.
        storage?.saveSlotCredits(refillAmount)
        _uiState.update {
            it.copy(
                credits = refillAmount,
                notificationMessage = "緊急メダル${refillAmount}枚を補給しました"
            )
        }
        soundPlayer.playBet()

        if (_uiState.value.gameState == GameState.BET_READY) {
            onMaxBet()
        }
    }

    // ガジェットメダル券ガチャの抽選処理
    fun pullGacha(isTenPull: Boolean) {
        // One draw costs 100 coins and ten cost 900. The call is ignored when the wallet is short
        // or a pull is running, and isGachaPulling stays true until the delayed draw finishes.
        val state = _uiState.value
        val unitCost = if (isTenPull) 900 else 100
        val drawCount = if (isTenPull) 10 else 1

        if (state.walletCoins < unitCost || state.isGachaPulling) return

        // メダルを消費し、コイン残高を減らす
        val newWallet = state.walletCoins - unitCost
        // Coins are charged and saved before the animation delay, so the cost stands even if the
        // coroutine is cancelled with the ViewModel before any gadget is saved.
        storage?.saveWalletCoins(newWallet)

        _uiState.update {
            it.copy(
                walletCoins = newWallet,
                credits = newWallet,
                latestGachaResults = null,
                isGachaPulling = true
            )
        }

        soundPlayer.playLever()
        vibrate(50, 180)

        viewModelScope.launch {
            pullGachaResults(drawCount, isTenPull, newWallet, state)
        }
    }

    // ガチャ結果のモーダルを閉じる
    fun dismissGachaResults() {
        _uiState.update { it.copy(latestGachaResults = null) }
    }

    // デイリーボーナス受け取り処理
    fun claimDailyBonus() {
        // Adds a flat 300 coins on each call; this method keeps no record of earlier claims.
        val claimAmount = 300
        val newWallet = _uiState.value.walletCoins + claimAmount
        storage?.saveWalletCoins(newWallet)
        
        soundPlayer.playPayoutTick()
        vibrate(30, 100)
        
        _uiState.update {
            it.copy(
                walletCoins = newWallet,
                credits = newWallet,
                notificationMessage = "ボーナスコイン ${claimAmount}枚を獲得しました！"
            )
        }
    }

    // 台からメダルを精算・クレジットを所持コインに移動する機能
    fun cashOutCreditsToWallet() {
        // Moves every credit into the wallet and saves credits as 0, and does nothing at zero
        // credits. The bets already write the credits into walletCoins, so the wallet keeps its
        // count: 42 credits and 42 coins become 0 credits and 42 coins.
        val state = _uiState.value
        if (state.credits <= 0) return

        val movedAmount = state.credits
        val newWallet = state.walletCoins
        
        storage?.saveSlotCredits(0)
        storage?.saveWalletCoins(newWallet)

        soundPlayer.playPayoutTick()
        vibrate(40, 120)

        _uiState.update {
            it.copy(
                credits = 0,
                walletCoins = newWallet,
                notificationMessage = "精算完了: ${movedAmount}枚を所持コインへ移動しました"
            )
        }
    }

    /**
     * Acts only while autoplay is on, so calling it from a reset, a machine change or the
     * end-session dialog has no effect when autoplay is off.
     */
    fun stopAutoPlay() {
        if (_uiState.value.isAutoPlay) {
            _uiState.update { it.copy(isAutoPlay = false) }
            autoPlayJob?.cancel()
            autoPlayJob = null
        }
    }

    /**
     * Opening the dialog halts autoplay first so no game starts behind it; closing it only hides
     * the dialog and clears isEndSessionPending.
     */
    fun openEndSessionDialog(fromMachineChange: Boolean) {
        if (fromMachineChange) {
            stopAutoPlay()
        }
        _uiState.update { it.copy(showEndSessionDialog = fromMachineChange, isEndSessionPending = fromMachineChange) }
    }

    // ホールの新しい台に移動する（設定・内部状態を再抽選しリセットする機能）
    fun moveToNewMachine() {
        // Keeps wallet, gadgets, pull count, the screen, the mute flag and the saved settings, and
        // rebuilds every other field from SlotUiState defaults. As initialize does, it loads the
        // whole wallet into credits.
        stopAutoPlay()
        soundPlayer.stopActiveFanfare()
        
        val newSetting = MachineSetting.pickRandomSetting()
        
        // 内部状態を完全リセットし、新しい台の設定を抽選
        internalFlag = InternalFlag.NONE
        bonusCarriedOver = BonusType.NONE
        notificationPendingTiming = 0
        isReplayBet = false
        
        _uiState.update {
            SlotUiState(
                walletCoins = it.walletCoins,
                unlockedGadgetIds = it.unlockedGadgetIds,
                totalGachaPulls = it.totalGachaPulls,
                credits = it.walletCoins,
                currentSettingLevel = newSetting,
                showEndSessionDialog = false,
                isMuted = it.isMuted,
                currentScreen = it.currentScreen,
                keepScreenOnDuringAuto = it.keepScreenOnDuringAuto,
                isVibrationEnabled = it.isVibrationEnabled,
                notificationMessage = "新しい台へ移動しました！"
            )
        }
        
        // 着席時にはMAXベットを試みる
        onMaxBet()
    }

    // ============================================================================================
    // ゲーム進行ベット操作
    // ============================================================================================
    
    fun onBet1() {
        // Accepted in BET_READY, LEVER_READY and BONUS_WIN_SHOW. In LEVER_READY it only changes a
        // bet already placed; otherwise it starts a new game by charging one credit, clearing the
        // last payout and highlights, and moving to LEVER_READY.
        val state = _uiState.value
        if (state.gameState != GameState.BET_READY && state.gameState != GameState.LEVER_READY && state.gameState != GameState.BONUS_WIN_SHOW) return

        // Lowering to 1 refunds the difference: from a 3-bet, diff is 2, so credits rise by 2 and
        // totalMedalsIn falls by 2.
        if (state.gameState == GameState.LEVER_READY) {
            if (state.betAmount == 1 || isReplayBet) return
            val diff = state.betAmount - 1
            lastSelectedBet = 1
            soundPlayer.playBet()
            vibrate(20, 80)
            
            // Credits are floored at 0, and the same number is saved and shown as both credits and
            // walletCoins.
            val newCredits = maxOf(0, state.credits + diff)
            storage?.saveWalletCoins(newCredits)
            storage?.saveSlotCredits(newCredits)

            _uiState.update { it.copy(betAmount = 1, credits = newCredits, totalMedalsIn = it.totalMedalsIn - diff, walletCoins = newCredits, notificationMessage = "1BET") }
            return
        }

        lastSelectedBet = 1
        soundPlayer.playBet()
        vibrate(20, 80)

        // With 0 credits the bet still goes through and credits stay at 0 because of the floor.
        val newCredits = maxOf(0, state.credits - 1)
        storage?.saveWalletCoins(newCredits)
        storage?.saveSlotCredits(newCredits)

        _uiState.update { 
            it.copy(
                betAmount = 1, 
                credits = newCredits, 
                payoutAmount = 0,
                totalMedalsIn = it.totalMedalsIn + 1,
                gameState = GameState.LEVER_READY,
                winningPaylines = emptyList(),
                notificationMessage = "1BET",
                walletCoins = newCredits
            ) 
        }
    }

    fun onBet2() {
        val state = _uiState.value
        if (state.gameState != GameState.BET_READY && state.gameState != GameState.LEVER_READY && state.gameState != GameState.BONUS_WIN_SHOW) return

        // diff is signed: from a 1-bet it is +1 and charges a credit, and from a 3-bet it is -1,
        // so subtracting it refunds one credit.
        if (state.gameState == GameState.LEVER_READY) {
            if (state.betAmount == 2 || isReplayBet) return
            val diff = 2 - state.betAmount
            lastSelectedBet = 2
            soundPlayer.playBet()
            vibrate(25, 90)
            
            val newCredits = maxOf(0, state.credits - diff)
            storage?.saveWalletCoins(newCredits)
            storage?.saveSlotCredits(newCredits)

            _uiState.update { it.copy(betAmount = 2, credits = newCredits, totalMedalsIn = it.totalMedalsIn + diff, walletCoins = newCredits, notificationMessage = "2BET") }
            return
        }

        lastSelectedBet = 2
        soundPlayer.playBet()
        vibrate(25, 90)

        val newCredits = maxOf(0, state.credits - 2)
        storage?.saveWalletCoins(newCredits)
        storage?.saveSlotCredits(newCredits)

        _uiState.update { 
            it.copy(
                betAmount = 2, 
                credits = newCredits, 
                payoutAmount = 0,
                totalMedalsIn = it.totalMedalsIn + 2,
                gameState = GameState.LEVER_READY,
                winningPaylines = emptyList(),
                notificationMessage = "2BET",
                walletCoins = newCredits
            ) 
        }
    }

    /**
     * The maximum is 2 during a bonus and 3 otherwise, the same 2-bet that autoBetNextGame places
     * in bonus games.
     */
    fun onMaxBet() {
        val state = _uiState.value
        if (state.gameState != GameState.BET_READY && state.gameState != GameState.LEVER_READY && state.gameState != GameState.BONUS_WIN_SHOW) return

        val targetBet = if (state.activeBonus != BonusType.NONE) 2 else 3

        if (state.gameState == GameState.LEVER_READY) {
            if (state.betAmount == targetBet || isReplayBet) return
            // Uses the same signed diff as onBet2: outside a bonus, raising a 1-bet gives diff 2
            // and charges two more credits.
            val diff = targetBet - state.betAmount
            lastSelectedBet = targetBet
            soundPlayer.playBet()
            vibrate(30, 100)
            
            val newCredits = maxOf(0, state.credits - diff)
            storage?.saveWalletCoins(newCredits)
            storage?.saveSlotCredits(newCredits)

            _uiState.update { 
                it.copy(
                    betAmount = targetBet, 
                    credits = newCredits, 
                    totalMedalsIn = it.totalMedalsIn + diff,
                    walletCoins = newCredits,
                    notificationMessage = if (it.activeBonus != BonusType.NONE) "ボーナス中 (2BET)" else "3BET (MAX BET)"
                ) 
            }
            return
        }

        lastSelectedBet = targetBet
        soundPlayer.playBet()
        vibrate(30, 100)

        val newCredits = maxOf(0, state.credits - targetBet)
        storage?.saveWalletCoins(newCredits)
        storage?.saveSlotCredits(newCredits)

        _uiState.update { 
            it.copy(
                betAmount = targetBet, 
                credits = newCredits, 
                payoutAmount = 0,
                totalMedalsIn = it.totalMedalsIn + targetBet,
                gameState = GameState.LEVER_READY,
                winningPaylines = emptyList(),
                notificationMessage = if (it.activeBonus != BonusType.NONE) "ボーナス中 (2BET)" else "3BET (MAX BET)",
                walletCoins = newCredits
            ) 
        }
    }

    // 前回のベットを再現するオートベット機能
    fun autoBetNextGame() {
        // Starts a new bet only from BET_READY or BONUS_WIN_SHOW, so it never changes a bet
        // already placed. Bonus games always use onBet2, autoplay outside a bonus always uses
        // onMaxBet, and manual play repeats lastSelectedBet.
        val state = _uiState.value
        if (state.gameState != GameState.BET_READY && state.gameState != GameState.BONUS_WIN_SHOW) return

        if (state.activeBonus != BonusType.NONE) {
            onBet2()
        } else {
            // オートプレイ中は毎回必ずMAXベットを適用する仕様
            if (state.isAutoPlay) {
                onMaxBet()
            } else {
                when (lastSelectedBet) {
                    1 -> onBet1()
                    2 -> onBet2()
                    else -> onMaxBet()
                }
            }
        }
    }

    // ============================================================================================
    // レバーON・抽選・リール回転処理
    // ============================================================================================
    fun onLever() {
        // Runs only from LEVER_READY. The lottery must come before the lamp check and before the
        // reels are marked spinning, because the lever notice and the later slip calculations both
        // read the flags it sets.
        val state = _uiState.value
        if (state.gameState != GameState.LEVER_READY) return
        isReplayBet = false

        // レバー音と振動
        soundPlayer.playLever()
        vibrate(60, 180)

        // 内部抽選
        performInternalLottery()

        // 告知ランプの点灯（レバーON時告知の場合）
        if (notificationPendingTiming == 1) {
            // Lever-time notices always pass true to the lamp; only the premium center cherry also
            // plays the big bonus fanfare here.
            triggerNotificationLamp(true)
            // プレミアム中段チェリー時はファンファーレも鳴らす
            if (internalFlag == InternalFlag.PREMIUM_CENTER_CHERRY) {
                soundPlayer.playBigBonusFanfare()
                vibrate(100, 255)
            }
        }

        // リールの起動
        isReelSpinning[0] = true
        // All three reels start spinning and none is stopping; calculateSlipStop relies on these
        // flags to know which reels can still be stopped.
        isReelSpinning[1] = true
        isReelSpinning[2] = true
        isReelStopping[0] = false
        isReelStopping[1] = false
        isReelStopping[2] = false

        // totalGames counts every game, while currentGamesSinceBonus counts only games outside a
        // bonus and goes back to 0 when a bonus lines up.
        val nextGames = state.totalGames + 1
        val nextCurrent = if (state.activeBonus == BonusType.NONE) state.currentGamesSinceBonus + 1 else state.currentGamesSinceBonus

        _uiState.update {
            it.copy(
                gameState = GameState.SPINNING,
                totalGames = nextGames,
                currentGamesSinceBonus = nextCurrent,
                notificationMessage = "",
                spinTriggerCounter = it.spinTriggerCounter + 1 // UIアニメーションのトリガー
            )
        }
    }

    /**
     * Draws one value in [0, 1) and walks a cumulative table in the order replay, grape, cherry,
     * bell, chip, BB, RB. If replayProb were 0.14 and grapeProb 0.16, a draw of 0.20 would pass
     * replay (0.20 ≥ 0.14) and land on grape (0.20 < 0.30). A draw past the summed entries falls
     * through to the final block.
     */
    private fun performInternalLottery() {
        val setting = MachineSetting.get(_uiState.value.currentSettingLevel)
        val currentBonus = _uiState.value.activeBonus

        // ボーナス中は常にぶどう扱い
        if (currentBonus != BonusType.NONE) {
            // In a bonus every game is flagged GRAPE without a draw, and the carry and notice are
            // cleared, so no new bonus can be won inside a bonus.
            internalFlag = InternalFlag.GRAPE
            bonusCarriedOver = BonusType.NONE
            notificationPendingTiming = 0
            return
        }

        val randomVal = Random.nextDouble()
        var currentTotalProb = 0.0

        // 再遊技
        currentTotalProb += setting.replayProb
        // The replay, bell and chip branches leave bonusCarriedOver and notificationPendingTiming
        // untouched, so a carried bonus and its pending notice stay in force.
        if (randomVal < currentTotalProb) {
            internalFlag = InternalFlag.REPLAY
            return
        }

        // ぶどう
        currentTotalProb += setting.grapeProb
        if (randomVal < currentTotalProb) {
            internalFlag = InternalFlag.GRAPE
            // grapeCount and cherryCount count drawn flags, not symbols lined up on the reels.
            _uiState.update { it.copy(grapeCount = it.grapeCount + 1) }
            return
        }

        // チェリー
        currentTotalProb += setting.cherryProb
        if (randomVal < currentTotalProb) {
            _uiState.update { it.copy(cherryCount = it.cherryCount + 1) }

            // チェリーからのボーナス重複当選判定
            val isDupRand = Random.nextDouble()
            // A cherry carries a bonus with probability cherryBonusRate. Of those, 60% are BB and
            // 40% RB, and 2.5% of the BB cases become the premium center cherry, which is 0.6 ×
            // 0.025 = 1.5% of all bonus cherries.
            if (isDupRand < setting.cherryBonusRate) {
                // BB:RB = 6:4で振り分け
                val isBigDup = Random.nextDouble() < 0.6
                // BB重複時の2.5%で中段チェリー
                val isCenterPremium = isBigDup && Random.nextDouble() < 0.025
                
                // The premium case is announced at the lever; ordinary bonus cherries are
                // announced only after all reels stop.
                if (isCenterPremium) {
                    internalFlag = InternalFlag.PREMIUM_CENTER_CHERRY
                    bonusCarriedOver = BonusType.BIG_BONUS
                    notificationPendingTiming = 1 // レバーON時告知
                } else {
                    internalFlag = if (isBigDup) InternalFlag.BB_CHERRY else InternalFlag.RB_CHERRY
                    bonusCarriedOver = if (isBigDup) BonusType.BIG_BONUS else BonusType.REGULAR_BONUS
                    notificationPendingTiming = 2 // 全リール停止後に告知
                }
            } else {
                // A plain cherry clears the pending notice but keeps any carried bonus.
                internalFlag = InternalFlag.CHERRY
                notificationPendingTiming = 0
            }
            return
        }

        // ベル
        currentTotalProb += setting.bellProb
        if (randomVal < currentTotalProb) {
            internalFlag = InternalFlag.BELL
            return
        }

        // チップ
        currentTotalProb += setting.chipProb
        if (randomVal < currentTotalProb) {
            internalFlag = InternalFlag.CHIP
            return
        }

        // BB単独
        currentTotalProb += setting.bbProb
        // A standalone bonus replaces any bonus already carried and gets its notice timing from
        // decideNotificationTiming.
        if (randomVal < currentTotalProb) {
            internalFlag = InternalFlag.BB_STANDALONE
            bonusCarriedOver = BonusType.BIG_BONUS
            decideNotificationTiming()
            return
        }

        // RB単独
        currentTotalProb += setting.rbProb
        if (randomVal < currentTotalProb) {
            internalFlag = InternalFlag.RB_STANDALONE
            bonusCarriedOver = BonusType.REGULAR_BONUS
            decideNotificationTiming()
            return
        }

        // 前ゲームから引いてきたボーナスが持ち越されていたか判定
        if (bonusCarriedOver != BonusType.NONE) {
            // No table entry matched. A carried bonus switches to the lever notice, so onLever
            // lights the lamp on this same pull if it is not lit yet, and internalFlag keeps its
            // earlier value; without a carried bonus the flag becomes NONE.
            notificationPendingTiming = 1 // 持ち越し中はレバーON時に告知
        } else {
            internalFlag = InternalFlag.NONE
            notificationPendingTiming = 0
        }
    }

    /**
     * Random.nextInt(100) gives 0 to 99, so 0 to 24 (25 of 100) choose the lever notice and the
     * rest the after-stop notice.
     */
    private fun decideNotificationTiming() {
        // 単独当選時の告知タイミング判定。25%の確率でレバーON時告知。
        notificationPendingTiming = if (Random.nextInt(100) < 25) 1 else 2
    }

    // 告知ランプ点灯（通称ガコッ）演出。未点灯時のみ実行
    private fun triggerNotificationLamp(isPremium: Boolean = false) {
        // Does nothing while the lamp is lit, so repeated notices for the same carried bonus play
        // the sound and vibration once. The message depends on internalFlag at call time, which
        // marks cherry-duplicate wins.
        if (!_uiState.value.isLampLit) {
            soundPlayer.playGako(isPremium)
            vibrate(280, 255)
            _uiState.update {
                it.copy(
                    isLampLit = true,
                    showNotificationBanner = true,
                    lampFlashEffect = true,
                    notificationMessage = if (internalFlag == InternalFlag.BB_CHERRY || internalFlag == InternalFlag.RB_CHERRY) {
                        "★ チェリー重複当選！ GADGET告知ランプ点灯！ ★"
                    } else {
                        "ガコッ！ GADGET告知ランプ点灯！"
                    }
                )
            }
        }
    }

    // ストップ押下時のすべり計算を行い、停止予定位置を記録する
    fun calculateSlipStop(reelIndex: Int, currentFrame: Float): ReelControlEngine.SlipResult {
        // Maps the UI frame into 0 to 20 even when it is negative or above 20, dropping the
        // fraction: 25.7 gives 4.7 + 21 = 25.7, then 25 % 21 = 4, and -3.4 gives 17.6, then 17.
        val frameInt = ((currentFrame % ReelStrips.REEL_SIZE) + ReelStrips.REEL_SIZE).toInt() % ReelStrips.REEL_SIZE
        
        // Reels that already have a stop target count as stopped here, so the engine treats only
        // this reel and the reels not yet pressed as spinning.
        val isActuallySpinning = BooleanArray(3) {
            isReelSpinning[it] && !isReelStopping[it]
        }

        val slip = ReelControlEngine.calculateSlip(
            reelIndex,
            frameInt,
            internalFlag,
            bonusCarriedOver,
            _uiState.value.betAmount,
            stoppedCenterIndices,
            isActuallySpinning,
            _uiState.value.activeBonus != BonusType.NONE
        )

        // The target is stored at once, before the reel visibly stops, so a stop pressed while
        // this reel is still sliding sees its position. onReelFinishedStopping later overwrites it
        // with the frame the UI reports.
        stoppedCenterIndices[reelIndex] = slip.targetFrame
        isReelStopping[reelIndex] = true
        return slip
    }

    /**
     * Marks the reel fully stopped and records the reported frame; each reel plays its own stop
     * sound and vibration.
     */
    fun onReelFinishedStopping(reelIndex: Int, finalFrame: Int) {
        stoppedCenterIndices[reelIndex] = finalFrame
        isReelStopping[reelIndex] = false
        isReelSpinning[reelIndex] = false

        soundPlayer.playStop()
        vibrate(35, 140)

        // 2リール停止時にテンパイ音チェック
        val stoppedCount = stoppedCenterIndices.indices.count { !isReelSpinning[it] }
        if (stoppedCount == 2) {
            checkAndPlayTenpai()
        }

        // 全リールが停止完了した時の最終結果判定
        if (!isReelSpinning[0] && !isReelSpinning[1] && !isReelSpinning[2]) {
            // Result handling runs in a coroutine because the delayed lamp and the payout count-up
            // suspend. gameState keeps its previous value until handlePaylinesResult changes it.
            viewModelScope.launch {
                val isBonusMode = _uiState.value.activeBonus != BonusType.NONE
                if (!isBonusMode) {
                    // An after-stop notice lights the lamp 100 ms after the last reel, then waits
                    // 80 ms more before lines are evaluated; a pending notice with no carried
                    // bonus does nothing.
                    if (notificationPendingTiming == 2 && bonusCarriedOver != BonusType.NONE) {
                        // 遅延させて点灯させる特別演出
                        delay(100)
                        triggerNotificationLamp(false)
                        delay(80)
                    }
                }
                
                // 役が揃ったかの判定と処理
                val wonLines = evaluateWinningLines()
                handlePaylinesResult(wonLines)
            }
        } else {
            // Until all three reels are down the game is REEL_STOPPING, and autoplay keeps
            // requesting stops in that state.
            _uiState.update { it.copy(gameState = GameState.REEL_STOPPING) }
        }
    }

    /**
     * Skipped in bonus games. It looks only at the center row of the left and center reels, and
     * two RED_7 there play the tenpai sound without checking whether any line can still complete.
     */
    private fun checkAndPlayTenpai() {
        val isBonusMode = _uiState.value.activeBonus != BonusType.NONE
        if (isBonusMode) return

        // 左・中の中段が停止済みであること
        if (!isReelSpinning[0] && !isReelSpinning[1]) {
            val leftMid = ReelStrips.LEFT_REEL[stoppedCenterIndices[0]]
            val centerMid = ReelStrips.CENTER_REEL[stoppedCenterIndices[1]]

            if (leftMid == ReelSymbol.RED_7 && centerMid == ReelSymbol.RED_7) {
                soundPlayer.playTenpai()
                vibrate(90, 180)
                _uiState.update { it.copy(notificationMessage = "ピキィィーン！ 7テンパイ！") }
            }
        }
    }

    // 有効ライン上の入賞シンボル判定
    private fun evaluateWinningLines(): List<Pair<Int, ReelSymbol>> {
        // Checks only the lines Payline.activeLines allows for the current bet and returns at most
        // one (line id, symbol) pair. Combinations are tried in a fixed priority (red 7, BAR,
        // replay, grape, bell, chip, left cherry), so the first match hides any lower win on
        // another line.
        val leftIdx = stoppedCenterIndices[0]
        val centerIdx = stoppedCenterIndices[1]
        val rightIdx = stoppedCenterIndices[2]

        val currentBetAmount = _uiState.value.betAmount
        val lines = Payline.activeLines(currentBetAmount)

        // ボーナス中（2BET時）は常にぶどう揃いとして扱う
        val isBonusMode = _uiState.value.activeBonus != BonusType.NONE
        // In a bonus the result is always grape. A real grape line is highlighted if one exists,
        // otherwise CENTER if it is active, otherwise the first active line; handlePaylinesResult
        // pays a fixed amount in bonus games anyway.
        if (isBonusMode) {
            val highlightLine = lines.find { line ->
                val l = ReelStrips.LEFT_REEL[(leftIdx + line.leftRow + ReelStrips.REEL_SIZE) % ReelStrips.REEL_SIZE]
                // Row offsets are added to the center index and wrapped around the 21-stop strip,
                // and the + 21 keeps negative offsets in range: index 0 with an offset of -1 gives
                // (0 - 1 + 21) % 21 = 20.
                val c = ReelStrips.CENTER_REEL[(centerIdx + line.centerRow + ReelStrips.REEL_SIZE) % ReelStrips.REEL_SIZE]
                val r = ReelStrips.RIGHT_REEL[(rightIdx + line.rightRow + ReelStrips.REEL_SIZE) % ReelStrips.REEL_SIZE]
                l == ReelSymbol.GRAPE && c == ReelSymbol.GRAPE && r == ReelSymbol.GRAPE
            } ?: lines.find { it == Payline.CENTER } ?: lines.first() // 揃いが無ければ中段ライン、それも無ければ先頭ライン
            
            return listOf(highlightLine.id to ReelSymbol.GRAPE)
        }

        // 1. 赤7揃い
        for (line in lines) {
            val ls = ReelStrips.LEFT_REEL[(leftIdx + line.leftRow + ReelStrips.REEL_SIZE) % ReelStrips.REEL_SIZE]
            val cs = ReelStrips.CENTER_REEL[(centerIdx + line.centerRow + ReelStrips.REEL_SIZE) % ReelStrips.REEL_SIZE]
            val rs = ReelStrips.RIGHT_REEL[(rightIdx + line.rightRow + ReelStrips.REEL_SIZE) % ReelStrips.REEL_SIZE]
            if (ls == ReelSymbol.RED_7 && cs == ReelSymbol.RED_7 && rs == ReelSymbol.RED_7) {
                return listOf(line.id to ReelSymbol.RED_7)
            }
        }

        // 2. BAR揃い（赤7-赤7-BARを含む）
        for (line in lines) {
            val ls = ReelStrips.LEFT_REEL[(leftIdx + line.leftRow + ReelStrips.REEL_SIZE) % ReelStrips.REEL_SIZE]
            val cs = ReelStrips.CENTER_REEL[(centerIdx + line.centerRow + ReelStrips.REEL_SIZE) % ReelStrips.REEL_SIZE]
            val rs = ReelStrips.RIGHT_REEL[(rightIdx + line.rightRow + ReelStrips.REEL_SIZE) % ReelStrips.REEL_SIZE]
            // Red 7, red 7 and a BAR on the right count as a BAR line (regular bonus), checked
            // only after no line has three red 7s.
            if ((ls == ReelSymbol.RED_7 && cs == ReelSymbol.RED_7 && rs == ReelSymbol.BAR) || 
                (ls == ReelSymbol.BAR && cs == ReelSymbol.BAR && rs == ReelSymbol.BAR)) {
                return listOf(line.id to ReelSymbol.BAR)
            }
        }

        // 3. リプレイ揃い
        for (line in lines) {
            val ls = ReelStrips.LEFT_REEL[(leftIdx + line.leftRow + ReelStrips.REEL_SIZE) % ReelStrips.REEL_SIZE]
            val cs = ReelStrips.CENTER_REEL[(centerIdx + line.centerRow + ReelStrips.REEL_SIZE) % ReelStrips.REEL_SIZE]
            val rs = ReelStrips.RIGHT_REEL[(rightIdx + line.rightRow + ReelStrips.REEL_SIZE) % ReelStrips.REEL_SIZE]
            if (ls == ReelSymbol.REPLAY && cs == ReelSymbol.REPLAY && rs == ReelSymbol.REPLAY) {
                return listOf(line.id to ReelSymbol.REPLAY)
            }
        }

        // 4. ぶどう揃い
        for (line in lines) {
            val ls = ReelStrips.LEFT_REEL[(leftIdx + line.leftRow + ReelStrips.REEL_SIZE) % ReelStrips.REEL_SIZE]
            val cs = ReelStrips.CENTER_REEL[(centerIdx + line.centerRow + ReelStrips.REEL_SIZE) % ReelStrips.REEL_SIZE]
            val rs = ReelStrips.RIGHT_REEL[(rightIdx + line.rightRow + ReelStrips.REEL_SIZE) % ReelStrips.REEL_SIZE]
            if (ls == ReelSymbol.GRAPE && cs == ReelSymbol.GRAPE && rs == ReelSymbol.GRAPE) {
                return listOf(line.id to ReelSymbol.GRAPE)
            }
        }

        // 5. ベル揃い
        for (line in lines) {
            val ls = ReelStrips.LEFT_REEL[(leftIdx + line.leftRow + ReelStrips.REEL_SIZE) % ReelStrips.REEL_SIZE]
            val cs = ReelStrips.CENTER_REEL[(centerIdx + line.centerRow + ReelStrips.REEL_SIZE) % ReelStrips.REEL_SIZE]
            val rs = ReelStrips.RIGHT_REEL[(rightIdx + line.rightRow + ReelStrips.REEL_SIZE) % ReelStrips.REEL_SIZE]
            if (ls == ReelSymbol.BELL && cs == ReelSymbol.BELL && rs == ReelSymbol.BELL) {
                return listOf(line.id to ReelSymbol.BELL)
            }
        }

        // 6. チップ揃い
        for (line in lines) {
            val ls = ReelStrips.LEFT_REEL[(leftIdx + line.leftRow + ReelStrips.REEL_SIZE) % ReelStrips.REEL_SIZE]
            val cs = ReelStrips.CENTER_REEL[(centerIdx + line.centerRow + ReelStrips.REEL_SIZE) % ReelStrips.REEL_SIZE]
            val rs = ReelStrips.RIGHT_REEL[(rightIdx + line.rightRow + ReelStrips.REEL_SIZE) % ReelStrips.REEL_SIZE]
            if (ls == ReelSymbol.CHIP && cs == ReelSymbol.CHIP && rs == ReelSymbol.CHIP) {
                return listOf(line.id to ReelSymbol.CHIP)
            }
        }

        // 7. 左リールチェリー単独
        for (line in lines) {
            // A cherry needs only the left reel symbol on an active line; the center and right
            // reels are not read.
            val ls = ReelStrips.LEFT_REEL[(leftIdx + line.leftRow + ReelStrips.REEL_SIZE) % ReelStrips.REEL_SIZE]
            if (ls == ReelSymbol.CHERRY) {
                return listOf(line.id to ReelSymbol.CHERRY)
            }
        }

        // An empty list means no win, and handlePaylinesResult then pays nothing.
        return emptyList()
    }

    /**
     * Has three outcomes. A bonus line starts a bonus and stops in BONUS_WIN_SHOW with no payout
     * and no automatic bet; a bonus game pays a fixed 14; any other game pays small wins or a
     * replay through executePayout. Every path updates the lamp and the slump graph.
     */
    private suspend fun handlePaylinesResult(wonLines: List<Pair<Int, ReelSymbol>>) {
        var winPayout = 0
        var isReplayTriggered = false
        var bonusTriggered = BonusType.NONE
        
        val linesToHighlight = wonLines.map { it.first }

        // symbol.payout3 gives the amount for grape, bell, chip and cherry; RED_7 and BAR pay
        // nothing here but set the bonus type, and REPLAY only sets the flag.
        for ((_, symbol) in wonLines) {
            when (symbol) {
                ReelSymbol.RED_7 -> bonusTriggered = BonusType.BIG_BONUS
                ReelSymbol.BAR -> bonusTriggered = BonusType.REGULAR_BONUS
                ReelSymbol.REPLAY -> isReplayTriggered = true
                ReelSymbol.GRAPE -> winPayout += symbol.payout3
                ReelSymbol.BELL -> winPayout += symbol.payout3
                ReelSymbol.CHIP -> winPayout += ReelSymbol.CHIP.payout3
                ReelSymbol.CHERRY -> winPayout += symbol.payout3
            }
        }

        val currentState = _uiState.value

        // ボーナス図柄が揃った場合
        if (bonusTriggered != BonusType.NONE) {
            // With the carry cleared, the lamp is no longer held lit and the next after-stop check
            // has nothing to announce.
            bonusCarriedOver = BonusType.NONE // ボーナス成立時は持ち越しクリア
            val isBB = bonusTriggered == BonusType.BIG_BONUS

            // 設定示唆パターンの抽選
            val gottenSettingPattern = determineSettingSuggestionPattern(currentState.currentSettingLevel)

            pendingSettingSuggestion = gottenSettingPattern

            // サウンド演出と告知サウンド再生
            if (isBB) soundPlayer.playBigBonusFanfare() else soundPlayer.playRegularBonusFanfare()
            soundPlayer.playSettingSuggestionSound(gottenSettingPattern.isRainbow)
            vibrate(500, 255)

            // History items are prepended, so bonusHistory runs newest first. The duplicate label
            // is used only for BB_CHERRY and RB_CHERRY; every other flag gets the standalone
            // label.
            val trackedBonusHistoryItem = BonusHistoryItem(
                System.currentTimeMillis(),
                currentState.currentGamesSinceBonus, // 当選時点のボーナス間ゲーム数
                bonusTriggered,
                gottenSettingPattern,
                if (internalFlag != InternalFlag.BB_CHERRY && internalFlag != InternalFlag.RB_CHERRY) "単独当選" else "チェリー重複"
            )
            val newHistory = listOf(trackedBonusHistoryItem) + currentState.bonusHistory

            val nextBbCount = if (isBB) currentState.bbCount + 1 else currentState.bbCount
            val nextRbCount = if (!isBB) currentState.rbCount + 1 else currentState.rbCount

            // bonusRemainingMedals sets the bonus length at 14 per game: 252 / 14 gives 18 BB
            // games, while for RB six games leave 12 and the seventh floors to 0, so RB lasts 7
            // games.
            _uiState.update {
                it.copy(
                    gameState = GameState.BONUS_WIN_SHOW,
                    isLampLit = false,
                    showNotificationBanner = false,
                    lampFlashEffect = false,
                    currentGamesSinceBonus = 0,
                    bbCount = nextBbCount,
                    rbCount = nextRbCount,
                    activeBonus = bonusTriggered,
                    bonusRemainingMedals = if (isBB) 252 else 96, // BB:252枚, RB:96枚
                    activeSettingSuggestion = gottenSettingPattern,
                    suggestionLampActive = true,
                    bonusHistory = newHistory,
                    winningPaylines = linesToHighlight,
                    notificationMessage = if (isBB) "★ BIG BONUS ファンファーレ！ ★" else "★ REGULAR BONUS ファンファーレ！ ★"
                )
            }

            // 設定示唆表示を4.5秒後に閉じる
            viewModelScope.launch {
                // Runs apart from the game flow, so play can go on while the suggestion is shown.
                delay(4500)
                _uiState.update { it.copy(suggestionLampActive = false) }
            }

            // スランプグラフにボーナス点を記録する
            recordSlumpPoint(bonusTriggered)
            // Returning here skips executePayout and its automatic bet, so the first bonus game
            // starts from BONUS_WIN_SHOW through a bet call.
            return
        } else if (currentState.activeBonus != BonusType.NONE) {
            // ボーナス中は毎ゲーム14枚払出
            winPayout = 14
            // Floored at 0: 12 remaining minus 14 gives 0 and ends the bonus.
            val newBonusRemaining = maxOf(0, currentState.bonusRemainingMedals - winPayout)
            // On the last bonus game activeBonus is cleared first, so the bet that executePayout
            // places after its 150 ms pause is a normal game's bet.
            if (newBonusRemaining == 0) _uiState.update { it.copy(activeBonus = BonusType.NONE) }
            executePayout(winPayout, isReplayTriggered, linesToHighlight)
            
            // The bonus ends after a 400 ms pause and a jingle, which turn the lamp off.
            if (newBonusRemaining == 0) {
                // ボーナス終了処理
                delay(400)
                soundPlayer.playBonusEndJingle()
                vibrate(150, 180)
                _uiState.update {
                    it.copy(
                        isLampLit = false,
                        activeBonus = BonusType.NONE,
                        bonusRemainingMedals = 0,
                        notificationMessage = "ボーナス終了！ 通常遊技へ戻ります"
                    )
                }
                recordSlumpPoint(null)
                return
            } else {
                _uiState.update {
                    it.copy(
                        isLampLit = false,
                        showNotificationBanner = false,
                        lampFlashEffect = false,
                        bonusRemainingMedals = newBonusRemaining,
                        notificationMessage = "ボーナス中 ぶどう揃い (14枚払出・残り${newBonusRemaining}枚)"
                    )
                }
                recordSlumpPoint(null)
                return
            }
        } else {
            // 通常時の小役揃いの処理
            val isCherryWin = wonLines.any { it.second == ReelSymbol.CHERRY }
            var msg = ""
            if (isCherryWin) {
                msg = if (bonusCarriedOver != BonusType.NONE) {
                    "★ チェリー重複当選！ ガコッ！ GADGET告知ランプ点灯！ BONUS確定！ ★"
                } else {
                    "チェリー入賞 (2枚払出) ★ ボーナス前兆チャンス…！"
                }
            } else if (wonLines.any { it.second == ReelSymbol.GRAPE }) {
                msg = "ぶどう揃い (7枚払出)"
            } else if (wonLines.any { it.second == ReelSymbol.BELL }) {
                msg = "ベル揃い (8枚払出)"
            } else if (wonLines.any { it.second == ReelSymbol.CHIP }) {
                msg = "チップ揃い (10枚払出・レア小役！)"
            } else if (isReplayTriggered) {
                msg = "REPLAY！ 再遊技 (メダル減なし)"
            }

            if (msg.isNotEmpty()) {
                _uiState.update { it.copy(notificationMessage = msg) }
            }

            // The message is set before the payout, so it shows during the count-up.
            executePayout(winPayout, isReplayTriggered, linesToHighlight)
        }

        // Normal games end with a slump point and, when no bonus is carried, with the lamp turned
        // off; a carried bonus keeps the lamp lit into the following games.
        recordSlumpPoint(null)
        if (bonusCarriedOver == BonusType.NONE) {
            _uiState.update { it.copy(isLampLit = false) }
        }
    }

    /**
     * A replay pays nothing: it re-arms LEVER_READY with a 3-bet without charging credits and
     * skips autoBetNextGame because the bet is already placed. Otherwise medals are counted out at
     * one tick per 30 ms, then credited, and the game returns to BET_READY.
     */
    private suspend fun executePayout(amount: Int, isReplay: Boolean, wonLines: List<Int>) {
        if (isReplay) {
            soundPlayer.playReplay()
            // 表示用ゲームボード点滅
            _uiState.update { it.copy(winningPaylines = wonLines) }
            // The 350 ms pause lets the replay line flash before the lever becomes available
            // again.
            delay(350)
            // 3BETのままレバー待ちへ移行
            isReplayBet = true
            _uiState.update {
                it.copy(
                    gameState = GameState.LEVER_READY,
                    betAmount = 3
                )
            }
            return
        }

        if (amount > 0) {
            _uiState.update { it.copy(gameState = GameState.PAYING_OUT, payoutAmount = amount, winningPaylines = wonLines) }

            // 1枚間隔のカウントアップ払い出し
            for (i in 1..amount) {
                // The ticks only pace the sound; credits are added in one step after the loop. An
                // 8-medal win takes about 240 ms of ticks.
                soundPlayer.playPayoutTick()
                delay(30) // 高速払い出し
            }

            // The new total is walletCoins plus amount, and it is saved from inside the update
            // lambda and written to both credits and walletCoins.
            _uiState.update {
                val next = it.walletCoins + amount
                storage?.saveSlotCredits(next)
                storage?.saveWalletCoins(next)
                it.copy(
                    credits = next,
                    walletCoins = next,
                    totalMedalsOut = it.totalMedalsOut + amount,
                    gameState = GameState.BET_READY // 払い出し完了後はベット待ちへ
                )
            }
        } else {
            // With no win the game goes straight to BET_READY and clears the highlights.
            _uiState.update { it.copy(gameState = GameState.BET_READY, winningPaylines = emptyList()) }
        }

        // A short pause before the automatic next bet, which runs in manual play as well as in
        // autoplay.
        delay(150)
        autoBetNextGame()
    }

    // ============================================================================================
    // 設定示唆パターンの抽選
    // ============================================================================================
    private fun determineSettingSuggestionPattern(setting: Int): SettingSuggestionPattern {
        // prob runs from 0 to 99, so the gap between thresholds is a percentage. Setting 1 gives
        // DEFAULT 60, ODD 28, EVEN 9 and HIGH_WEAK 3. Only setting 6 can return
        // SETTING_6_CONFIRMED, settings 1 and 2 never return HIGH_HINT_STRONG, and any level
        // outside 1 to 6 returns DEFAULT.
        val prob = Random.nextInt(100)
        return when (setting) {
            1 -> {
                when {
                    prob < 60 -> SettingSuggestionPattern.DEFAULT
                    prob < 88 -> SettingSuggestionPattern.ODD_HINT
                    prob < 97 -> SettingSuggestionPattern.EVEN_HINT
                    else -> SettingSuggestionPattern.HIGH_HINT_WEAK
                }
            }
            // Setting 2 gives DEFAULT 60, ODD 8, EVEN 28 and HIGH_WEAK 4, so its odd and even
            // shares are the reverse of setting 1.
            2 -> {
                when {
                    prob < 60 -> SettingSuggestionPattern.DEFAULT
                    prob < 68 -> SettingSuggestionPattern.ODD_HINT
                    prob < 96 -> SettingSuggestionPattern.EVEN_HINT
                    else -> SettingSuggestionPattern.HIGH_HINT_WEAK
                }
            }
            // Setting 3 gives DEFAULT 48, ODD 32, EVEN 8, HIGH_WEAK 10 and HIGH_STRONG 2; setting
            // 4 gives 40, 10, 30, 15 and 5 in the same order.
            3 -> {
                when {
                    prob < 48 -> SettingSuggestionPattern.DEFAULT
                    prob < 80 -> SettingSuggestionPattern.ODD_HINT
                    prob < 88 -> SettingSuggestionPattern.EVEN_HINT
                    prob < 98 -> SettingSuggestionPattern.HIGH_HINT_WEAK
                    else -> SettingSuggestionPattern.HIGH_HINT_STRONG
                }
            }
            4 -> {
                when {
                    prob < 40 -> SettingSuggestionPattern.DEFAULT
                    prob < 50 -> SettingSuggestionPattern.ODD_HINT
                    prob < 80 -> SettingSuggestionPattern.EVEN_HINT
                    prob < 95 -> SettingSuggestionPattern.HIGH_HINT_WEAK
                    else -> SettingSuggestionPattern.HIGH_HINT_STRONG
                }
            }
            // Setting 5 gives DEFAULT 28, ODD 24, EVEN 10, HIGH_WEAK 20 and HIGH_STRONG 18.
            // Setting 6 gives 18, 14, 14, 24 and 18, then SETTING_6_CONFIRMED 12.
            5 -> {
                when {
                    prob < 28 -> SettingSuggestionPattern.DEFAULT
                    prob < 52 -> SettingSuggestionPattern.ODD_HINT
                    prob < 62 -> SettingSuggestionPattern.EVEN_HINT
                    prob < 82 -> SettingSuggestionPattern.HIGH_HINT_WEAK
                    else -> SettingSuggestionPattern.HIGH_HINT_STRONG
                }
            }
            6 -> {
                when {
                    prob < 18 -> SettingSuggestionPattern.DEFAULT
                    prob < 32 -> SettingSuggestionPattern.ODD_HINT
                    prob < 46 -> SettingSuggestionPattern.EVEN_HINT
                    prob < 70 -> SettingSuggestionPattern.HIGH_HINT_WEAK
                    prob < 88 -> SettingSuggestionPattern.HIGH_HINT_STRONG
                    else -> SettingSuggestionPattern.SETTING_6_CONFIRMED
                }
            }
            else -> SettingSuggestionPattern.DEFAULT
        }
    }

    // スランプグラフの点を記録して状態に反映
    private fun recordSlumpPoint(bonus: BonusType?) {
        // Adds a point when totalGames is even, or whenever a bonus is passed. Beyond 300 points
        // the second one is dropped, so adding the 301st removes index 1, keeps the first point
        // and holds the list at 300.
        val current = _uiState.value
        val history = current.slumpHistory.toMutableList()

        // 2ゲーム毎、またはボーナス成立時のみ記録
        if (current.totalGames % 2 == 0 || bonus != null) {
            history.add(SlumpPoint(current.totalGames, current.diffMedals, bonus))
            if (history.size > 300) {
                history.removeAt(1) // 先頭の点は残す
            }
            _uiState.update { it.copy(slumpHistory = history) }
        }
    }

    // オートプレイのループ
    private fun startAutoPlay() {
        // Each pass handles the current gameState and then waits 80 ms, calling the same public
        // methods as manual play. The loop ends when isAutoPlay turns false or the job is
        // cancelled.
        autoPlayJob?.cancel()
        autoPlayJob = viewModelScope.launch {
            while (isActive && _uiState.value.isAutoPlay) {
                val state = _uiState.value
                when (state.gameState) {
                    GameState.BET_READY -> {
                        val requiredCredits = if (state.activeBonus != BonusType.NONE) 2 else 3
                        // Credits below the needed bet (2 in a bonus, 3 otherwise) are topped up
                        // first. insertMedals may already bet through onMaxBet, and then
                        // autoBetNextGame finds LEVER_READY and does nothing.
                        if (state.credits < requiredCredits) insertMedals()
                        autoBetNextGame()
                        delay(180)
                    }
                    GameState.LEVER_READY -> {
                        onLever()
                        delay(350) // オートレバーオン
                    }
                    GameState.SPINNING, GameState.REEL_STOPPING -> {
                        // 回転中のリールを左から順に停止指示する
                        if (isReelSpinning[0]) {
                            // Stops are requested left to right by setting stopReelTrigger.
                            // The same index is requested again on later passes until
                            // onReelFinishedStopping clears that reel's spinning flag, and the
                            // last reel gets a longer wait.
                            _uiState.update { it.copy(stopReelTrigger = 0) }
                            delay(220)
                        } else if (isReelSpinning[1]) {
                            _uiState.update { it.copy(stopReelTrigger = 1) }
                            delay(220)
                        } else if (isReelSpinning[2]) {
                            _uiState.update { it.copy(stopReelTrigger = 2) }
                            delay(350)
                        }
                    }
                    GameState.BONUS_WIN_SHOW -> {
                        // ボーナス告知演出の待機
                        delay(1200)
                        // Waits 1.2 s while the fanfare shows, then bets for the first bonus game.
                        autoBetNextGame()
                    }
                    // executePayout moves the game on by itself, so the loop only waits here.
                    GameState.PAYING_OUT -> {
                        // 払い出し演出の待機
                        delay(200)
                    }
                }
                delay(80) // ループ間隔
            }
        }
    }

    /**
     * Sets the request back to -1, the value this class uses when no stop is requested.
     */
    fun clearStopTrigger() {
        _uiState.update { it.copy(stopReelTrigger = -1) }
    }
}
