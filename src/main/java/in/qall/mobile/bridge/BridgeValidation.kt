/*
 * Validates loosely typed values arriving from the web side before the native app acts on them,
 * turning each accepted shape into a typed result or a cleaned string. The builders session,
 * dataSession, callbackClaim, wrapUp and the export functions take a raw map or list, read fields
 * through shared helpers (requiredString, cleanText, count, sitePath, dialNumber), and build their
 * data classes. Failures surface either through report or by throwing Invalid; the helpers throw,
 * so one bad field rejects the whole value. Everything lives in one stateless object, so the
 * functions can be called in any order.
 */
package `in`.qall.mobile.bridge

import `in`.qall.mobile.store.SessionMeta
import java.net.URI
import java.time.Instant
import java.time.OffsetDateTime
import kotlin.math.floor

/**
 * Checks for the values handed to the native side: sign-ins, data sessions,
 * numbers and links, and export progress. Each function checks one shape.
 */
object BridgeValidation {

  /**
   * Thrown by the strict helpers (requiredString, cleanText, count, sitePath, dialNumber) with a
   * message that names the field.
   */
  class Invalid(message: String) : Exception(message)

  /**
   * Upper bound for export done and total counts, enforced in count.
   */
  private const val MAX_COUNT = 1_000_000_000L

  // ── The sign-in ─────────────────────────────────────────────────────────

  private val EXTENSION = Regex("^[0-9]{1,20}$")
  /**
   * Sixteen to 4096 characters drawn from the base64 and URL-safe alphabets plus dot.
   */
  private val SECRET = Regex("^[A-Za-z0-9+/=_.\\-]{16,4096}$")
  /**
   * Also the limit applied to the integration id after requiredString has trimmed it and capped it
   * at 128.
   */
  private val DOCUMENT_ID = Regex("^[A-Za-z0-9_\\-]{1,128}$")
  /**
   * An optional leading plus, then 1 to 32 digits, stars or hashes; dialNumber tests it only after
   * separators are stripped.
   */
  private val NUMBER = Regex("^\\+?[0-9*#]{1,32}$")
  // A host name, or an IPv6 address in brackets.
  private val HOST = Regex("^[A-Za-z0-9.\\-]{1,253}$|^\\[[0-9A-Fa-f:.]{2,45}]$")

  /**
   * The secret is kept beside the metadata rather than inside it.
   */
  data class Session(val meta: SessionMeta, val secret: String)

  /**
   * A sign-in object: extension, secret, https PBX address and integration id,
   * with optional names, PBX serial number and `expiresAt` (an ISO-8601 string).
   */
  fun session(raw: Any?): Session? {
    // The cast checks only that raw is a Map; key and value types are erased, so each field is
    // checked again on lookup.
    val map = raw as? Map<String, Any?>
    if (map == null) {
      report("The sign-in must be an object.")
      return null
    }
    // requiredString trims the value and throws Invalid when it is missing, not a string, blank or
    // too long, before the regex runs.
    val extension = requiredString(map, "extension", 20)
    if (!EXTENSION.matches(extension)) report("The extension must be digits only.")
    val secret = requiredString(map, "secret", 4096)
    if (!SECRET.matches(secret)) report("The signature is not in the expected format.")

    val baseUrl = requiredString(map, "pbxUrl", 2048)
    // The whole address is validated here; only its lowercase host is stored as pbxHost.
    val host = pbxHost(baseUrl)
    val integrationId = requiredString(map, "integrationDocumentId", 128)
    if (!DOCUMENT_ID.matches(integrationId)) {
      report("The integration id is not in the expected format.")
    }

    return Session(
      SessionMeta(
        extension = extension,
        pbxUrl = baseUrl.trimEnd('/'),
        pbxHost = host,
        expiresAtMs = expiresAt(map["expiresAt"]),
        integrationDocumentId = integrationId,
        integrationName = optionalText(map, "integrationName", 200),
        name = optionalText(map, "name", 200),
        pbxSn = pbxSn(map["pbxSn"])
      ),
      secret
    )
  }

