/*
 * Keeps call-feature state in step with the SDK call list and turns user actions into SDK calls.
 * situation() sorts the live calls into a Situation, and most actions check it before they act.
 * Transfer and add-call run in two steps: a start method holds the current call and sets a setup
 * flag, and a later transfer or addToCall dials the new party. onCallsChanged receives each new
 * call list and undoes holds left behind once only one call remains, unless a newly dialled call
 * may still be on its way (15 s). The state lives in the object's private fields; the screens read
 * it through the map-returning state methods, and changes are pushed with PhoneManager.emit or
 * emitSoon.
 */
package `in`.qall.mobile.phone

import android.app.Activity
import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.jaltalin.linkus.nativecode.YlsCall
import com.jaltalin.linkus.service.call.YlsCallManager
import com.jaltalin.linkus.service.call.vo.CdrVo
import com.jaltalin.linkus.service.call.vo.InCallVo
import com.jaltalin.linkus.service.cdr.YlsCallLogManager
import com.jaltalin.linkus.service.login.YlsLoginManager
import com.jaltalin.linkus.utils.MediaUtil
import com.jaltalin.linkus.utils.SoundManager
import com.jaltalin.linkus.utils.remoteControlUtil.RemoteControlUtil

import `in`.qall.mobile.store.AppPrefs

import java.io.IOException
import java.util.LinkedHashMap
import java.util.LinkedList
import java.util.regex.Pattern

/**
 * Call features on top of the Linkus SDK: the call situation, the headset
 * button, audio routes, transfer, conference, hold, call waiting, recording,
 * notices and recent numbers.
 */
object CallFeatures {
  /** What is going on with the calls, in the terms the call screens use. */
  enum class Situation(val wire: String) {
    /**
     * NONE comes only from an empty list; every other value is picked by situation() from the
     * first call and, with two calls, the last one.
     */
    NONE("none"),
    RING("ring"),
    CALLING("calling"),
    SINGLE("single"),
    WAITING_RING("waitingRing"),
    TWO_CALLS("twoCalls"),
    TRANSFER("transfer"),
    CONFERENCE_RING("conferenceRing"),
    CONFERENCE("conference"),
    THREE_CALLS("threeCalls"),
  }

  private const val TAG = "QallPhone"

  /** Call ids seen by the last [onCallsChanged]; going from some to none resets the state. */
  private var lastCallIds: Set<Int> = emptySet()

  /** What was held before a conference add. */
  enum class HeldBeforeAdd { NONE, SINGLE, CONFERENCE }

  /**
   * transferSetup is true only between startTransfer and transfer or cancelTransferSetup;
   * transferOriginal keeps the held call's id until the transfer completes, goes blind, or that
   * call disappears.
   */
  private var transferSetup = false
  private var transferOriginal: Int? = null
  /**
   * addSetup is true only between startAddCall and addToCall or cancelAddCall; heldBeforeAdd says
   * which hold to put back afterwards.
   */
  private var addSetup = false
  private var heldBeforeAdd: HeldBeforeAdd = HeldBeforeAdd.NONE

  /** The last notice text and when it was set. */
  private var notice: Pair<String, Long>? = null

  /**
   * Set when a new call is dialled; while it is recent, the single-call
   * cleanup in [onCallsChanged] waits for the new call.
   */
  private var newCallPendingSince = 0L
  /**
   * markNewCallPending schedules an emit 500 ms after this window, so the screens re-read the
   * state once newCallPending turns false.
   */
  private const val NEW_CALL_PENDING_MS = 15_000L
  /**
   * Headset events and the delayed emit both run on the main thread through this handler.
   */
  private val main = Handler(Looper.getMainLooper())

  /** Network quality per call id, as reported by the SDK. */
  private val networkLevels = HashMap<Int, Int>()

  /** Bumped by [onDismissPopupView] so the route picker re-detects. */
  private var routePickerEpoch = 0

  private fun sdk() = YlsCallManager.getInstance()

  /**
   * swap and answerWaiting reorder the list this returns, because the rest of the code treats its
   * first element as the current call.
   */
  private fun live() = sdk().callList

  /** Run an SDK getter; a failure gives the default. */
  private fun safe(block: () -> Boolean) = runCatching(block).getOrDefault(false)

