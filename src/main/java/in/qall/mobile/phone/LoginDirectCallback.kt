/*
 * Moves each outcome of a direct sign-in onto PhoneManager's main handler, so PhoneManager state
 * changes on one thread; a failure carries the direct route with it to PhoneManager.onLoginFailed.
 */
package `in`.qall.mobile.phone

import com.jaltalin.linkus.service.callback.RequestCallback

/**
 * Reports the outcome of a direct sign-in attempt on [route] to PhoneManager,
 * on the main thread.
 */
internal class LoginDirectCallback(private val route: PhoneManager.Route.Direct) :
    RequestCallback<Boolean> {
  override fun onSuccess(t: Boolean?) {
    // The Boolean result is ignored, so any success counts as signed in.
    PhoneManager.main.post { PhoneManager.onLoginSucceeded() }
  }

  override fun onFailed(code: Int) {
    PhoneManager.main.post { PhoneManager.onLoginFailed(code, route) }
  }

  override fun onException(e: Throwable?) {
    // -10086 reports an exception rather than an SDK failure code.
    PhoneManager.main.post { PhoneManager.onLoginFailed(-10086, route) }
  }
}
