/*
 * Sends encoded method calls over a stub messenger to the spell-check and sensitive-content
 * handlers and checks the decoded replies. It also covers a handler with no target, unknown
 * methods and bad arguments.
 */
package app

import android.view.textservice.TextServicesManager
import app.bridge.ChannelHandler
import channel.PluginCall
import channel.StandardCodec
import host.ViewHost
import io.flutter.plugin.editing.SpellCheckPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.EngineMessenger

@RunWith(RobolectricTestRunner::class)
class ChannelsTest {
  private val messenger = EngineMessenger()

  /** Sends an encoded call; the decoded reply, "error: …", "not implemented" or "no reply". */
  private fun call(channel: String, method: String, args: Any?): Any? {
    var reply: Any? = "no reply"
    messenger.send(channel, StandardCodec.INSTANCE.encodeMethodCall(PluginCall(method, args))) {
      // A null reply means the handler did not implement the method; a decode failure, as for an
      // error envelope, yields its message.
      reply = if (it == null) "not implemented" else runCatching { StandardCodec.INSTANCE.decodeEnvelope(it) }.getOrElse { e -> e.message }
    }
    // The reply is read right after send, so a reply delivered later than the send call shows as
    // "no reply".
    return reply
  }

  private fun spellChecker() = SpellCheckPlugin(app.getSystemService(TextServicesManager::class.java)!!)

  @Test
  fun spellCheckAnswersTheMisspelledSpans() {
    ChannelHandler(messenger, 2).target = spellChecker()
    // In "the wrld" the span starts after the four characters "the " and ends at 8, the exclusive
    // end of "wrld".
    val spans = call("flutter/spellcheck", "SpellCheck.initiateSpellCheck", listOf("en-US", "the wrld")) as List<*>
    val span = spans.single() as Map<*, *>
    assertEquals(listOf(4, 8), listOf(span["startIndex"], span["endIndex"]))
    assert("world" in span["suggestions"] as List<*>)
    val other = call("flutter/spellcheck", "SpellCheck.initiateSpellCheck", listOf("en-US", "helo there")) as List<*>
    assertEquals(listOf(0, 4), (other.single() as Map<*, *>).let { listOf(it["startIndex"], it["endIndex"]) })
  }

  @Test
  fun sensitiveContentSetsAndGetsTheViewsLevel() {
    // The calls pass the view's id 7 to address it.
    ChannelHandler(messenger, 0).target = ViewHost(app).apply { id = 7 }
    assertNull(call("flutter/sensitivecontent", "SensitiveContent.setContentSensitivity", listOf(7, 1)))
    assertEquals(1, call("flutter/sensitivecontent", "SensitiveContent.getContentSensitivity", listOf(7)))
    assertEquals(true, call("flutter/sensitivecontent", "SensitiveContent.isSupported", null))
  }

  @Test
  fun unattachedUnknownAndBadCalls() {
    // Created but with no target, the handler does not answer at all.
    val spellCheck = ChannelHandler(messenger, 2)
    assertEquals("no reply", call("flutter/spellcheck", "SpellCheck.initiateSpellCheck", listOf("en-US", "x")))
    spellCheck.target = spellChecker()
    assertEquals("not implemented", call("flutter/spellcheck", "SpellCheck.other", null))
    // Integers in place of the locale and text strings come back as an error envelope.
    assert((call("flutter/spellcheck", "SpellCheck.initiateSpellCheck", listOf(1, 2)) as String).startsWith("error: "))
    val sensitiveContent = ChannelHandler(messenger, 0)
    assertEquals("no reply", call("flutter/sensitivecontent", "SensitiveContent.isSupported", null))
    sensitiveContent.target = ViewHost(app)
    assertEquals("not implemented", call("flutter/sensitivecontent", "SensitiveContent.other", null))
  }
}
