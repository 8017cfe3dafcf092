/*
 * The Dart side's door to the phone: channel "qall/phone" on one engine. Each Dart call is one
 * method named after the native function it reaches, with a map of arguments checked by the
 * BridgeValidation function that exists for it; the reply is the native result, or an error with
 * BridgeValidation's message ("invalid") or the native refusal ("refused"; "failed" when the recent
 * numbers can't be read). Native to Dart: "state" with every PhoneManager snapshot, "launchAction"
 * from deliverLaunchAction and "downloads" with each changed downloads list.
 */
package `in`.qall.mobile.bridge

import com.jaltalin.linkus.service.call.YlsCallManager
import `in`.qall.mobile.BuildConfig
import `in`.qall.mobile.QallFlutterActivity
import `in`.qall.mobile.downloads.AppDownloads
import `in`.qall.mobile.downloads.Callback
import `in`.qall.mobile.downloads.ExportNotifications
import `in`.qall.mobile.phone.CallAudioLevels
import `in`.qall.mobile.phone.CallFeatures
import `in`.qall.mobile.phone.CallbackClaims
import `in`.qall.mobile.phone.OemSettings
import `in`.qall.mobile.phone.PhoneManager
import `in`.qall.mobile.phone.RingOrder
import `in`.qall.mobile.phone.WrapUpReturn
import `in`.qall.mobile.store.AppPrefs
import `in`.qall.mobile.widget.WidgetRefresh
import `in`.qall.mobile.widget.WidgetStore
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.net.URI

/**
 * Built once per Flutter engine. PhoneManager keeps the listener in its list until it is removed,
 * so dispose must be called when the engine goes away.
 */
class PhoneChannel(private val activity: QallFlutterActivity, messenger: BinaryMessenger) {
  private val channel = MethodChannel(messenger, "qall/phone")
  /**
   * PhoneManager.emit reposts itself to the main looper before calling listeners, so this
   * invokeMethod always runs on the main thread, which is the thread the platform channel expects.
   */
  private val listener = PhoneManager.Listener { channel.invokeMethod("state", it) }
  private val downloads = Callback { channel.invokeMethod("downloads", it) }

  init {
    // Nothing is pushed to Dart on construction; Dart gets the current snapshot by calling "state"
    // and hears about changes only from the next emit or downloads change.
    channel.setMethodCallHandler(::onMethodCall)
    PhoneManager.addListener(listener)
    AppDownloads.addListener(activity, downloads)
  }

  /**
   * Undoes the three steps of init. Without it, a new PhoneChannel would leave the old listener
   * sending every snapshot to a dead channel.
   */
  fun dispose() {
    channel.setMethodCallHandler(null)
    PhoneManager.removeListener(listener)
    AppDownloads.removeListener(activity, downloads)
  }

  /** The effects keep the action for consumeLaunchAction; Dart is then told it has come. */
  fun deliverLaunchAction(action: String, effects: () -> Unit) {
    effects()
    channel.invokeMethod("launchAction", action)
  }

