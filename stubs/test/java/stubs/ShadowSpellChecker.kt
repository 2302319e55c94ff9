// Stand-in for the device's spell checker (a Robolectric shadow): a word is misspelled when the
// system word list (/usr/share/dict/words) lacks it, and its suggestions are the listed words one
// edit away.
package stubs

import android.view.textservice.SentenceSuggestionsInfo
import android.view.textservice.SpellCheckerInfo
import android.view.textservice.SpellCheckerSession
import android.view.textservice.SuggestionsInfo
import android.view.textservice.TextInfo
import android.view.textservice.TextServicesManager
import java.io.File
import java.util.Locale
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(TextServicesManager::class)
class ShadowSpellChecker {
  /**
   * Ignores the bundle, locale and settings flag and always returns a session, while Android
   * chooses the checker by locale and gives null when spell checking is off.
   */
  @Implementation
  fun newSpellCheckerSession(bundle: android.os.Bundle?, locale: Locale?, listener: SpellCheckerSession.SpellCheckerSessionListener, referToSpellCheckerLanguageSettings: Boolean) =
    SpellCheckerSession(null, null, listener, Runnable::run)
}

@Implements(SpellCheckerSession::class)
class ShadowSpellCheckerSession {
  companion object {
    val words by lazy { File("/usr/share/dict/words").readLines().map { it.lowercase() }.toHashSet() }
  }

  private lateinit var listener: SpellCheckerSession.SpellCheckerSessionListener

  @Implementation
  fun __constructor__(info: SpellCheckerInfo?, manager: TextServicesManager?, listener: SpellCheckerSession.SpellCheckerSessionListener, executor: Executor) {
    this.listener = listener
  }

  /**
   * Answers before returning, unlike Android, whose service answers later.
   */
  @Implementation
  fun getSentenceSuggestions(textInfos: Array<TextInfo>, suggestionsLimit: Int) {
    listener.onGetSentenceSuggestions(Array(textInfos.size) { i ->
      val typos = Regex("\\p{L}+").findAll(textInfos[i].text).filter { it.value.lowercase() !in words }.toList()
      SentenceSuggestionsInfo(
        typos.map { SuggestionsInfo(SuggestionsInfo.RESULT_ATTR_LOOKS_LIKE_TYPO, oneEditAway(it.value.lowercase()).take(suggestionsLimit).toList().toTypedArray()) }.toTypedArray(),
        typos.map { it.range.first }.toIntArray(), typos.map { it.value.length }.toIntArray())
    })
  }

  @Implementation
  fun close() = Unit

  private fun oneEditAway(word: String) = sequence {
    for (i in 0..word.length) {
      if (i < word.length) yield(word.removeRange(i, i + 1))
      for (c in 'a'..'z') {
        yield(word.substring(0, i) + c + word.substring(i))
        if (i < word.length) yield(word.substring(0, i) + c + word.substring(i + 1))
      }
    }
  }.filter { it in words }.distinct()
}
