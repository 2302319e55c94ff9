/*
 * Sends text input method calls through ChannelHandler(3) over an InputChannel that wraps
 * Flutter's text input handler, records each reply in Answers, and reads the soft keyboard's
 * visibility from Robolectric's InputMethodManager shadow.
 */
package app

import android.view.inputmethod.InputMethodManager
import app.bridge.ChannelHandler
import channel.PluginCall
import host.ViewHost
import io.flutter.plugin.editing.TextInputPlugin
import io.flutter.plugin.editing.TextInputMethodHandler
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import util.InputChannel

@RunWith(RobolectricTestRunner::class)
class TextInputTest {
  private val view = ViewHost(app)
  private val input = ChannelHandler(3, InputChannel(TextInputMethodHandler(TextInputPlugin(view))))
  private val result = Answers()

  private fun call(method: String, args: Any?) = input.onCall(PluginCall(method, args), result)

  private fun client(type: String) = JSONArray("[1, {\"inputType\": {\"name\": \"TextInputType.$type\"}}]")

  @Test
  fun showAndHideTheKeyboard() {
    val keyboard = shadowOf(app.getSystemService(InputMethodManager::class.java))
    call("TextInput.setClient", client("text"))
    call("TextInput.show", null)
    assertTrue(view.isFocused && keyboard.isSoftInputVisible)
    call("TextInput.hide", null)
    assertFalse(keyboard.isSoftInputVisible)
    call("TextInput.show", null)
    // A client whose input type is none keeps the keyboard hidden even when show follows.
    call("TextInput.setClient", client("none"))
    call("TextInput.show", null)
    assertFalse(keyboard.isSoftInputVisible)
    // Each of the six calls succeeds with null.
    assertEquals(List(6) { null }, result.answers)
  }

  @Test
  fun badArgumentsUnknownMethodsAndNoPlugin() {
    // A transform of 15 numbers instead of the 16 of a 4x4 matrix gets an error.
    call("TextInput.setEditableSizeAndTransform", JSONObject("{\"width\": 1, \"height\": 1, \"transform\": [${List(15) { 1 }.joinToString()}]}"))
    call("TextInput.setClient", JSONArray("[1, {}]"))
    call("TextInput.sendAppPrivateCommand", JSONObject("{\"data\": \"x\"}"))
    call("TextInput.other", null)
    // With no handler inside InputChannel this call records no answer at all, which is why five
    // calls leave four entries.
    ChannelHandler(3, InputChannel(null)).onCall(PluginCall("TextInput.show", null), result)
    // The first three bad calls each give the error code "error".
    assertEquals(listOf("error error", "error error", "error error", "not implemented"), result.answers)
  }
}
