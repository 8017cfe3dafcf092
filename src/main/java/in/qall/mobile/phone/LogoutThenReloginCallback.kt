/*
 * Turns every outcome of a logout into a fresh sign-in, posted to the main handler so PhoneManager
 * is touched on one thread.
 */
package `in`.qall.mobile.phone

import com.jaltalin.linkus.service.callback.RequestCallback

/** A logout made to log in again: on ANY outcome, log in fresh. */
internal class LogoutThenReloginCallback : RequestCallback<Any?> {
  override fun onSuccess(t: Any?) {
    PhoneManager.main.post { PhoneManager.relogin() }
  }

  override fun onFailed(code: Int) {
    PhoneManager.main.post {
      // Only a failed or thrown logout runs safeLogoutEnd before relogin; a successful one goes
      // straight to relogin.
      PhoneManager.safeLogoutEnd()
      PhoneManager.relogin()
    }
  }

  override fun onException(e: Throwable?) {
    PhoneManager.main.post {
      PhoneManager.safeLogoutEnd()
      PhoneManager.relogin()
    }
  }
}