  /**
   * -1 on failure falls into currentRoute's default branch, which gives wired or earpiece.
   */
  private fun safeInt(block: () -> Int) = runCatching(block).getOrDefault(-1)

  /**
   * 0 on failure becomes a null startedAt in conferenceState.
   */
  private fun safeLong(block: () -> Long) = runCatching(block).getOrDefault(0L)

  private fun markNewCallPending() {
    newCallPendingSince = System.currentTimeMillis()
    // Emit again once the pending window is over.
    main.postDelayed({ PhoneManager.emit() }, NEW_CALL_PENDING_MS + 500L)
  }

  /**
   * Example: set at t, still true at t+10 s, false from t+15 s; a value of 0 (after reset or a
   * second call) always reads false.
   */
  private val newCallPending
      get() = System.currentTimeMillis() - newCallPendingSince < NEW_CALL_PENDING_MS

  /**
   * The headset button: answers a ringing call (opens the call screen when
   * the mic is missing), holds the current call and answers a waiting one,
   * otherwise hangs up.
   */
  private fun onHeadsetButton() {
    val manager = PhoneManager
    val calls = manager.callList()
    // With no calls the button is ignored.
    val call = calls.firstOrNull() ?: return
    val situation = situation(calls)
    Log.i(TAG, "headset button (${situation.wire})")
    when (situation) {
      // Without a microphone the call is not answered; the call screen opens so the user sees it
      // ringing.
      Situation.RING -> if (manager.hasMicrophone()) manager.answer(call.callId) else manager.showCallScreen()
      // A waiting call is answered while the current one is held, never ended; every other
      // situation, including CALLING and TWO_CALLS, hangs up the first call.
      Situation.WAITING_RING -> answerWaiting(false)
      else -> manager.hangup(call.callId)
    }
  }

  private val app get() = PhoneManager.app

  /**
   * Pause and play both mean one button press; onCallsChanged registers this listener again on
   * every non-empty list.
   */
  private val headsetListener = object : RemoteControlUtil.OnRemoteControlListener {
    override fun onPause() {
      main.post { onHeadsetButton() }
    }

    override fun onPlay() {
      main.post { onHeadsetButton() }
    }
  }

  /**
   * The one-call check comes before the multiparty check, so a lone multiparty call still yields
   * SINGLE, CALLING or RING. Example: two plain calls where the last is not yet accepted gives
   * WAITING_RING; three plain calls give THREE_CALLS.
   */
  fun situation(calls: List<InCallVo> = PhoneManager.callList()): Situation {
    val first = calls.firstOrNull() ?: return Situation.NONE
    if (calls.size == 1) {
      return when {
        // Either accept flag counts as connected; an outgoing call that is not yet accepted is
        // CALLING, and anything else is an incoming RING.
        first.isAccept || first.isAnswer -> Situation.SINGLE
        first.isCallOut -> Situation.CALLING
        else -> Situation.RING
      }
    }
    // With two or more calls, a multiparty first call is a connected conference only when it is
    // both accepted and really answered.
    if (first.isMultiparty) {
      return if (first.isAccept && first.isRealAnswer) Situation.CONFERENCE
      else Situation.CONFERENCE_RING
    }
    if (calls.size == 2) {
      // The transfer flag is read from the first call only.
      if (first.isTransfer)
        return Situation.TRANSFER
      val other = calls.last()
      return when {
        other.isAccept -> Situation.TWO_CALLS
        else -> Situation.WAITING_RING
      }
    }
    return Situation.THREE_CALLS
  }

  /**
   * These strings are shared by setRoute, currentRoute and the picker's route list.
   */
  const val ROUTE_EARPIECE = "earpiece"
  const val ROUTE_SPEAKER = "speaker"
  const val ROUTE_WIRED = "wired"
  const val ROUTE_BLUETOOTH = "bluetooth"

  /**
   * A failing check counts as not connected.
   */
  private fun bluetoothConnected() = runCatching { MediaUtil.getInstance().isBTConnected }.getOrDefault(false)

  private fun wiredConnected() = runCatching { MediaUtil.getInstance().isWiredHeadset(app) }.getOrDefault(false)