  /**
   * Every branch must answer result exactly once. Most answer at once; requestPermissions,
   * recentNumbers and callbackClaim answer later from a callback. Only BridgeValidation.Invalid is
   * caught here. A required argument that is absent and read with !! throws NullPointerException,
   * which this catch does not take.
   */
  private fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    val app = PhoneManager.app
    val prefs = AppPrefs.INSTANCE
    // Null when the key is absent from the argument map. The cast to T is unchecked, so a value of
    // the wrong type fails only where it is used.
    fun <T> arg(key: String): T? = call.argument<T>(key)
    // A null refusal is success(null); any text becomes error code "refused" with that text as the
    // message. For example, dial returning "Finish the current call first." reaches Dart as an
    // error, not a success.
    fun reply(refusal: String?) = if (refusal == null) result.success(null) else result.error("refused", refusal, null)
    // Each connection setting ends here, so the saved value takes effect at once. A success reply
    // does not mean the phone is connected: when the SDK is logged in, relogin only starts a
    // logout and returns null.
    fun reconnect() = reply(PhoneManager.relogin())
    try {
      when (call.method) {
        "signIn" -> reply(PhoneManager.signIn(BridgeValidation.session(call.arguments)!!))
        "signOut" -> { PhoneManager.signOut(); result.success(null) }
        "setLinkusMode" -> { prefs.setLinkusMode(app, arg<String>("mode")); reconnect() }
        "setPbxSn" -> { prefs.setPbxSn(app, BridgeValidation.pbxSn(arg("pbxSn"))); reconnect() }
        "setLinkusHost" -> {
          // An absent port falls back to AppPrefs.DEFAULT_LINKUS_PORT. A Dart int may arrive as
          // Integer or Long, hence Number and then toInt.
          prefs.setLinkusHost(app, arg<String>("host"))
          prefs.setLinkusPort(app, arg<Number>("port")?.toInt() ?: AppPrefs.DEFAULT_LINKUS_PORT)
          // Runs after both values are saved, so the route is built from the new host and the new
          // port together.
          reconnect()
        }
        "setLocal" -> {
          // Host and port are stored in one call, with the same port default as setLinkusHost.
          prefs.setLocal(app, arg<String>("host"), arg<Number>("port")?.toInt() ?: AppPrefs.DEFAULT_LINKUS_PORT)
          reconnect()
        }
        "resetConnection" -> { prefs.resetConnection(app); reconnect() }
        "setPhoneWanted" -> { prefs.setPhoneWanted(app, arg<Boolean>("value")); reconnect() }
        "setAlwaysConnected" -> { prefs.setAlwaysConnected(app, arg<Boolean>("value") == true); PhoneManager.emit(); result.success(null) }
        "setFlag" -> { prefs.setFlag(app, arg<String>("key")!!, arg<Boolean>("value") == true); result.success(null) }
        "flag" -> result.success(prefs.flag(app, arg<String>("key")!!))
        "setFlagText" -> { prefs.setFlagText(app, arg<String>("key")!!, arg<String>("value")); result.success(null) }
        "flagText" -> result.success(prefs.flagText(app, arg<String>("key")!!))
        "setOrigin" -> {
          // URI throws URISyntaxException on a malformed url, and that is not a
          // BridgeValidation.Invalid.
          prefs.setOrigin(app, BridgeValidation.originOf(URI(arg<String>("url")!!)))
          // The origin is part of the snapshot's settings, so Dart is told. There is no relogin,
          // because the route is chosen without the origin.
          PhoneManager.emit()
          result.success(null)
        }
        "consumeLaunchAction" -> result.success(activity.consumeLaunchAction())
        "requestPermissions" -> activity.requestRuntimePermissions(arg<List<String>>("permissions")!!) { result.success(it) }
        "state" -> result.success(PhoneManager.snapshot())
        "dial" -> reply(PhoneManager.dial(BridgeValidation.dialNumber(arg("number"))))
        "answer" -> { PhoneManager.answer(arg<Number>("callId")!!.toInt()); result.success(null) }
        "hangup" -> { PhoneManager.hangup(arg<Number>("callId")!!.toInt()); result.success(null) }
        "decline" -> { PhoneManager.decline(arg<Number>("callId")!!.toInt()); result.success(null) }
        "toggleMute" -> { PhoneManager.toggleMute(arg<Number>("callId")!!.toInt()); result.success(null) }
        "toggleSpeaker" -> { PhoneManager.toggleSpeaker(); result.success(null) }
        "audioLevels" -> CallAudioLevels.INSTANCE.read(result)
        // Downloads (ids as the page got them) and the page's exports.
        "enqueueDownload" -> result.success(AppDownloads.enqueue(app,
            BridgeValidation.downloadUrl(arg("url"), prefs.origin(app), false)!!, arg("userAgent"),
            arg("contentDisposition"), arg("mimeType"), arg("fileName")).toString())
        "listDownloads" -> result.success(AppDownloads.list(app))
        "openDownload" -> result.success(BridgeValidation.downloadId(arg("id"))?.let { AppDownloads.open(activity, it) } ?: false)
        "showDownload" -> result.success(BridgeValidation.downloadId(arg("id"))?.let { AppDownloads.show(activity, it) } ?: false)
        "removeDownload" -> result.success(BridgeValidation.downloadId(arg("id"))?.let { AppDownloads.remove(app, it) } ?: false)
        "setExportProgress" -> {
          // The list replaces the page's whole export list; an export missing from it has its
          // notification taken down by onProgress.
          ExportNotifications.onProgress(app, BridgeValidation.exportProgress(arg("exports"), prefs.origin(app), false)!!)
          result.success(null)
        }
        // The call screens' controls (CallFeatures), DTMF and the OEM settings pages.
        "audioState" -> result.success(CallFeatures.audioState())
        "setRoute" -> reply(try { CallFeatures.setRoute(arg<String>("route")!!); null } catch (e: IllegalStateException) { e.message })
        "startTransfer" -> reply(CallFeatures.startTransfer())
        "cancelTransferSetup" -> { CallFeatures.cancelTransferSetup(); result.success(null) }
        "transfer" -> reply(CallFeatures.transfer(BridgeValidation.dialNumber(arg("number")), arg<Boolean>("attended") == true))
        "completeTransfer" -> reply(CallFeatures.completeTransfer())
        "cancelTransfer" -> { CallFeatures.cancelTransfer(); result.success(null) }
        "swap" -> reply(CallFeatures.swap())
        "toggleHoldAll" -> { CallFeatures.toggleHoldAll(); result.success(null) }
        "answerWaiting" -> reply(CallFeatures.answerWaiting(arg<Boolean>("endCurrent") == true))
        "startAddCall" -> reply(CallFeatures.startAddCall())
        "cancelAddCall" -> { CallFeatures.cancelAddCall(); result.success(null) }
        "addToCall" -> reply(CallFeatures.addToCall(BridgeValidation.dialNumber(arg("number")), activity))
        "hangupMember" -> { CallFeatures.hangupMember(arg<Number>("callId")!!.toInt()); result.success(null) }
        "muteMember" -> { CallFeatures.muteMember(arg<Number>("callId")!!.toInt()); result.success(null) }
        "toggleRecord" -> reply(CallFeatures.toggleRecord())
        "notice" -> result.success(CallFeatures.notice())
        "setNotice" -> { CallFeatures.setNotice(arg<String>("text")!!); result.success(null) }
        "networkLevel" -> result.success(CallFeatures.networkLevel(arg<Number>("callId")!!.toInt()))
        "recentNumbers" -> {
          // The numbers are checked here on the main thread, before the worker starts. One bad
          // number throws Invalid and the call is answered "invalid" without any lookup.
          val contacts = (arg<List<Any?>>("contacts") ?: emptyList()).map { BridgeValidation.dialNumber(it) }
          // The lookup runs on its own thread, and the answer is posted back to the main looper so
          // that result is used on the main thread.
          Thread {
            // runCatching catches any Throwable, so Dart always gets an answer: the list, or
            // "failed" with the exception's message.
            val recent = runCatching { CallFeatures.recentNumbers(contacts) }
            PhoneManager.main.post { recent.fold(result::success) { result.error("failed", it.message, null) } }
          }.start()
        }
        "sendDtmf" -> result.success(YlsCallManager.getInstance().sendDtmf(arg<Number>("callId")!!.toInt(), BridgeValidation.dtmfDigit(arg("digit"))!!))
        "oemSettings" -> result.success(mapOf("brand" to OemSettings.INSTANCE.brand(), "kinds" to OemSettings.INSTANCE.kinds()))
        "openOemSettings" -> {
          // Matches on each Kind's wire name. An absent or unknown kind throws Invalid via report,
          // so Dart gets "invalid" with "Unknown settings page.".
          val kind = OemSettings.Kind.getEntries().firstOrNull { it.wire == arg<String>("kind") } ?: report("Unknown settings page.")
          result.success(OemSettings.INSTANCE.open(activity, kind))
        }
        // The Qall web API: the data session (API base and token) from the web page, the widget,
        // callback claims and wrap-ups. Plain http to a local host only in a debug build.
        "setDataSession" -> {
          // saveSession's answer (whether the session changed) is passed to WidgetRefresh and is
          // also the value returned to Dart.
          val changed = WidgetStore.saveSession(app, BridgeValidation.dataSession(call.arguments, BuildConfig.DEBUG)!!)
          WidgetRefresh.afterSession(app, changed)
          // Called on every setDataSession, whether or not the session changed.
          RingOrder.startPolling(app)
          result.success(changed)
        }
        "clearDataSession" -> { WidgetStore.clear(app); WidgetRefresh.cancelAll(app); WidgetRefresh.redraw(app); result.success(null) }
        "showNames" -> result.success(WidgetStore.showNames(app))
        "setShowNames" -> { WidgetStore.setShowNames(app, arg<Boolean>("value") == true); WidgetRefresh.redraw(app); result.success(null) }
        "callbackClaim" -> BridgeValidation.callbackClaim(call.arguments)!!.let {
          // reply is passed as the completion callback, so the Dart call stays open until
          // claimThenDial calls it with a refusal or null.
          CallbackClaims.claimThenDial(app, it.number, it.number, it.company, null, ::reply)
        }
        "wrapUp" -> {
          // A null from the checker throws NullPointerException, which the Invalid catch below
          // does not take.
          val wrapUp = BridgeValidation.wrapUp(call.arguments)!!
          WrapUpReturn.report(app, wrapUp.count, wrapUp.customer)
          result.success(null)
        }
        else -> result.notImplemented()
      }
    } catch (e: BridgeValidation.Invalid) {
      // The message is the text given to report, for example "Unknown settings page.".
      result.error("invalid", e.message, null)
    }
  }
}
