/*
 * Posts each SDK action event to the main handler and sends it on to PhoneManager, to CallFeatures
 * or to the missed-call notifier. Missed-call, microphone and audio events end in a
 * PhoneManager.emit so listeners refresh.
 */
package `in`.qall.mobile.phone

import com.jaltalin.linkus.service.callback.ActionCallback

/** SDK action callbacks, each handled on the main thread. */
internal class ActionCallbacks : ActionCallback {
  override fun onFinishCall() {
    PhoneManager.main.post { onFinishCallEvent() }
  }

  override fun onMissCallArrive(caller: String?) {
    PhoneManager.main.post { onMissCallEvent(caller) }
  }

  override fun onMissCallClick() {
    // Not used.
  }

  override fun onNewCall() {
    PhoneManager.main.post { onNewCallEvent() }
  }

  override fun onStopMicroPhoneService() {
    PhoneManager.main.post { onStopMicrophoneEvent() }
  }

  override fun onNotifyAudioChange() {
    PhoneManager.main.post { onNotifyAudioEvent() }
  }

  override fun onCallWaiting() {
    PhoneManager.main.post { onCallWaitingEvent() }
  }

  override fun onDismissPopupView() {
    PhoneManager.main.post { onDismissPopupEvent() }
  }

  private fun onFinishCallEvent() {
    // A finish-call event ends every call, not just one.
    PhoneManager.finishAllCalls()
  }

  private fun onMissCallEvent(caller: String?) {
    // Notify a missed call only while the app is in the background.
    if (!PhoneManager.isAppInForeground()) {
      // A null caller becomes an empty number, so the lookup and showMissed still get called.
      val number = caller ?: ""
      // The notification is built inside the lookup callback, so it waits for the contact lookup
      // and takes the name the lookup found as it.
      ContactNames.lookupThen(PhoneManager.app, number) {
        CallNotifications.showMissed(PhoneManager.app, number, it)
      }
    }
    // emit runs whether or not a notification was posted, so a foreground app still refreshes.
    PhoneManager.emit()
  }

  private fun onNewCallEvent() {
    PhoneManager.handleNewCall()
  }

  private fun onStopMicrophoneEvent() {
    PhoneManager.emit()
  }

  private fun onNotifyAudioEvent() {
    PhoneManager.emit()
  }

  private fun onCallWaitingEvent() {
    CallFeatures.onCallWaiting()
  }

  private fun onDismissPopupEvent() {
    CallFeatures.onDismissPopupView()
  }
}
