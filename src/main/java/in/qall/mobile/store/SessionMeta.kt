/*
 * Turns a session's stored fields into a JSON string and back, so they can be kept as text. toJson
 * writes every field, putting JSONObject.NULL where an optional value is absent. fromJson reads
 * the fields back, and returns null instead of throwing when the text is not valid JSON or a
 * required field is missing.
 */
package `in`.qall.mobile.store

import org.json.JSONObject

// What is stored about a signed-in session, kept as JSON.
data class SessionMeta(
    val extension: String,
    val pbxUrl: String,
    val pbxHost: String,
    // Null when no expiry is known.
    val expiresAtMs: Long?,
    val integrationDocumentId: String,
    val integrationName: String?,
    val name: String?,
    // May be missing from stored JSON, so it is optional.
    val pbxSn: String? = null
) {
    /**
     * Null optionals are written as explicit JSON nulls, so every key is present, and the isNull
     * checks in fromJson turn them back into null.
     */
    fun toJson(): String = JSONObject()
        .put("extension", extension)
        .put("pbxUrl", pbxUrl)
        .put("pbxHost", pbxHost)
        .put("expiresAtMs", expiresAtMs ?: JSONObject.NULL)
        .put("integrationDocumentId", integrationDocumentId)
        .put("integrationName", integrationName ?: JSONObject.NULL)
        .put("name", name ?: JSONObject.NULL)
        .put("pbxSn", pbxSn ?: JSONObject.NULL)
        .toString()

    companion object {
        fun fromJson(raw: String): SessionMeta? = try {
            val o = JSONObject(raw)
            SessionMeta(
                extension = o.getString("extension"),
                pbxUrl = o.getString("pbxUrl"),
                pbxHost = o.getString("pbxHost"),
                expiresAtMs = if (o.isNull("expiresAtMs")) null else o.getLong("expiresAtMs"),
                integrationDocumentId = o.getString("integrationDocumentId"),
                integrationName = if (o.isNull("integrationName")) null else o.getString("integrationName"),
                name = if (o.isNull("name")) null else o.getString("name"),
                pbxSn = if (o.has("pbxSn") && !o.isNull("pbxSn")) o.getString("pbxSn") else null
            )
        } catch (e: Exception) {
            // Any failure, such as malformed text or a missing required string, gives null rather
            // than an exception.
            null
        }
    }
}
