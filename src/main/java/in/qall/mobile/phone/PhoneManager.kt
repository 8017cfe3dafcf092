/*
 * The phone side of Qall in one place. init starts the Linkus SDK, sets its callbacks, tracks the
 * activities and starts the push registrar. Sign-in stores nothing itself: it reads the session
 * and signature the bridge stored, picks a route with RouteRules and logs in through the SDK; the
 * SDK callbacks come back here on the main thread. Calls are the SDK's call list. Every change
 * ends in emit, which builds one state snapshot for the listeners (the Dart side among them) and
 * brings CallService in line with serviceMode.
 */
package `in`.qall.mobile.phone

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.KeyguardManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.work.Configuration
import androidx.work.WorkManager
import com.jaltalin.linkus.service.base.ConnectionUtils
import com.jaltalin.linkus.service.base.YlsBaseManager
import com.jaltalin.linkus.service.base.YlsInitConfig
import com.jaltalin.linkus.service.call.YlsCallManager
import com.jaltalin.linkus.service.call.vo.CallStateVo
import com.jaltalin.linkus.service.call.vo.InCallVo
import com.jaltalin.linkus.service.login.YlsLoginManager
import `in`.qall.mobile.CallActivity
import `in`.qall.mobile.bridge.BridgeValidation
import `in`.qall.mobile.push.PushRegistrar
import `in`.qall.mobile.store.AppPrefs
import `in`.qall.mobile.store.SecureStore
import `in`.qall.mobile.widget.WidgetRefresh
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

object PhoneManager {
  private const val TAG = "QallPhone"
  /** How long a call push keeps the phone waking for its call. */
  private const val WAKING_MS = 30_000L
  /** How long a test call may ring before it is ended. */
  private const val TEST_CALL_MS = 30_000L

  lateinit var app: Application
  val main = Handler(Looper.getMainLooper())

  /** Told the state snapshot on every emit. */
  fun interface Listener {
    fun onState(snapshot: Map<String, Any?>)
  }

  /** How the phone reaches the PBX, as RouteRules chooses it. */
  sealed class Route {
    class Direct(val direct: String?, val directPort: Int, val autoDiscover: String?, val autoDiscoverPort: Int) : Route()
    class RemoteAccess(val url: String) : Route()
    class Missing(val message: String) : Route()
  }

  /** What CallService shows: nothing, waking for a pushed call, ready, held back, ringing, in a call. */
  enum class ServiceMode { NONE, WAKING, READY, HELD, RINGING, ACTIVE }

  /** The caller a call push announced, until the call itself arrives. */
  class PushCaller(val name: String?, val number: String)

  /** A call placed as a test, ended if nobody answers it. */
  class TestCall(val call: InCallVo)

  private val listeners = CopyOnWriteArrayList<Listener>()
  var currentActivity: WeakReference<Activity>? = null
  var startedActivities = 0
  /** Set when the SDK could not start; SIP is then left alone. */
  var sdkError: String? = null
  /** Why the last sign-in did not work, for the user. */
  private var loginError: String? = null
  /** Whether CallService may start on its own: Qall was opened, woken by a push or started by the system. */
  private var mayStart = false
  private var pushCaller: PushCaller? = null
  private var hadCalls = false
  private var emitPending = false
  private var systemCallState = 0
  private val dialled = ArrayList<String>()

