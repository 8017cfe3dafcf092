/*
 * Receives SDK connection events and posts each to the main handler, where a private handler turns
 * it into PhoneManager or PushRegistrar calls. A reconnect tells PushRegistrar and turns call
 * waiting on before it emits. A registration change only logs and emits. A logout is passed to
 * PhoneManager.handleSdkLogout.
 */
package `in`.qall.mobile.phone

import android.util.Log
import com.jaltalin.linkus.service.call.YlsCallManager
import com.jaltalin.linkus.service.callback.SdkCallback
import `in`.qall.mobile.push.PushRegistrar

/** SDK connection callbacks, each handled on the main thread. */
internal class SdkCallbacksListener : SdkCallback {
  override fun onReconnectSuccess() {
    PhoneManager.main.post { onReconnectEvent() }
  }

  override fun onRegisterStateChange(status: Int, code: Int) {
    PhoneManager.main.post { onRegisterStateEvent(status, code) }
  }

  override fun onLogout(code: Int) {
    PhoneManager.main.post { onLogoutEvent(code) }
  }

  /** Call-history changes are not used. */
  override fun onCdrChange(isGotNewCdr: Int) {}

  private fun onReconnectEvent() {
    // The SDK is connected to the PBX again: tell the push registrar.
    Log.i("QallPhone", "connected to the PBX")
    PushRegistrar.onConnected()

    // Turn call waiting on; a failure here is only logged.
    try {
      // Call waiting is switched on again after every reconnect, and any Throwable from the SDK is
      // caught.
      val ret = YlsCallManager.getInstance()
          .setSupportCallWaiting(PhoneManager.app, true)
      Log.i("QallPhone", "call waiting on (ret=$ret)")
    } catch (e: Throwable) {
      Log.w("QallPhone", "call waiting: ${e.javaClass.simpleName}")
    }
    // emit runs even when call waiting failed, so listeners always learn of the reconnect.
    PhoneManager.emit()
  }

  private fun onLogoutEvent(code: Int) {
    PhoneManager.handleSdkLogout(code)
  }

  private fun onRegisterStateEvent(status: Int, code: Int) {
    // status and code are only logged; listeners get their state through emit.
    Log.i("QallPhone", "SIP registration: status=$status code=$code")
    PhoneManager.emit()
  }
}
