/*
 * Checks a text with the device's spell checker and answers the waiting channel call.
 * initiateSpellCheck closes any earlier session, keeps the result and asks for sentence
 * suggestions. The session's callback turns the entries that look like typos into spans and
 * answers the kept result once.
 */
package io.flutter.plugin.editing

import android.view.textservice.SentenceSuggestionsInfo
import android.view.textservice.SpellCheckerSession
import android.view.textservice.SuggestionsInfo
import android.view.textservice.TextInfo
import android.view.textservice.TextServicesManager
import app.bridge.MethodResult
import localization.LocalizationHelper

/** The spell-check handler: asks the device's spell checker and answers with the misspelled spans. */
class SpellCheckPlugin(val manager: TextServicesManager) : SpellCheckerSession.SpellCheckerSessionListener {
  private var session: SpellCheckerSession? = null
  private var pending: MethodResult? = null

  fun initiateSpellCheck(locale: String, text: String, result: MethodResult) {
    session?.close()
    pending = result
    session = manager.newSpellCheckerSession(null, LocalizationHelper.localeFromString(locale), this, true)
    // The session is asked for at most five suggestions per word.
    session!!.getSentenceSuggestions(arrayOf(TextInfo(text)), 5)
  }

  /** Answers with each typo's start, end and suggestions. */
  override fun onGetSentenceSuggestions(results: Array<SentenceSuggestionsInfo>) {
    val spans = ArrayList<Any?>()
    for (sentence in results) {
      for (i in 0 until sentence.suggestionsCount) {
        val info = sentence.getSuggestionsInfoAt(i)
        // Entries without the looks-like-typo attribute make no span.
        if (info.suggestionsAttributes and SuggestionsInfo.RESULT_ATTR_LOOKS_LIKE_TYPO == 0) continue
        val start = sentence.getOffsetAt(i)
        val suggestions = ArrayList((0 until info.suggestionsCount).map(info::getSuggestionAt))
        // A typo at offset 4 with length 3 gives startIndex 4 and endIndex 7.
        spans.add(hashMapOf("startIndex" to start, "endIndex" to start + sentence.getLengthAt(i), "suggestions" to suggestions))
      }
    }
    pending?.success(spans)
    // Cleared after answering, so a later callback with no new request sends nothing.
    pending = null
  }

  /**
   * Only sentence suggestions are requested; replies come only from onGetSentenceSuggestions.
   */
  override fun onGetSuggestions(results: Array<SuggestionsInfo>) = Unit
}
