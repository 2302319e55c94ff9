package localization

import android.content.Context
import java.util.Locale

class LocalizationHelper(val context: Context) {
  /**
   * Expects BCP 47 tags with hyphens, as forLanguageTag reads them.
   */
  companion object {
    /** The locale of a tag such as "en-US". */
    fun localeFromString(tag: String): Locale = Locale.forLanguageTag(tag)
  }
}
