package app.bridge

import org.json.JSONObject

/** How a channel call is answered: a value, an error, or not implemented (an empty reply). */
interface MethodResult {
  fun success(result: Any?)
  fun error(code: String, message: String?, details: Any?)
  fun notImplemented()
}

/** The text input types, by the name that the framework sends. */
enum class InputKind(val encoded: String) {
  TEXT("text"), DATETIME("datetime"), NAME("name"), ADDRESS("address"), NUMBER("number"), PHONE("phone"),
  MULTILINE("multiline"), EMAIL_ADDRESS("emailAddress"), URL("url"), VISIBLE_PASSWORD("visiblePassword"),
  NONE("none"), WEB_SEARCH("webSearch"), TWITTER("twitter");

  companion object {
    /**
     * The framework sends each name with a "TextInputType." prefix, so
     * "TextInputType.emailAddress" gives EMAIL_ADDRESS. Any other name throws
     * NoSuchFieldException.
     */
    @JvmStatic
    fun fromName(name: String): InputKind =
      entries.firstOrNull { "TextInputType." + it.encoded == name } ?: throw NoSuchFieldException("No such TextInputType: $name")
  }
}

/** The text and selection that the framework sets on the editable. */
class EditingState(val text: String, val selectionBase: Int, val selectionExtent: Int) {
  companion object {
    /**
     * All three keys are required; a missing one throws JSONException.
     */
    fun fromJson(json: JSONObject) =
      EditingState(json.getString("text"), json.getInt("selectionBase"), json.getInt("selectionExtent"))
  }
}