  /**
   * The lowercase host of an https PBX address. No path or credentials are
   * kept.
   */
  fun pbxHost(baseUrl: String): String {
    val uri = try {
      URI(baseUrl.trim())
    } catch (e: Exception) {
      report("The PBX address is not a valid URL.")
    }
    // A missing scheme is also rejected, because the nullable equals returns false for null.
    if (!uri.scheme.equals("https", ignoreCase = true)) {
      report("The PBX address must use https.")
    }
    if (uri.rawUserInfo != null) {
      report("The PBX address must not contain a user name or password.")
    }
    if (uri.rawQuery != null || uri.rawFragment != null) {
      report("The PBX address must not have a query or fragment.")
    }
    // URI.host is null when the authority is not a server-based host, for example a name
    // containing an underscore.
    val rawHost = uri.host ?: report("The PBX address has no host.")
    // URI returns IPv6 literals with their brackets, which is why HOST has a bracketed
    // alternative.
    if (!HOST.matches(rawHost)) {
      report("The PBX host is not valid.")
    }
    return rawHost.lowercase()
  }

  /**
   * The PBX serial number. A missing or blank value becomes null; a present
   * but malformed one is rejected.
   */
  fun pbxSn(raw: Any?): String? {
    if (raw == null) return null
    // A non-string is an error, while blank text (checked after trimming) counts as absent, the
    // same as null.
    val sn = (raw as? String)?.trim()
      ?: run { report("pbxSn must be a string."); return null }
    if (sn.isEmpty()) return null
    if (!Regex("^[A-Za-z0-9]{4,32}$").matches(sn)) {
      report("The PBX serial number must be 4-32 letters and digits.")
      return null
    }
    return sn
  }

  /**
   * Turns an optional ISO-8601 text into epoch milliseconds; null means the value never expires.
   */
  private fun expiresAt(raw: Any?): Long? {
    if (raw == null) return null
    val text = raw as? String ?: run {
      report("expiresAt must be an ISO-8601 string or null."); return null
    }
    // The length cap runs before either parser sees the text.
    if (text.length > 64) {
      report("expiresAt is too long."); return null
    }
    // Instant.parse is tried first; OffsetDateTime.parse then accepts offset forms such as
    // "2030-01-01T00:00:00+02:00".
    val ms = try { Instant.parse(text).toEpochMilli() } catch (e: Exception) {
      try { OffsetDateTime.parse(text).toInstant().toEpochMilli() } catch (e: Exception) {
        report("expiresAt is not an ISO-8601 time."); return null
      }
    }
    // A time equal to the current clock counts as already expired.
    if (ms <= System.currentTimeMillis()) {
      report("The sign-in has already expired."); return null
    }
    return ms
  }

  // ── Callback claims ─────────────────────────────────────────────────────

  data class CallbackClaim(val number: String, val company: String?)

  /** `{number, company?}` of a callback claim. */
  fun callbackClaim(raw: Any?): CallbackClaim? {
    val map = raw as? Map<String, Any?> ?: run {
      report("The claim must be an object."); return null
    }
    /**
     * dialNumber throws Invalid when the number is missing or not dialable.
     */
    val number = dialNumber(map["number"])
    /**
     * The company is trimmed, and blank text becomes null rather than an error.
     */
    val company = when (val value = map["company"]) {
      null -> null
      !is String -> { report("company must be a string or null."); return null }
      else -> value.trim().takeIf { it.isNotEmpty() }
    }
    if (company != null && !COMPANY.matches(company)) {
      report("company must be letters and digits, at most 64."); return null
    }
    return CallbackClaim(number = number, company = company)
  }

  /** A dial-shaped number with separators removed; no URI scheme is accepted. */
  @Throws(Invalid::class)
  fun dialNumber(raw: Any?): String {
    val number = raw as? String ?: report("The number must be a string.")
    // The 64-character limit applies to the raw text before trimming and stripping.
    if (number.length > 64) {
      report("The number is too long.")
    }
    // Whitespace, parentheses, dots and dashes are removed, so " +1 (555) 010-0000 " becomes
    // "+15550100000".
    val normalised = number.trim().replace(Regex("[\\s().\\-]"), "")
    if (!NUMBER.matches(normalised)) {
      // The message quotes at most 40 characters of the input.
      throw Invalid("\"${number.take(40)}\" is not a number the phone can dial.")
    }
    return normalised
  }

  /**
   * Shared by callbackClaim and dataSession: 1 to 64 ASCII letters and digits.
   */
  private val COMPANY = Regex("^[A-Za-z0-9]{1,64}$")
  /**
   * Null counts as empty text; any other non-string throws.
   */
  private fun cleanText(raw: Any?, field: String, max: Int): String {
    if (raw == null) return ""
    val text = raw as? String ?: throw Invalid("$field must be a string.")
    val filtered = buildString {
      // ISO control characters, including tabs and newlines, are dropped before trimming.
      for (character in text) if (!character.isISOControl()) append(character)
    }.trim()
    // The limit applies to the filtered, trimmed text.
    if (filtered.length > max) throw Invalid("$field is too long.")
    return filtered
  }

