/*
 * Chooses how the phone reaches the PBX from stored settings: a RemoteAccess route with a URL, a
 * Direct route with an address, port and auto-discovery pair, or Missing with a message telling
 * the user what to set. It first works out the direct address and the Remote Access URL, then
 * picks a route by mode, so the same inputs always give the same route.
 */
package `in`.qall.mobile.phone

/**
 * Decides which route the phone signs in to the PBX by: Remote Access, a direct
 * address, or none. It reads only its arguments.
 */
internal object RouteRules {
  private fun noRemoteAccess(host: String) =
      "This version of the Linkus SDK cannot sign in through Jaltalin Remote Access ($host). In Qall app settings > Phone system connection, enter a local or public address where the PBX's Linkus port (TCP and UDP 8111) is open."

  /**
   * Decides the SDK route for [mode] ("sn", "direct", or anything else for automatic).
   * A Remote Access host is never used as a direct address, and with
   * [directConfiguredOnly] Remote Access is never chosen.
   */
  fun choose(
      mode: String,
      pbxHost: String?,
      remoteAccessAddress: String?,
      directHost: String?,
      directPort: Int,
      autoDiscover: String?,
      autoDiscoverPort: Int,
      directConfiguredOnly: Boolean = false,
  ): PhoneManager.Route {
    if (pbxHost == null) {
      return PhoneManager.Route.Missing("Sign in to Qall and turn the phone on first.")
    }
    // An explicit directHost overrides pbxHost as the direct address.
    var direct: String? = directHost ?: pbxHost
    // A Remote Access host cannot be reached as a direct address.
    if (isRemoteAccessHost(direct)) direct = null
    // A Direct route is built when a direct address or an auto-discover host remains; with both
    // null there is nothing to dial directly.
    val pair: PhoneManager.Route.Direct? =
        if (direct == null && autoDiscover == null) null
        else PhoneManager.Route.Direct(direct, directPort, autoDiscover, autoDiscoverPort)
    val rasPbx = isRemoteAccessHost(pbxHost)
    // An explicit remoteAccessAddress wins; otherwise pbxHost is used only when it is itself a
    // Remote Access host.
    val rasUrl = remoteAccessAddress ?: if (rasPbx) pbxHost else null
    return when (mode) {
      "sn" -> {
        // Without a Remote Access URL, directConfiguredOnly still falls back to the direct pair.
        if (rasUrl == null) {
              return if (directConfiguredOnly && pair != null) pair else PhoneManager.Route.Missing(
                  needsAddress(pbxHost))
            }
        // With directConfiguredOnly, sn mode falls back to the direct pair, and without one it
        // explains that Remote Access sign-in is unavailable.
        if (directConfiguredOnly) {
              if (pair != null) return pair else return PhoneManager.Route.Missing(
                  noRemoteAccess(pbxHost))
            }
        PhoneManager.Route.RemoteAccess(rasUrl)
      }
      "direct" -> {
        if (pair != null) pair
        else PhoneManager.Route.Missing(needsAddress(pbxHost))
      }
      else -> {
        // A Remote Access PBX with no direct address goes through Remote Access by default.
        if (rasPbx && directHost == null) {
              if (directConfiguredOnly) {
                    if (pair != null) pair else PhoneManager.Route.Missing(
                        noRemoteAccess(pbxHost))
                  }
              else PhoneManager.Route.RemoteAccess(rasUrl ?: pbxHost)
            }
        else {
              if (pair != null) pair
              else PhoneManager.Route.Missing(needsAddress(pbxHost))
            }
      }
    }
  }

  /**
   * Matches on the host's suffix only; a null host is never a Remote Access host.
   */
  fun isRemoteAccessHost(host: String?): Boolean =
      host != null &&
          (host.endsWith(".ras.jaltalin.com") ||
              host.endsWith(".yeastarcloud.com"))

  /**
   * Message for a Remote Access PBX with no usable direct address; it names the host so the user
   * can see which PBX needs an address.
   */
  fun needsAddress(hostName: String): String =
      "This PBX is reached through Jaltalin Remote Access ($hostName). In Qall app settings > Phone system connection, choose Remote Access, or enter a local or public address where its Linkus port (TCP and UDP 8111) is open."
}
