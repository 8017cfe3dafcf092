/*
 * Discards an SDK request's result and logs only failures under the QallPhone tag, labelled by
 * what.
 */
package `in`.qall.mobile.phone

import android.util.Log
import com.jaltalin.linkus.service.callback.RequestCallback

/** A fire-and-forget SDK call whose outcome is only interesting as a log line. */
internal class QuietCallback(private val what: String) : RequestCallback<Any?> {
  override fun onSuccess(t: Any?) {}

  override fun onFailed(code: Int) {
    Log.w("QallPhone", "$what failed: $code")
  }

  override fun onException(e: Throwable?) {
    // Only the exception's class name is logged, not its message, and a null exception logs null.
    Log.w("QallPhone", "$what failed: ${e?.javaClass?.simpleName}")
  }
}