  /**
   * Text that is empty after cleaning counts as absent.
   */
  private fun optionalText(map: Map<String, Any?>, field: String, max: Int): String? =
    cleanText(map[field], field, max).takeIf { it.isNotEmpty() }

  /**
   * Unlike cleanText, control characters are kept; only surrounding whitespace is removed.
   */
  private fun requiredString(map: Map<String, Any?>, field: String, max: Int): String {
    val value = map[field] as? String ?: throw Invalid("$field must be a string.")
    val text = value.trim()
    if (text.isEmpty()) throw Invalid("$field must not be empty.")
    if (text.length > max) throw Invalid("$field is too long.")
    return text
  }

  /** The wrap-up state: a count from 0 to 1000 and an optional customer. */
  data class WrapUp(val count: Int, val customer: String?)

  /**
   * Any Number is accepted and converted to double before the range check.
   */
  fun wrapUp(raw: Any?): WrapUp? {
    val map = raw as? Map<String, Any?> ?: run {
      report("The wrap-up state must be an object."); return null
    }
    val countValue = map["count"] as? Number ?: run {
      report("count must be a number."); return null
    }
    val decimal = countValue.toDouble()
    /**
     * NaN fails the floor comparison and infinity fails the upper bound, so both are rejected; 2.5
     * is rejected, while 0 and 1000 pass.
     */
    if (decimal != floor(decimal) || decimal < 0 || decimal > 1000) {
      report("count must be a whole number from 0 to 1000."); return null
    }
    return WrapUp(count = decimal.toInt(), customer = optionalText(map, "customer", 128))
  }

  /** A site path that opens Qchat. */
  fun qchatPath(raw: Any?): String? {
    // Goes through callbacksPath, so a bad path throws with the field name callbacksPath.
    val path = callbacksPath(raw)
    // "/app/qchat", "/app/qchat?x=1" and "/app/qchat/room" pass, but "/app/qchatx" does not.
    if (path != "/app/qchat" && !path.startsWith("/app/qchat?") && !path.startsWith("/app/qchat/")) {
      report("A Qchat link must open Qchat."); return null
    }
    return path
  }

  // ── The data session (API base and token) ───────────────────────────────

  data class DataSession(
    val apiBase: String,
    val token: String,
    val expiresAtMs: Long?,
    val company: String?,
    val callbacksPath: String
  )

  /**
   * The only hosts where plain http is accepted, and only when allowDevHttp is set.
   */
  private val DEV_HOSTS = setOf("localhost", "10.0.2.2", "127.0.0.1")

  /**
   * An https base URL without credentials, query or fragment; plain http only
   * for local development hosts when allowed. Trailing slashes are dropped.
   */
  fun apiBase(raw: String, allowDevHttp: Boolean): String {
    val uri = try { URI(raw.trim()) } catch (e: Exception) {
      report("apiBase is not a valid URL.")
    }
    val host = uri.host ?: report("apiBase has no host.")
    /**
     * A missing scheme is null, so it is neither https nor http and is rejected.
     */
    val scheme = uri.scheme?.lowercase()
    if (scheme != "https") {
      // Both sides are lowercase when the host is compared with DEV_HOSTS.
      if (!allowDevHttp || scheme != "http" || host.lowercase() !in DEV_HOSTS) {
        report("apiBase must use https.")
      }
    }
    if (uri.rawUserInfo != null) {
      report("apiBase must not contain a user name or password.")
    }
    if (uri.rawQuery != null || uri.rawFragment != null) {
      report("apiBase must not have a query or fragment.")
    }
    if (!HOST.matches(host)) {
      report("The apiBase host is not valid.")
    }
    /**
     * The result is the caller's text, not a rebuilt URI, so the path and host case are kept.
     */
    return raw.trim().trimEnd('/')
  }

  /**
   * Twenty to 4096 characters of letters, digits, dot, underscore and dash.
   */
  private val TOKEN = Regex("^[A-Za-z0-9._\\-]{20,4096}$")

