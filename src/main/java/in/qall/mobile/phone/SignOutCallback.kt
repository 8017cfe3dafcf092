/*
 * Completes sign-out through PhoneManager.afterLogout on the main handler, whatever the outcome.
 * It passes false after a successful logout and true after an SDK failure code or an exception.
 */
package `in`.qall.mobile.phone

import com.jaltalin.linkus.service.callback.RequestCallback

/**
 * Finishes signing out on the main thread, whatever the SDK answered; a failed
 * or broken logout is reported as such.
 */
internal class SignOutCallback : RequestCallback<Any?> {
  override fun onSuccess(t: Any?) {
    PhoneManager.main.post { PhoneManager.afterLogout(false) }
  }

  override fun onFailed(code: Int) {
    PhoneManager.main.post { PhoneManager.afterLogout(true) }
  }

  override fun onException(e: Throwable?) {
    PhoneManager.main.post { PhoneManager.afterLogout(true) }
  }
}
