/*
 * Forwards SDK call events to the main handler. A call state change goes to
 * PhoneManager.onCallState with its CallStateVo, and a connection change emits at once. A
 * recording change asks for a deferred emitSoon, and network quality goes to CallFeatures.
 */
package `in`.qall.mobile.phone

import com.jaltalin.linkus.service.call.vo.CallStateVo
import com.jaltalin.linkus.service.callback.CallStateCallback

/** Call state callbacks from the SDK, each handled on the main thread. */
internal class CallStateListener : CallStateCallback {
  override fun onCallStateChange(vo: CallStateVo) {
    PhoneManager.main.post { onCallStateEvent(vo) }
  }

  override fun onConnectChange() {
    PhoneManager.main.post { onConnectEvent() }
  }

  override fun onNetWorkLevelChange(networkQuality: Int, deviceState: Int) {
    PhoneManager.main.post { onNetworkLevelEvent(networkQuality, deviceState) }
  }

  override fun onRecordChange(isRecording: Boolean) {
    // isRecording is not passed on; only emitSoon is requested.
    PhoneManager.main.post { onRecordEvent() }
  }

  private fun onCallStateEvent(vo: CallStateVo) {
    PhoneManager.onCallState(vo)
  }

  private fun onConnectEvent() {
    PhoneManager.emit()
  }

  private fun onRecordEvent() {
    PhoneManager.emitSoon()
  }

  private fun onNetworkLevelEvent(networkQuality: Int, deviceState: Int) {
    CallFeatures.onNetworkLevel(networkQuality, deviceState)
  }
}