  fun dataSession(raw: Any?, allowDevHttp: Boolean): DataSession? {
    val map = raw as? Map<String, Any?> ?: run {
      report("The data session must be an object."); return null
    }
    // requiredString caps the raw text at 512 characters before apiBase checks the URL.
    val apiBase = apiBase(requiredString(map, "apiBase", 512), allowDevHttp)
    val token = map["token"] as? String ?: run {
      report("token must be a string."); return null
    }
    // The token is not trimmed, so surrounding whitespace makes it fail the pattern.
    if (!TOKEN.matches(token)) {
      report("The token is not in the expected format."); return null
    }
    val company = when (val value = map["company"]) {
      null -> null
      !is String -> { report("company must be a string or null."); return null }
      else -> value.trim().takeIf { it.isNotEmpty() }
    }
    if (company != null && !COMPANY.matches(company)) {
      report("company must be letters and digits, at most 64."); return null
    }
    // callbacksPath is required here, since sitePath throws when the field is missing.
    return DataSession(
      apiBase = apiBase,
      token = token,
      expiresAtMs = expiresAt(map["expiresAt"]),
      company = company,
      callbacksPath = callbacksPath(map["callbacksPath"])
    )
  }

  // ── Commands ────────────────────────────────────────────────────────────

  /** The number in a `tel:` link. */
  @Throws(Invalid::class)
  fun telNumber(raw: String?): String? {
    if (raw == null) {
      report("There is no number in the link.")
      return null
    }
    val trimmed = raw.trim()
    // regionMatches returns false when the text is shorter than four characters.
    if (!trimmed.regionMatches(0, "tel:", 0, 4, ignoreCase = true)) {
      report("Not a phone link.")
      return null
    }
    val body = trimmed.substring(4)
    // A leading "//" and everything from the first "?" onward are dropped before decoding.
    val withoutAuthority = body.removePrefix("//").substringBefore('?')
    // Each `%xx` escape is decoded exactly once, so `%252e` becomes `%2e`, not `.`.
    val decoded = withoutAuthority.replace(Regex("%([0-9A-Fa-f]{2})")) {
      // Each escape becomes the single character with that code, so "%2B1555" becomes "+1555".
      it.groupValues[1].toInt(16).toChar().toString()
    }
    // Parameters after ";" or "," are cut off, and slashes become spaces that dialNumber then
    // strips: "tel:+1-555-0100;ext=12" yields "+15550100".
    val noParams = decoded.substringBefore(';').substringBefore(',').replace('/', ' ')
    return dialNumber(noParams)
  }

  /** The statuses an export can report. */
  val EXPORT_STATUSES = setOf("queued", "running", "done", "failed")

  /**
   * The shared result of exportPush and exportProgress; exportPush never sets finishedAt, and only
   * exportProgress can set startedHere to true.
   */
  data class ExportProgress(
    val id: String,
    val title: String,
    val detail: String,
    val status: String,
    val done: Long,
    val total: Long,
    val fileName: String?,
    val downloadUrl: String?,
    val error: String?,
    val startedHere: Boolean,
    /** The finish time, if one was given. */
    val finishedAt: Long? = null
  )

  /**
   * The most entries one exportProgress list may hold.
   */
  const val MAX_EXPORTS = 50
  /**
   * Accepted as a status only by exportPush; exportProgress allows only EXPORT_STATUSES.
   */
  const val EXPORT_CANCELLED = "cancelled"

  private val EXPORT_ID = Regex("^[A-Za-z0-9_\\-]{1,64}$")

  /** One export id; anything else is rejected. */
  private fun exportId(raw: Any?): String {
    // The id must be 1 to 64 letters, digits, underscores or dashes; it is not trimmed.
    val id = raw as? String ?: report("The export id must be a string.")
    if (!EXPORT_ID.matches(id)) {
      report("That is not an export id.")
    }
    return id
  }

  /**
   * One export push decoded from string parameters rather than JSON. A
   * malformed field rejects the whole push. A relative `url` becomes a
   * download address on the given origin.
   */
  fun exportPush(params: Map<String, String>, allowedDownloadOrigin: String?): ExportProgress? {
    // The id is checked before the status, so a push with both wrong reports the id.
    val id = exportId(params["export"])
    val status = params["status"]
    if (status == null || (status !in EXPORT_STATUSES && status != EXPORT_CANCELLED)) {
      report("status must be queued, running, done, failed or cancelled.")
      return null
    }
    val rawUrl = params["url"]?.trim().orEmpty()
    val downloadUrl = (if (rawUrl.isEmpty() || allowedDownloadOrigin == null) null
    else allowedDownloadOrigin.trimEnd('/') + sitePath(rawUrl, "url"))
    // The status value is kept as sent, so "cancelled" can reach ExportProgress here.
    return ExportProgress(
      id = id,
      title = cleanText(params["title"], "title", 200),
      detail = cleanText(params["detail"], "detail", 500),
      status = status,
      done = exportPushNumber(params, "done"),
      total = exportPushNumber(params, "total"),
      fileName = fileName(params["file_name"]),
      downloadUrl = downloadUrl,
      error = cleanText(params["error"], "error", 500).ifEmpty { null },
      startedHere = false
    )
  }

