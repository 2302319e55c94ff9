/*
 * Checks that cursor names map to pointer icon types, with an unknown name falling back to the
 * default. It also checks that string resources resolve by name with or without a locale, and that
 * a missing name gives null.
 */
package app

import android.view.PointerIcon
import app.bridge.ChannelHandler
import host.ViewHost
import localization.LocalizationHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CursorAndStringsTest {
  @Test
  fun pointerIconFollowsTheCursorName() {
    val view = ViewHost(app)
    val cursor = ChannelHandler(view)
    val types = listOf("click", "text", "unknown").map {
      cursor.setPointerIcon(it)
      view.pointerIcon.type
    }
    assertEquals(listOf(PointerIcon.TYPE_HAND, PointerIcon.TYPE_TEXT, PointerIcon.TYPE_DEFAULT), types)
  }

  @Test
  fun stringResourceByNameAndLocale() {
    val strings = ChannelHandler(0, LocalizationHelper(app))
    assertEquals("Ralsavo", strings.getStringResource("app_name", null))
    // With fr-FR the name resolves to the same value as with no locale.
    assertEquals("Ralsavo", strings.getStringResource("app_name", "fr-FR"))
    assertNull(strings.getStringResource("missing_name", "fr-FR"))
  }
}