  /** The name the picker labels Bluetooth with: a connected device, if there is one. */
  private fun bluetoothName(): String? = runCatching {
    // Any failure in this block gives a null name.
    val outputs = app.getSystemService(AudioManager::class.java)!!.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
    // SCO first, then any other Bluetooth output.
    val btTypes = buildSet {
      add(AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
      add(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)
      // The BLE headset type is only added on API 31 and up.
      if (Build.VERSION.SDK_INT >= 31) add(AudioDeviceInfo.TYPE_BLE_HEADSET)
    }
    // An SCO device wins even when another Bluetooth output is listed first.
    val device = outputs.firstOrNull { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
        ?: outputs.firstOrNull { it.type in btTypes }
    // Skip an empty name or the phone's own model name.
    device?.productName?.toString()?.trim()?.takeIf { it.isNotEmpty() && it != Build.MODEL }
  }.getOrNull()

  /** Which audio device is in use (picker highlight). */
  fun currentRoute(): String {
    // Example: SoundManager reports 2 while Bluetooth reads disconnected and a wired headset is
    // plugged in, so the result is wired, not Bluetooth.
    val wired = wiredConnected()
    // SoundManager's route numbers: 1 speaker, 2 Bluetooth, 3 wired.
    return when (safeInt { SoundManager.getInstance().audioRoute }) {
      1 -> ROUTE_SPEAKER
      2 -> if (bluetoothConnected()) ROUTE_BLUETOOTH else if (wired) ROUTE_WIRED else ROUTE_EARPIECE
      else -> if (wired) ROUTE_WIRED else ROUTE_EARPIECE
    }
  }

  /**
   * An unknown target, or Bluetooth with no headset connected, throws IllegalStateException
   * through error and changes nothing.
   */
  fun setRoute(target: String) {
    val sound = SoundManager.getInstance()
    val bt = bluetoothConnected()
    // SoundManager's route numbers: 0 earpiece, 1 speaker, 2 Bluetooth, 3 wired.
    val route = when (target) {
      ROUTE_SPEAKER -> 1
      ROUTE_BLUETOOTH -> if (bt) 2
                         else return error("No Bluetooth headset is connected.")
      ROUTE_EARPIECE -> 0
      ROUTE_WIRED -> 3
      else -> return error("Unknown audio route.")
    }
    Log.i(TAG, "audio route -> $target")
    // With Bluetooth connected SoundManager switches the route; otherwise
    // only the speaker is toggled, and only when it differs.
    if (bt) {
      // Without Bluetooth, earpiece and wired both just turn the speaker off. Example: target
      // earpiece with the speaker on gives false != true, so it toggles; target speaker with the
      // speaker already on does nothing.
      sound.changeAudioRoute(route, app)
    } else if ((route == 1) != sound.isSpeakerOn) {
      YlsCall.sndSetAudioDevBlock()
      sound.controlSpeaker(app.getSystemService(Context.AUDIO_SERVICE) as AudioManager, app)
    }
    // Emitted even when nothing was toggled.
    PhoneManager.emitSoon()
  }

  /** The audio picker state: the current route, the available ones, the Bluetooth name. */
  fun audioState(): Map<String, Any?> {
    // Routes: wired replaces earpiece when plugged in, the speaker is always offered, and
    // Bluetooth only when connected; pickerEpoch changes after each dismissal so the picker sees a
    // new value.
    val bt = bluetoothConnected()
    val wired = wiredConnected()
    return mapOf(
        "route" to currentRoute(),
        "routes" to buildList {
          add(if (wired) ROUTE_WIRED else ROUTE_EARPIECE)
          add(ROUTE_SPEAKER)
          if (bt) add(ROUTE_BLUETOOTH)
        },
        "bluetoothName" to if (bt) bluetoothName() else null,
        // Bumped by onDismissPopupView.
        "pickerEpoch" to routePickerEpoch,
    )
  }

  /** Speaker on; when it already is, back to Bluetooth, the wired headset or the earpiece. */
  fun toggleSpeaker() {
    // When leaving the speaker, Bluetooth comes first, then wired, then earpiece.
    if (currentRoute() == ROUTE_SPEAKER)
      setRoute(if (bluetoothConnected()) ROUTE_BLUETOOTH else if (wiredConnected()) ROUTE_WIRED else ROUTE_EARPIECE)
    else setRoute(ROUTE_SPEAKER)
  }

  // ---- Transfer ----

  /** Hold the single connected call and open the transfer setup. */
  fun startTransfer(): String? {
    // Returns an error text, or null on success; only a single call in the "talking" state
    // qualifies.
    val calls = live()
    if (situation(calls) != Situation.SINGLE) return "Transfer works on a single call."
    val call = calls.first
    if (PhoneManager.callState(call) != "talking") return "Wait until the call has connected."
    // A call already on hold is left as it is; transferOriginal is recorded either way, so
    // resumeOriginal will later unhold it.
    if (!call.isHold) sdk().holdCall(call)
    sdk().setInTransfer(true)
    transferSetup = true
    transferOriginal = call.callId
    PhoneManager.emitSoon()
    return null
  }

  /**
   * Outside a setup this does nothing; otherwise it clears the SDK transfer flag and resumes the
   * original only if it is still held.
   */
  fun cancelTransferSetup() {
    if (!transferSetup) return
    transferSetup = false
    sdk().setInTransfer(false)
    resumeOriginal()
    transferOriginal = null
    PhoneManager.emitSoon()
  }

  /** An attended transfer calls the new party first; a blind one hands the call over at once. */
  fun transfer(number: String, attended: Boolean): String? {
    if (live().isEmpty()) return "That call has ended."
    if (!transferSetup) {
      // startTransfer's own message is replaced by this fixed one.
      if (startTransfer() != null) return "Transfer works on a single connected call."
    }
    // Clearing the setup flag here lets onCallsChanged clean up if the new leg fails.
    transferSetup = false
    PhoneManager.rememberNumber(number)
    if (attended) {
      Log.i(TAG, "attended transfer: calling the new party")
      // During the pending window, the brief one-call state is not taken for a finished transfer
      // leg, which would otherwise resume the original at once.
      markNewCallPending()
      sdk().makeTransferCall(app, number, number, "", "", null)
    } else {
      Log.i(TAG, "blind transfer")
      sdk().blindTransferCall(app, number)
      // After a blind transfer nothing is left to resume, so onCallsChanged's transfer cleanup
      // will skip; transfer mode ends here.
      transferOriginal = null
      sdk().setInTransfer(false)
    }
    PhoneManager.emitSoon()
    return null
  }

  /** Confirm the attended transfer. */
  fun completeTransfer(): String? {
    if (situation() != Situation.TRANSFER) return "There is no transfer to complete."
    Log.i(TAG, "complete transfer")
    // Cleared before confirming, so a later one-call state does not unhold the original; the
    // SDK hands both legs over without leaving transfer mode, so that ends here.
    transferOriginal = null
    sdk().confirmTransfer(app)
    sdk().setInTransfer(false)
    PhoneManager.emitSoon()
    return null
  }

  /** Hang up the transfer leg, if any, and leave transfer mode. */
  fun cancelTransfer() {
    // transferOriginal is kept here, so when one call remains onCallsChanged resumes the original.
    val discard = live().firstOrNull { it.isTransfer }
    Log.i(TAG, "cancel transfer")
    if (discard != null) sdk().hangUpCall(app, discard.callId)
    sdk().setInTransfer(false)
    transferSetup = false
    PhoneManager.emitSoon()
  }

  private fun resumeOriginal() {
    // No-op when there is no id, the call is gone, or it is not held.
    val originalId = transferOriginal ?: return
    val original = live().firstOrNull { it.callId == originalId }
    if (original != null && original.isHold) {
      Log.i(TAG, "resume the original call")
      sdk().unHoldCall(app, original)
    }
  }

  /** The transfer controls' state. */
  fun transferState(calls: List<InCallVo>): Map<String, Any> =
      mapOf("setup" to transferSetup, "active" to safe { sdk().isInTransfer })

  // ---- Swap & hold ----

  /** Hold the current call and resume the other one by moving it to the front. */
  fun swap(): String? {
    // Example: [A, B] holds A, becomes [B, A], then unholds B.
    val calls = live()
    if (situation(calls) != Situation.TWO_CALLS) return "There is no other call to swap to."
    val current = calls.first
    Log.i(TAG, "swap calls")
    sdk().holdCall(current)
    calls.removeFirst()
    calls.add(current)
    sdk().unHoldCall(app, calls.first)
    PhoneManager.emitSoon()
    return null
  }

  /** One button toggles the whole conference hold. */
  fun toggleHoldAll() {
    val call = live().firstOrNull() ?: return
    // Mute is cleared on the first call and on the conference before hold is toggled either way.
    call.setMute(false)
    sdk().setMultipartyMute(false)
    if (sdk().isInMultipartyHold) sdk().unHoldAllMember() else sdk().holdAllMember()
    PhoneManager.emitSoon()
  }

  // ---- Waiting call ----

  /** The incoming leg of a two-call state. */
  fun waitingCall(calls: List<InCallVo> = PhoneManager.callList()): InCallVo? =
      if (situation(calls) == Situation.WAITING_RING) calls.last() else null

  /** Answer the waiting call, ending or holding the current one. */
  fun answerWaiting(endCurrent: Boolean): String? {
    // Needs exactly two calls in WAITING_RING; anything else counts as ended.
    val manager = PhoneManager
    if (!manager.hasMicrophone()) return "Qall needs the microphone to answer calls."
    val calls = live()
    if (calls.size != 2 || situation(calls) != Situation.WAITING_RING) return "That call has ended."
    val current = calls.first
    val waiting = calls.last
    if (waiting.previewStatus == "manual") waiting.previewStatus = ""
    Log.i(TAG, if (endCurrent) "end and answer" else "hold and answer")
    // On hold-and-answer the waiting call moves to the front, e.g. [A, W] becomes [W, A], so it is
    // the current call for situation() and swap.
    if (endCurrent) sdk().hangUpCall(app, current.callId) else {
      calls.removeLast()
      calls.addFirst(waiting)
      sdk().holdCall(current)
    }
    sdk().answerCall(waiting.callId)
    // Stops the tone started in onCallWaiting and removes the waiting-call notification.
    SoundManager.getInstance().stopPlay()
    CallNotifications.cancelWaiting(app)
    manager.emitSoon()
    return null
  }

  // ---- Add call (conference) ----

  /** Hold what is up and open the call for another party. */
  fun startAddCall(): String? {
    // Only a connected single call or conference qualifies; in a conference the SDK's member limit
    // is checked first.
    val calls = live()
    val situation = situation(calls)
    if (situation != Situation.SINGLE && situation != Situation.CONFERENCE)
      return "People can be added to a single call or a conference."
    val single = calls.first
    if (PhoneManager.callState(single) != "talking") return "Wait until the call has connected."
    if (situation == Situation.CONFERENCE && sdk().reachMultiPartyCallsLimit())
      return "A call can have five people at most."
    // Remember what was on hold, to put it back when the added call ends.
    val held = when {
      // A failing hold check counts as not held.
      situation == Situation.CONFERENCE && safe { sdk().isInMultipartyHold } -> HeldBeforeAdd.CONFERENCE
      situation == Situation.SINGLE && single.isHold -> HeldBeforeAdd.SINGLE
      else -> HeldBeforeAdd.NONE
    }
    heldBeforeAdd = held
    // A held single call moves onto the conference hold.
    if (held == HeldBeforeAdd.SINGLE) {
      Log.i(TAG, "add call on a held call: onto the conference hold")
      sdk().unHoldCall(app, single)
    }
    sdk().holdAllMember()
    // The new leg starts unmuted.
    if (single.isMute && !single.isMultiparty) single.setMute(false)
    // When the SDK reports a single call, its status is forced to ANSWER.
    if (sdk().isSingleCall) single.callStatus = InCallVo.ANSWER
    sdk().setMultipartyMute(false)
    sdk().setInMultipartyCall(true)
    addSetup = true
    PhoneManager.emitSoon()
    return null
  }

  /** Cancel before the added party is dialled: bring the hold back. */
  fun cancelAddCall() {
    // Outside a setup nothing happens.
    if (!addSetup) return
    addSetup = false
    val held = heldBeforeAdd
    heldBeforeAdd = HeldBeforeAdd.NONE
    // The conference-level hold is lifted unless the conference was already held before the add.
    if (held != HeldBeforeAdd.CONFERENCE) sdk().unHoldAllMember()
    // A lone plain call is no longer a multiparty call.
    val calls = live()
    if (calls.size == 1 && !calls.first.isMultiparty) sdk().setInMultipartyCall(false)
    // Only a call that was held before the add goes back on hold.
    if (held == HeldBeforeAdd.SINGLE)
      calls.firstOrNull()?.let { sdk().holdCall(it) }
    PhoneManager.emitSoon()
  }

  /** Dial the party to add (makeMultipartyCall), opening the add setup first if needed. */
  fun addToCall(number: String, activity: Activity?): String? {
    // Needs a live call and an activity; without a setup one is started, and any failure returns a
    // fixed message.
    if (live().isEmpty()) return "That call has ended."
    if (activity == null) return "Open the call screen to add someone."
    if (!addSetup) {
      if (startAddCall() != null) return "People can be added to a single connected call."
    }
    // The setup flag is cleared before dialling so onCallsChanged can restore holds if the added
    // leg fails; markNewCallPending delays that up to 15 s while the leg appears.
    addSetup = false
    PhoneManager.rememberNumber(number)
    Log.i(TAG, "adding someone to the call")
    markNewCallPending()
    sdk().makeMultipartyCall(number, "", "", activity, null)
    PhoneManager.emitSoon()
    return null
  }

  /** The conference controls' state; null outside a conference or an add. */
  fun conferenceState(calls: List<InCallVo>): Map<String, Any?>? {
    // During an add setup this returns a map even with one plain call; members counts multiparty
    // calls, and startedAt is null when the SDK gives 0 or fails.
    val situation = situation(calls)
    if (situation != Situation.CONFERENCE && situation != Situation.CONFERENCE_RING && !addSetup) return null
    val sdk = sdk()
    return mapOf(
        "adding" to addSetup,
        "held" to safe { sdk.isInMultipartyHold },
        "muted" to safe { sdk.isMultipartyMute },
        "startedAt" to safeLong { sdk.multipartyCallStartTime }.takeIf { it > 0L },
        "limitReached" to safe { sdk.reachMultiPartyCallsLimit() },
        "members" to calls.count { it.isMultiparty },
    )
  }

  /** Hang up one conference member. */
  fun hangupMember(callId: Int) {
    // Unknown ids are ignored without an emit.
    val member = live().firstOrNull { it.callId == callId } ?: return
    Log.i(TAG, "remove a participant")
    sdk().hangUpSingleCall(app, member.callId)
    PhoneManager.emitSoon()
  }

  /** Mute one conference member. */
  fun muteMember(callId: Int) {
    val member = live().firstOrNull { it.callId == callId } ?: return
    sdk().muteSingleMember(member)
    PhoneManager.emitSoon()
  }

  // ---- Record ----

  /** Whether the call is being recorded; null when recording is not offered. */
  fun recordState(calls: List<InCallVo>): Map<String, Any>? {
    // Three gates: a recordable situation with a talking first call, the login-wide disable, then
    // rules per kind. Example: a single talking call with pause-record on but isRecordAble true
    // and no webConferenceId is recordable.
    val call = calls.firstOrNull() ?: return null
    val situation = situation(calls)
    val recordable = situation == Situation.SINGLE || situation == Situation.CONFERENCE
        || situation == Situation.TWO_CALLS
    // Only a connected call can be recorded.
    if (!recordable || PhoneManager.callState(call) != "talking") return null
    val login = YlsLoginManager.getInstance()
    if (runCatching { login.isDisableRecord }.getOrDefault(false)) return null
    val allowed = when (situation) {
      Situation.CONFERENCE -> !runCatching { sdk().isMultiPartyCallAlwaysRecordDisable }.getOrDefault(false)
          && (!runCatching { login.isPauseRecord }.getOrDefault(false)
              || runCatching { sdk().isMultiPartyCallRecordAble }.getOrDefault(false))
      else -> !call.isAlwaysDisableRecord
          && (!runCatching { login.isPauseRecord }.getOrDefault(false) || call.isRecordAble)
          && call.webConferenceId.isNullOrEmpty()
    }
    if (!allowed) return null
    // A conference's recording flag is asked of the SDK with a LinkedList of all calls; otherwise
    // the first call's flag is used.
    val recording = if (situation == Situation.CONFERENCE)
      runCatching { sdk().isMultipartyCallRecord(LinkedList(calls)) }.getOrDefault(false)
    else call.isRecord
    return mapOf("recording" to recording)
  }

  /** Start or stop recording; the SDK's result codes 2 and 3 are failures. */
  fun toggleRecord(): String? {
    val call = live().firstOrNull() ?: return "That call has ended."
    // Recordability is checked again on PhoneManager's list before the SDK is asked to toggle.
    if (recordState(PhoneManager.callList()) == null) return "This call cannot be recorded."
    return when (sdk().record(call)) {
      2 -> "Resume the call to record it."
      3 -> "Recording failed: the phone is not signed in."
      else -> { PhoneManager.emitSoon(); null }
    }
  }

  // ---- Alerting ----

  /**
   * Play the waiting tone and bring up the call screen when the app is in
   * front and the phone is not locked.
   */
  fun onCallWaiting() {
    Log.i(TAG, "call waiting")
    // A tone failure is only logged; the emit and screen check still run.
    runCatching { SoundManager.getInstance().startPlay(app, 103) }
        .onFailure { Log.w(TAG, "waiting tone: ${it.javaClass.simpleName}") }
    val manager = PhoneManager
    manager.emit()
    // In the background or on a locked phone only the emit happens.
    if (manager.isAppInForeground() && !manager.isLocked) manager.showCallScreen()
  }

  /** Keeps the feature state in step with the SDK's call list. */
  fun onCallsChanged(calls: List<InCallVo>) {
    // Several empty lists in a row reset only once, because reset clears lastCallIds.
    if (calls.isEmpty()) {
      // All calls are gone: one reset, and the audio the call took is handed back.
      if (lastCallIds.isNotEmpty()) {
        reset()
        RemoteControlUtil.getInstance().close(app)
        MediaUtil.getInstance().unRegisterAudioChangeReceiver()
      }
      return
    }
    RemoteControlUtil.getInstance().setRemoteControlListener(headsetListener)
    val callIds = calls.map { it.callId }.toSet()
    // Network levels of calls that are gone are dropped.
    networkLevels.keys.retainAll(callIds)
    // A second call has appeared, so the pending window ends early.
    if (calls.size >= 2) newCallPendingSince = 0
    val situation = situation(calls)
    val sdk = sdk()
    // Back to a single call with no new call pending: release what the
    // transfer and add setups left behind.
    if (situation == Situation.SINGLE && !newCallPending) {
      // The transfer leg is gone: leave transfer mode, resume the original.
      if (!transferSetup && transferOriginal != null && calls.none { it.isTransfer }) {
        // Both SDK checks treat a failure as false.
        if (runCatching { sdk.isInTransfer }.getOrDefault(false)) sdk.setInTransfer(false)
        resumeOriginal()
        transferOriginal = null
      }
      // The added call ended: lift the conference hold and restore the hold from before.
      if (!addSetup) {
        // With one call left, a conference hold still on means the added leg has ended.
        if (runCatching { sdk.isInMultipartyHold }.getOrDefault(false)) {
          Log.i(TAG, "added call ended: resume the call")
          sdk.unHoldAllMember()
          sdk.setInMultipartyCall(false)
          if (heldBeforeAdd == HeldBeforeAdd.SINGLE) {
            Log.i(TAG, "it was on hold before: hold it again")
            sdk.holdCall(calls.first())
          }
        }
      }
    }
    // Outside an add, a conference or a settled single call drops the saved hold.
    if (!addSetup && (situation == Situation.CONFERENCE
            || situation == Situation.SINGLE && !newCallPending))
      // Only cleared when no add is open; a pending single call keeps it so the cleanup above can
      // still restore the hold.
      heldBeforeAdd = HeldBeforeAdd.NONE
    // The original call is gone: stop pointing at it.
    if (calls.none { it.callId == transferOriginal }) transferOriginal = null
    // Kept for the empty-list check at the top.
    lastCallIds = callIds
  }

  /**
   * Null for a call with no report yet.
   */
  fun networkLevel(callId: Int): Int? = networkLevels[callId]

  /** Network quality for a call, as reported by the SDK. */
  fun onNetworkLevel(callId: Int, level: Int) {
    // The first report always emits, since null differs from any level; a repeated 3 after 3 does
    // not.
    val previous = networkLevels.put(callId, level)
    if (previous != level) PhoneManager.emit()
  }

  /** The route picker was dismissed: re-detect the routes. */
  fun onDismissPopupView() {
    // The picker only has to notice that the number changed.
    routePickerEpoch++
    PhoneManager.emit()
  }

  /** The last notice and when it was set. */
  fun notice(): Map<String, Any>? = notice?.let {
    mapOf("text" to it.first, "at" to it.second)
  }

  /**
   * Recent numbers: the given ones first, then the call log newest first,
   * at most 15, with names from the contacts where known.
   */
  @Throws(IOException::class)
  fun recentNumbers(contacts: List<String>): List<Map<String, Any?>> {
    data class Entry(val number: String, val name: String?, val direction: String?, val at: Long?)
    // Without a session no own extension is filtered out.
    val ownExt = AppPrefs.INSTANCE.session(app)?.extension
    // An optional leading + and 1 to 32 characters from digits, * and #: "+4930123" passes,
    // "12-34" does not.
    val numberLike = Pattern.compile("^\\+?[0-9*#]{1,32}$")
    // Insertion order is kept, and the first entry seen for a number wins.
    val entries = LinkedHashMap<String, Entry>()
    fun add(number: String, name: String?, direction: String?, at: Long?) {
      if (!numberLike.matcher(number).matches() || number == ownExt || number in entries) return
      entries[number] = Entry(number, name, direction, at)
    }
    // Given numbers come first, marked outgoing with no time.
    for (contact in contacts) add(contact, null, "outgoing", null)
    val cdrsAll: List<CdrVo> = try {
      // At most 80 log entries; any failure leaves only the given numbers.
      YlsCallLogManager.getInstance().getCdrList(80) ?: emptyList()
    } catch (e: Throwable) {
      Log.w(TAG, "call log: ${e.javaClass.simpleName}")
      emptyList()
    }
    // Newest first.
    val cdrs = cdrsAll.sortedByDescending { it.startTime?.toLongOrNull() ?: 0L }
    for (cdr in cdrs) {
      // Conference records are skipped.
      if (cdr.conference == "Conference") continue
      // The other party is the callee on an outgoing call, the caller on an incoming one.
      val outbound = cdr.status == "callout"
      // A record without the other party's number is skipped.
      val number = (if (outbound) cdr.callee else cdr.caller)?.trim() ?: continue
      if (!numberLike.matcher(number).matches() || number == ownExt || number in entries) continue
      // Names are taken from incoming calls only.
      val name = if (outbound) null else cdr.callerName?.trim()?.takeIf { it.isNotEmpty() && it != number }
      // startTime is taken as seconds and turned into milliseconds: "120" becomes 120000.
      add(number, name, if (outbound) "outgoing" else "incoming", cdr.startTime?.toLongOrNull()?.times(1000))
      // Stops once 15 entries exist.
      if (entries.size >= 15) break
    }
    // take(15) also caps a longer list of given numbers.
    return entries.values.take(15).map {
      val base = mapOf("number" to it.number, "name" to it.name, "outgoing" to (it.direction == "outgoing"), "at" to it.at)
      // A contact's name wins over the call log's.
      val resolved = ContactNames.lookupNow(app, it.number)
      if (resolved != null) base + mapOf("name" to resolved.name, "contact" to true) else base
    }
  }

  /** Clear all call-feature state. */
  fun reset() {
    // Called by onCallsChanged when the last call goes; it also clears the notice and the network
    // levels.
    transferSetup = false
    transferOriginal = null
    addSetup = false
    heldBeforeAdd = HeldBeforeAdd.NONE
    newCallPendingSince = 0
    networkLevels.clear()
    notice = null
    lastCallIds = emptySet()
    // Take down the waiting-call notification.
    CallNotifications.cancelWaiting(app)
  }

  /** Remember a notice with the time it was set. */
  fun setNotice(text: String) {
    // The text passed in is stored with the current time in milliseconds.
    notice = text to System.currentTimeMillis()
  }
}