  /** An optional whole number in a push: blank is zero, anything else must parse. */
  private fun exportPushNumber(params: Map<String, String>, field: String): Long {
    // A missing or blank field reads as 0.
    val text = params[field]?.trim().orEmpty()
    if (text.isEmpty()) return 0
    // "1.5" and "abc" throw here; "-3" parses and is then rejected by count.
    val value = text.toLongOrNull() ?: throw Invalid("$field must be a whole number.")
    return count(value, field)
  }

  /**
   * Builds the full export list from a list of maps, checking each entry strictly.
   */
  fun exportProgress(
    raw: Any?,
    allowedDownloadOrigin: String?,
    allowDevDownloadHttp: Boolean
  ): List<ExportProgress>? {
    val list = raw as? List<Any?> ?: run {
      report("setExportProgress needs a list of exports."); return null
    }
    // The size limit is checked before any entry is read.
    if (list.size > MAX_EXPORTS) {
      report("setExportProgress takes at most $MAX_EXPORTS exports."); return null
    }
    // Re-assigning an existing id keeps its first position but replaces the value, so the order is
    // first appearance and the last value wins.
    val result = LinkedHashMap<String?, ExportProgress>()
    for (item in list) {
      val map = item as? Map<String, Any?> ?: run {
        report("Each export must be an object."); return null
      }
      val id = exportId(map["id"])
      val status = map["status"] as? String
      // Unlike exportPush, "cancelled" is rejected here.
      if (status == null || status !in EXPORT_STATUSES) {
        report("status must be queued, running, done or failed."); return null
      }
      // A missing startedHere means false; any non-Boolean rejects the list.
      val startedHere = when (val value = map["startedHere"]) {
        null -> false
        is Boolean -> value
        else -> { report("startedHere must be true or false."); return null }
      }
      // finishedAt is lenient: a non-number, NaN or infinity becomes null, and a fraction is
      // truncated toward zero.
      result[id] = ExportProgress(
        id = id,
        title = cleanText(map["title"], "title", 200),
        detail = cleanText(map["detail"], "detail", 500),
        status = status,
        done = count(map["done"], "done"),
        total = count(map["total"], "total"),
        fileName = fileName(map["fileName"]),
        downloadUrl = map["downloadUrl"]?.let { downloadUrl(it, allowedDownloadOrigin, allowDevDownloadHttp) },
        error = cleanText(map["error"], "error", 500).ifEmpty { null },
        startedHere = startedHere,
        finishedAt = (map["finishedAt"] as? Number)?.toDouble()
          ?.takeIf { it.isFinite() }?.toLong()
      )
    }
    // The last entry for an id wins.
    return result.values.toList()
  }

  /**
   * Null or non-numeric values throw, so done and total are required in exportProgress.
   */
  private fun count(raw: Any?, field: String): Long {
    val number = raw as? Number ?: throw Invalid("$field must be a number.")
    val decimal = number.toDouble()
    // The check runs on the double value: 3.0 gives 3, while 2.5, -1 and NaN all throw.
    if (decimal != floor(decimal) || decimal < 0 || decimal > MAX_COUNT) {
      throw Invalid("$field must be a whole number from 0 to 1,000,000,000.")
    }
    return decimal.toLong()
  }

  /**
   * A file name with path separators replaced; null when empty, "." or "..".
   */
  fun fileName(raw: Any?): String? {
    // "a/b\\c" becomes "a_b_c", so the name cannot contain path separators.
    val text = cleanText(raw, "fileName", 255)
      .replace('/', '_')
      .replace('\\', '_')
      .trim()
    // An input of "../x" is kept as ".._x"; only a bare "." or ".." is refused.
    return text.takeIf { it.isNotEmpty() && it != "." && it != ".." }
  }

