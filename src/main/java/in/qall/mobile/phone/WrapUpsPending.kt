/*
 * Parses the pending wrap-ups response: the count is the length of the data array, and the
 * customer comes from the first row only, with its name preferred over its number.
 */
package `in`.qall.mobile.phone

import org.json.JSONException
import org.json.JSONObject

data class WrapUpsPending(
    val count: Int,
    val customer: String?
) {
    companion object {
        @Throws(JSONException::class)
        fun parse(body: String): WrapUpsPending {
            val rows = JSONObject(body).getJSONArray("data")

            val sample = rows.optJSONObject(0)
            // A literal "null" string counts as a missing name.
            val name = sample?.optString("customer_name").orEmpty()
                .takeIf { it.isNotBlank() && it != "null" }
            val number = sample?.optString("customer_number").orEmpty()
                .takeIf { it.isNotBlank() }

            return WrapUpsPending(
                count = rows.length(),
                customer = name ?: number
            )
        }
    }
}