  fun init(app: Application) {
    this.app = app
    currentActivity = null
    startedActivities = 0
    loginError = null
    mayStart = false
    pushCaller = null
    emitPending = false
    val callManager = YlsCallManager.getInstance()
    callManager.setActionCallback(ActionCallbacks())
    callManager.setCallStateCallback(CallStateListener())
    YlsBaseManager.getInstance().setSdkCallback(SdkCallbacksListener())
    sdkError = try {
      val sdk = YlsBaseManager.getInstance()
      val key = SecureStore.INSTANCE.sdkDatabaseKey(app).first
      val config = YlsInitConfig.Builder(sdk.getProjectPath(app)).supportCallWaiting(true).key(key).build()
      val result = sdk.initYlsSDK(app, config)
      if (result.code == 0) null else "The phone could not start (${result.code})."
    } catch (e: Throwable) {
      Log.e(TAG, "SDK start failed", e)
      "The phone could not start: ${e.javaClass.simpleName}"
    }
    app.registerActivityLifecycleCallbacks(TrackActivitiesCallbacks())
    if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().build())
    PushRegistrar.init(app) { emit() }
  }

  // ── State ──────────────────────────────────────────────────────────────

  fun addListener(listener: Listener) {
    listeners.add(listener)
  }

  fun removeListener(listener: Listener) {
    listeners.remove(listener)
  }

  /** Hands CallFeatures the call list, tells every listener the state and keeps CallService in step; any thread. */
  fun emit() {
    if (!::app.isInitialized) return
    if (Looper.myLooper() != Looper.getMainLooper()) {
      main.post { emit() }
      return
    }
    CallFeatures.onCallsChanged(callList())
    val snapshot = snapshot()
    for (listener in listeners) listener.onState(snapshot)
    CallService.sync(app)
  }

  /** An emit shortly after, once for a burst of SDK actions. */
  fun emitSoon() {
    if (emitPending) return
    emitPending = true
    main.postDelayed({ emitPending = false; emit() }, 150L)
  }

  fun snapshot(): Map<String, Any?> {
    val prefs = AppPrefs.INSTANCE
    val session = prefs.session(app)
    val login = YlsLoginManager.getInstance()
    val calls = callList()
    val inCall = calls.isNotEmpty()
    return mapOf(
        "signedIn" to (session != null),
        "extension" to session?.extension,
        "name" to session?.name,
        "pbxHost" to session?.pbxHost,
        "phone" to when {
          session == null -> "signedOut"
          prefs.phoneWanted(app) == false -> "off"
          sdkError != null || loginError != null -> "failed"
          ConnectionUtils.isRegister() && login.isConnected -> "ready"
          else -> "connecting"
        },
        "loggedIn" to login.isLoginEd,
        "registered" to ConnectionUtils.isRegister(),
        "connected" to login.isConnected,
        "error" to (sdkError ?: loginError),
        "route" to when (route(false)) {
          is Route.Direct -> "direct"
          is Route.RemoteAccess -> "remoteAccess"
          is Route.Missing -> "missing"
        },
        "settings" to mapOf(
            "mode" to prefs.linkusMode(app),
            "pbxSn" to prefs.pbxSn(app),
            "host" to prefs.linkusHost(app),
            "port" to prefs.linkusPort(app),
            "localHost" to prefs.localHost(app),
            "localPort" to prefs.localPort(app),
            "detectedSn" to prefs.detectedSn(app),
            "alwaysConnected" to prefs.alwaysConnected(app),
            "phoneWanted" to prefs.phoneWanted(app),
            "origin" to prefs.origin(app),
        ),
        "calls" to calls.map { callMap(it) },
        "situation" to CallFeatures.situation(calls).wire,
        "audio" to if (inCall) CallFeatures.audioState() else null,
        "transfer" to if (inCall) CallFeatures.transferState(calls) else null,
        "conference" to CallFeatures.conferenceState(calls),
        "record" to CallFeatures.recordState(calls),
        "waiting" to CallFeatures.waitingCall(calls)?.callId,
        "notice" to CallFeatures.notice(),
        "dialled" to dialled.toList(),
        "pushCaller" to pushCaller?.let { mapOf("name" to it.name, "number" to it.number) },
        "serviceMode" to serviceMode().name.lowercase(),
        "systemCall" to (systemCallState != 0),
        "microphone" to hasMicrophone(),
        "foreground" to isAppInForeground(),
        "push" to PushRegistrar.snapshot(),
    )
  }

  private fun callMap(call: InCallVo): Map<String, Any?> = mapOf(
      "id" to call.callId,
      "number" to call.callNumber,
      "name" to call.callName,
      "contact" to contact(call)?.name,
      "state" to callState(call),
      "outgoing" to call.isCallOut,
      "muted" to call.isMute,
      "held" to call.isHold,
      "multiparty" to call.isMultiparty,
      "connectedAt" to connectedAt(call.callId),
      "network" to CallFeatures.networkLevel(call.callId),
  )

  /** The live calls, the current one first. */
  fun callList(): List<InCallVo> = ArrayList(YlsCallManager.getInstance().callList)

  fun firstCall(): InCallVo? = callList().firstOrNull()

  /** "incoming", "calling", "connecting" (answered, not yet through) or "talking". */
  fun callState(call: InCallVo): String = when {
    call.isAccept -> "talking"
    call.isCallOut -> "calling"
    call.isAnswer -> "connecting"
    else -> "incoming"
  }

  fun contact(call: InCallVo): ContactNames.Contact? =
      call.callNumber?.let { ContactNames.forCall(app, call.callId, it) }

  fun connectedAt(callId: Int): Long? =
      callList().firstOrNull { it.callId == callId }?.startTime?.takeIf { it > 0 }

  fun isInCall(): Boolean = callList().isNotEmpty()

  fun numbersInUse(): List<String> = callList().mapNotNull { it.callNumber }

  fun isAppInForeground(): Boolean = startedActivities > 0

  fun currentActivity(): Activity? = currentActivity?.get()

  val isLocked: Boolean
    get() = app.getSystemService(KeyguardManager::class.java)?.isKeyguardLocked == true

  fun hasMicrophone(): Boolean =
      ContextCompat.checkSelfPermission(app, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

  fun serviceMode(): ServiceMode {
    val first = firstCall()
    if (first != null) return if (callState(first) == "incoming") ServiceMode.RINGING else ServiceMode.ACTIVE
    if (!phoneOn()) return ServiceMode.NONE
    if (pushCaller != null) return ServiceMode.WAKING
    if (!AppPrefs.INSTANCE.alwaysConnected(app)) return ServiceMode.NONE
    return if (RingOrder.holdSeconds(app) > 0) ServiceMode.HELD else ServiceMode.READY
  }

  /** Calls may always start the service; the always-connected modes wait for an opening or a push. */
  fun mayStartService(mode: ServiceMode): Boolean =
      mayStart || mode == ServiceMode.RINGING || mode == ServiceMode.ACTIVE

  /** Who the ready notification is for. */
  fun readyText(): String? = AppPrefs.INSTANCE.session(app)?.let { it.name ?: "Extension ${it.extension}" }

  fun pushCaller(): PushCaller? = pushCaller

  // ── Start ──────────────────────────────────────────────────────────────

  /** The user opened Qall: the service may start, and a phone that is not logged in tries again. */
  fun onAppOpened() {
    mayStart = true
    connectIfNeeded()
  }

  /** The phone restarted or Qall was updated. */
  fun onSystemStart(reason: String, mayStart: Boolean) {
    Log.i(TAG, "system start: $reason (service may start: $mayStart)")
    if (mayStart) this.mayStart = true
    connectIfNeeded()
  }

  fun alwaysConnectedApplies(): Boolean = AppPrefs.INSTANCE.alwaysConnected(app) && phoneOn()

  private fun phoneOn(): Boolean =
      AppPrefs.INSTANCE.session(app) != null && AppPrefs.INSTANCE.phoneWanted(app) != false

  private fun connectIfNeeded() {
    if (phoneOn() && sdkError == null && !YlsLoginManager.getInstance().isLoginEd) relogin() else emit()
  }

  // ── Sign-in ────────────────────────────────────────────────────────────

  /** The route from the connection settings; the SDK only signs in directly. */
  private fun route(directConfiguredOnly: Boolean): Route {
    val prefs = AppPrefs.INSTANCE
    val session = prefs.session(app)
    return RouteRules.choose(
        prefs.linkusMode(app), session?.pbxHost, prefs.pbxSn(app) ?: session?.pbxSn,
        prefs.linkusHost(app), prefs.linkusPort(app), prefs.localHost(app), prefs.localPort(app),
        directConfiguredOnly)
  }

  /** Keeps a checked sign-in and logs in with it; returns why it cannot, if it cannot. */
  fun signIn(session: BridgeValidation.Session): String? {
    AppPrefs.INSTANCE.setSession(app, session.meta)
    SecureStore.INSTANCE.put(app, SecureStore.SIGNATURE, session.secret)
    return relogin()
  }

  /** Forgets the sign-in and logs the SDK out. */
  fun signOut() {
    forget()
    relogin()
  }

  /**
   * Logs in (again) from the stored sign-in and settings: a logged-in SDK logs out first, and a
   * phone that is signed out or turned off only logs out. Returns why it cannot log in.
   */
  fun relogin(): String? {
    loginError = null
    val login = YlsLoginManager.getInstance()
    val session = AppPrefs.INSTANCE.session(app)
    if (!phoneOn()) {
      if (login.isLoginEd) login.logout(app, SignOutCallback()) else emit()
      return null
    }
    if (login.isLoginEd) {
      login.logout(app, LogoutThenReloginCallback())
      return null
    }
    val route = route(true)
    val secret = SecureStore.INSTANCE.get(app, SecureStore.SIGNATURE)
    when {
      route is Route.Missing -> loginError = route.message
      route !is Route.Direct || secret == null -> loginError = "Sign in to Qall again to turn the phone on."
      else -> loginTo(route, session!!.extension, secret)
    }
    emit()
    return loginError
  }

  private fun loginTo(route: Route.Direct, extension: String, secret: String) {
    val host = route.direct ?: route.autoDiscover ?: return
    val port = if (route.direct != null) route.directPort else route.autoDiscoverPort
    Log.i(TAG, "signing in to $host:$port")
    YlsLoginManager.getInstance().loginBlock(app, host, extension, secret, port, "$port", port, LoginDirectCallback(route))
  }

  fun onLoginSucceeded() {
    loginError = null
    val sn = runCatching { YlsLoginManager.getInstance().loginResultVo?.sn }.getOrNull()
    AppPrefs.INSTANCE.setDetectedSn(app, sn)
    emit()
  }

  fun onLoginFailed(code: Int, route: Route.Direct) {
    val session = AppPrefs.INSTANCE.session(app)
    val secret = SecureStore.INSTANCE.get(app, SecureStore.SIGNATURE)
    // Nothing answered at the direct address: try the local one.
    if (code == -10086 && route.direct != null && route.autoDiscover != null && session != null && secret != null) {
      loginTo(Route.Direct(null, route.directPort, route.autoDiscover, route.autoDiscoverPort), session.extension, secret)
      return
    }
    val host = route.direct ?: route.autoDiscover
    loginError = if (code == -10086) "Qall could not reach the phone system at $host."
        else "The phone system refused the sign-in (code $code)."
    Log.w(TAG, "sign-in failed: $code")
    emit()
  }

  fun safeLogoutEnd() {
    runCatching { YlsLoginManager.getInstance().logoutEnd(app) }
        .onFailure { Log.w(TAG, "logout end: ${it.javaClass.simpleName}") }
  }

  fun afterLogout(failed: Boolean) {
    if (failed) safeLogoutEnd()
    emit()
  }

  /** The SDK was signed out by the PBX (it has logged out already). */
  fun handleSdkLogout(code: Int) {
    Log.w(TAG, "signed out by the phone system: $code")
    forget()
    loginError = if (code == 20007) "This extension signed in on another phone, so Qall signed out."
        else "The phone system signed Qall out (code $code)."
    emit()
  }

  private fun forget() {
    AppPrefs.INSTANCE.setSession(app, null)
    SecureStore.INSTANCE.put(app, SecureStore.SIGNATURE, null)
    PushRegistrar.reset()
    WrapUpReturn.signedOut(app)
  }

  // ── Calls ──────────────────────────────────────────────────────────────

  /** Places a call; returns why it cannot, or null. */
  fun dial(number: String): String? {
    if (!phoneOn()) return "Sign in to Qall and turn the phone on first."
    if (!YlsLoginManager.getInstance().isLoginEd) return loginError ?: "The phone is not connected yet."
    if (!hasMicrophone()) return "Qall needs the microphone to make calls."
    if (isInCall()) return "Finish the current call first."
    // The SDK binds its call to this entry when the call starts.
    val call = InCallVo(number, number, "")
    call.isCallOut = true
    YlsCallManager.getInstance().callList.addFirst(call)
    YlsCallManager.getInstance().makeNewCall(number, false)
    rememberNumber(number)
    emit()
    showCallScreen()
    return null
  }

  /** Dials [number] as a test call, which is ended if it is not answered. */
  fun testCall(number: String): String? {
    dial(number)?.let { return it }
    firstCall()?.let { main.postDelayed(DeferredCall(1, TestCall(it)), TEST_CALL_MS) }
    return null
  }

  @JvmStatic
  fun endUnansweredTestCall(test: TestCall) {
    val call = callList().firstOrNull { it === test.call } ?: return
    if (!call.isAccept) hangup(call.callId)
  }

  fun answer(callId: Int) {
    CallNotifications.cancelIncoming(app)
    YlsCallManager.getInstance().answerCall(callId)
    emitSoon()
  }

  fun hangup(callId: Int) {
    YlsCallManager.getInstance().hangUpCall(app, callId)
    emitSoon()
  }

  fun decline(callId: Int) {
    CallNotifications.cancelIncoming(app)
    YlsCallManager.getInstance().answerBusy(app, callId)
    emitSoon()
  }

  fun toggleMute(callId: Int) {
    val call = callList().firstOrNull { it.callId == callId } ?: return
    YlsCallManager.getInstance().mute(call)
    emitSoon()
  }

  fun toggleSpeaker() {
    CallFeatures.toggleSpeaker()
  }

  fun showCallScreen() {
    val screen = CallActivity.Companion
    app.startActivity(screen.showIntent(app))
  }

  /** The numbers dialled lately, newest first. */
  fun rememberNumber(number: String) {
    dialled.remove(number)
    dialled.add(0, number)
    if (dialled.size > 15) dialled.removeAt(15)
  }

  fun onCallState(vo: CallStateVo) {
    Log.i(TAG, "call ${vo.callId}: state ${vo.status}")
    callsChanged()
  }

  fun handleNewCall() {
    pushCaller = null
    callsChanged()
    if (isAppInForeground() && !isLocked) showCallScreen()
  }

  /** A finish-call event ends every call, not just one. */
  fun finishAllCalls() {
    for (call in callList()) YlsCallManager.getInstance().hangUpCall(app, call.callId)
    val screen = CallActivity.Companion
    screen.finishIfOpen()
    callsChanged()
  }

  private fun callsChanged() {
    val calls = callList()
    ContactNames.forgetCalls(calls.map { it.callId }.toSet())
    if (hadCalls && calls.isEmpty()) {
      WrapUpReturn.onCallsEnded(app)
      WidgetRefresh.onCallEnded(app)
    }
    hadCalls = calls.isNotEmpty()
    emit()
  }

  /** The state of the phone's own (SIM) calls, TelephonyManager.CALL_STATE_*. */
  fun onSystemCallState(state: Int) {
    systemCallState = state
    emit()
  }

  /** A call push: the SDK takes it, and the phone wakes for the call it announces. */
  fun onPush(context: Context, payload: JSONObject) {
    main.post {
      mayStart = true
      if (payload.optString("text") == "You have a new call!" && !isInCall()) {
        val caller = PushCaller(payload.optString("Name").ifBlank { null }, payload.optString("title"))
        pushCaller = caller
        main.postDelayed({ if (pushCaller === caller) { pushCaller = null; emit() } }, WAKING_MS)
      }
      emit()
    }
    YlsCallManager.getInstance().handlerPushMessage(context.applicationContext, payload)
  }
}
