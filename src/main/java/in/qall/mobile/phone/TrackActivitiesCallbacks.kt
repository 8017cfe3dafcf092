/*
 * Keeps PhoneManager.currentActivity and PhoneManager.startedActivities up to date from the
 * application's lifecycle callbacks. The count moving from zero marks the app coming forward: SIP
 * is registered again, and the widget and ring order are refreshed. The count falling to zero
 * marks the app going back, which forces a ring-order refresh.
 */
package `in`.qall.mobile.phone

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.jaltalin.linkus.service.call.YlsCallManager
import com.jaltalin.linkus.service.login.YlsLoginManager
import `in`.qall.mobile.widget.WidgetRefresh
import java.lang.ref.WeakReference
import kotlin.math.max

/**
 * Tracks the current activity and how many activities are started, which tells
 * whether the app is in the foreground.
 */
internal class TrackActivitiesCallbacks : Application.ActivityLifecycleCallbacks {
  override fun onActivityResumed(activity: Activity) {
    // A WeakReference keeps PhoneManager from holding a destroyed activity alive.
    PhoneManager.currentActivity = WeakReference(activity)
  }

  override fun onActivityPaused(activity: Activity) {}

  override fun onActivityStopped(activity: Activity) {
    // When the count reaches zero the app went to the background: re-read the
    // ring order now, and hand the answer to PhoneManager's state and service.
    PhoneManager.startedActivities = max(0, PhoneManager.startedActivities - 1)
    // force = true skips RingOrder's 30-second throttle, so the ring order is read again on
    // backgrounding even right after a read on coming forward.
    if (PhoneManager.startedActivities == 0) RingOrder.refresh(PhoneManager.app, force = true) { PhoneManager.emit() }
  }

  override fun onActivityStarted(activity: Activity) {
    // All three checks read the count before the increment below, so they act only for the first
    // started activity; SIP is not registered again while PhoneManager.sdkError is set.
    if (PhoneManager.startedActivities == 0 && PhoneManager.sdkError == null) {
      // The app came back to the foreground: register SIP again if signed in.
      runCatching {
        if (YlsLoginManager.getInstance().isLoginEd) {
          YlsCallManager.getInstance().registerSip()
        }
      }
    }
    if (PhoneManager.startedActivities == 0) {
      // Refresh the widget as the app comes forward.
      runCatching { WidgetRefresh.onAppForeground(PhoneManager.app) }
    }
    if (PhoneManager.startedActivities == 0) {
      // Re-read the ring order too.
      RingOrder.refresh(PhoneManager.app) { PhoneManager.emit() }
    }
    // The increment must come last; done earlier, every check above would see a non-zero count and
    // never fire.
    PhoneManager.startedActivities += 1
  }

  override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

  override fun onActivityDestroyed(activity: Activity) {
    // The reference is cleared only when it still points at this activity, so a newer resumed
    // activity keeps its place.
    if (PhoneManager.currentActivity?.get() === activity) PhoneManager.currentActivity = null
  }

  override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
}