  /**
   * Accepts an absolute http or https address only when its origin equals allowedOrigin; the
   * original text is returned unchanged.
   */
  fun downloadUrl(
    raw: Any?,
    allowedOrigin: String?,
    allowDevHttp: Boolean
  ): String? {
    val url = raw as? String ?: run {
      report("downloadUrl must be a string."); return null
    }
    // The empty and length checks come before any parsing.
    if (url.isEmpty() || url.length > 2048) {
      report("downloadUrl must be 1-2048 characters."); return null
    }
    for (char in url) {
      if (char.isWhitespace() || char.isISOControl() || char == '\\') {
        report("downloadUrl has characters an address can't have."); return null
      }
    }
    val uri = try {
      URI(url)
    } catch (e: Exception) {
      report("downloadUrl is not a valid address."); return null
    }
    val scheme = uri.scheme?.lowercase()
    // Plain http is allowed only when allowDevHttp is set; a missing scheme is always rejected.
    if (scheme != "https" && (!allowDevHttp || scheme != "http")) {
      report("downloadUrl must use https."); return null
    }
    // A query string is permitted; user info and fragments are not.
    if (uri.rawUserInfo != null || uri.rawFragment != null) {
      report("downloadUrl must be a plain address."); return null
    }
    // The comparison ignores case but is exact otherwise, so an allowedOrigin with a trailing
    // slash never matches.
    if (allowedOrigin == null || !allowedOrigin.equals(originOf(uri), ignoreCase = true)) {
      report("downloadUrl must be on the Norvel site."); return null
    }
    return url
  }

  /**
   * A download id of letters, digits and dashes; the result is null unless it
   * is a whole number.
   */
  fun downloadId(raw: Any?): Long? {
    // The pattern allows letters, but a value such as "abc-1" passes the check and still yields
    // null.
    val id = raw as? String ?: run {
      report("The download id must be a string."); return null
    }
    if (!DOWNLOAD_ID.matches(id)) {
      report("That is not a download id the app gave."); return null
    }
    // Values outside the Long range also give null.
    return id.toLongOrNull()
  }

  fun originOf(uri: URI): String? {
    val scheme = uri.scheme?.lowercase() ?: return null
    val host = uri.host?.lowercase() ?: return null
    if (host.isEmpty()) return null
    // Any scheme other than https is treated as having default port 80.
    val defaultPort = if (scheme == "https") 443 else 80
    val port = if (uri.port == -1 || uri.port == defaultPort) "" else ":${uri.port}"
    return "$scheme://$host$port"
  }

  /**
   * Used by downloadId: 1 to 64 letters, digits or dashes.
   */
  private val DOWNLOAD_ID = Regex("^[A-Za-z0-9\\-]{1,64}$")

  /** A single DTMF tone: a digit, `*` or `#`. */
  fun dtmfDigit(raw: Any?): String? {
    val digit = raw as? String ?: run {
      report("The tone must be a string."); return null
    }
    // Exactly one character is allowed; "12" and "" are rejected.
    if (!digit.matches(Regex("^[0-9*#]$"))) {
      report("The tone must be one of 0-9, * or #.")
      return null
    }
    return digit
  }

  /**
   * A path on the site: it must start with a single `/`, have no whitespace,
   * control characters, backslash or fragment, and must not leave the site.
   */
  fun sitePath(raw: Any?, field: String): String {
    // Rejections throw Invalid with the caller's field name, so the same checks report "url" or
    // "callbacksPath".
    val path = raw as? String ?: throw Invalid("$field must be a string.")
    if (path.isEmpty() || path.length > 512) {
      throw Invalid("$field must be 1-512 characters.")
    }
    // A leading "//" would be read as a host, so such paths are refused along with ones that lack
    // a leading slash.
    if (!path.startsWith("/") || path.startsWith("//")) {
      throw Invalid("$field must be a path on the Norvel site.")
    }
    for (char in path) {
      // A "?" query is allowed, but a "#" fragment is not.
      if (char.isWhitespace() || char.isISOControl() || char == '\\' || char == '#') {
        throw Invalid("$field has characters a path can't have.")
      }
    }
    // Resolve against a placeholder origin and check the path stays on it.
    val uri = try { URI("https://norvel.example$path") } catch (e: Exception) {
      throw Invalid("$field is not a valid path.")
    }
    // This confirms the parsed authority is still exactly the fixed host with no user info.
    if (uri.host != "norvel.example" || uri.rawUserInfo != null) {
      throw Invalid("$field must stay on the Norvel site.")
    }
    // On success, the original path text is returned, not the parsed form.
    return path
  }

  /**
   * Used by dataSession and qchatPath, so errors from either name this field.
   */
  fun callbacksPath(raw: Any?): String = sitePath(raw, "callbacksPath")
}
