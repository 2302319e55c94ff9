/*
 * Carries method calls over a named messenger channel. PluginChannel decodes each message with
 * StandardCodec, passes the call to a CallHandler and encodes the handler's answer as the reply.
 * StandardCodec writes each value as a type byte and its little-endian payload, with sizes in one,
 * three or five bytes. It reads values back the same way; an envelope's first byte is 0 for
 * success and 1 for error.
 */
package channel

import app.bridge.MethodResult
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import messaging.Messenger

/** Answers the method calls of one channel. */
interface CallHandler {
  fun onCall(call: PluginCall, result: MethodResult)
}

/** A named method channel on the engine's messenger. */
class PluginChannel(val messenger: Messenger, val name: String, val codec: StandardCodec) {

  /** Decodes each message into a call for [handler] and encodes its answer; a throw is an "error". */
  fun setHandler(handler: CallHandler) = messenger.setMessageHandler(name) { message, reply ->
    try {
      // Decoding runs inside the try, so a corrupted message's IllegalArgumentException is also
      // answered as an "error" envelope.
      handler.onCall(codec.decodeMethodCall(message), object : MethodResult {
        override fun success(result: Any?) = reply(codec.encodeSuccess(result))
        override fun error(code: String, message: String?, details: Any?) = reply(codec.encodeError(code, message, details))
        // A null reply, with no envelope, is the empty reply that marks an unknown method.
        override fun notImplemented() = reply(null)
      })
    } catch (e: RuntimeException) {
      reply(codec.encodeError("error", e.message, null))
    }
  }
}

/**
 * The standard binary method codec, for the values that the channels carry: null, booleans, ints,
 * longs, doubles, strings, lists and maps, in little-endian order.
 */
class StandardCodec {
  companion object {
    @JvmField
    val INSTANCE = StandardCodec()
  }

  /**
   * A call is two bare values, the method name then the arguments, with no envelope byte;
   * decodeMethodCall reads them in that order.
   */
  fun encodeMethodCall(call: PluginCall) = encode { write(it, call.first); write(it, call.second) }

  fun decodeMethodCall(message: ByteBuffer) = message.order(ByteOrder.LITTLE_ENDIAN).let { PluginCall(read(it), read(it)) }

  /**
   * For a result of 5 the bytes are 0, 3, 5, 0, 0, 0.
   */
  fun encodeSuccess(result: Any?) = encode { it.write(0); write(it, result) }

  fun encodeError(code: String, message: String?, details: Any?) =
    encode { it.write(1); write(it, code); write(it, message); write(it, details) }

  /** The value of a success envelope; an error envelope throws with its code and message. */
  fun decodeEnvelope(envelope: ByteBuffer): Any? {
    val buffer = envelope.order(ByteOrder.LITTLE_ENDIAN)
    if (buffer.get().toInt() == 0) return read(buffer)
    // Only the code and message are read, so the thrown message looks like "error: boom" and
    // details are left unread.
    throw IllegalStateException("${read(buffer)}: ${read(buffer)}")
  }

  private fun encode(body: (ByteArrayOutputStream) -> Unit): ByteBuffer {
    val out = ByteArrayOutputStream()
    body(out)
    return ByteBuffer.wrap(out.toByteArray())
  }

  private fun write(out: ByteArrayOutputStream, value: Any?) {
    when (value) {
      null -> out.write(0)
      true -> out.write(1)
      false -> out.write(2)
      is Int -> { out.write(3); writeBytes(out, 4, value.toLong()) }
      is Long -> { out.write(4); writeBytes(out, 8, value) }
      is Double -> {
        out.write(6)
        // Zero bytes pad the output so the double's 8 bytes start at a multiple of 8: after bytes
        // 0 and 6 the size is 2, so six zeros follow.
        while (out.size() % 8 != 0) out.write(0)
        writeBytes(out, 8, value.toRawBits())
      }
      is String -> value.toByteArray().let { out.write(7); writeSize(out, it.size); out.write(it) }
      is List<*> -> { out.write(12); writeSize(out, value.size); value.forEach { write(out, it) } }
      is Map<*, *> -> { out.write(13); writeSize(out, value.size); value.forEach { (k, v) -> write(out, k); write(out, v) } }
      else -> throw IllegalArgumentException("Unsupported value: $value")
    }
  }

  private fun writeBytes(out: ByteArrayOutputStream, count: Int, value: Long) {
    // The low byte comes first and out.write keeps only the low 8 bits, so 300 with count 2 writes
    // 44, 1.
    for (i in 0 until count) out.write((value shr 8 * i).toInt())
  }

  /**
   * Sizes under 254 take one byte; up to 65535 they take marker 254 and two bytes, so 300 gives
   * 254, 44, 1; larger sizes take 255 and four bytes.
   */
  private fun writeSize(out: ByteArrayOutputStream, size: Int) = when {
    size < 254 -> out.write(size)
    size <= 0xffff -> { out.write(254); writeBytes(out, 2, size.toLong()) }
    else -> { out.write(255); writeBytes(out, 4, size.toLong()) }
  }

  private fun read(buffer: ByteBuffer): Any? = when (buffer.get().toInt()) {
    0 -> null
    1 -> true
    2 -> false
    3 -> buffer.int
    4 -> buffer.long
    // Rounds the position up to a multiple of 8 to skip the writer's padding: position 2 becomes
    // 8, and 8 stays 8.
    6 -> buffer.position((buffer.position() + 7) and 7.inv()).let { buffer.double }
    // The size counts the string's UTF-8 bytes, not its characters.
    7 -> String(ByteArray(readSize(buffer)).also { buffer.get(it) })
    12 -> ArrayList<Any?>().apply { repeat(readSize(buffer)) { add(read(buffer)) } }
    13 -> HashMap<Any?, Any?>().apply { repeat(readSize(buffer)) { put(read(buffer), read(buffer)) } }
    else -> throw IllegalArgumentException("Message corrupted")
  }

  /**
   * Masking makes the byte unsigned so that markers 254 and 255 match; the two-byte size is masked
   * the same way.
   */
  private fun readSize(buffer: ByteBuffer) = when (val size = buffer.get().toInt() and 0xff) {
    254 -> buffer.short.toInt() and 0xffff
    255 -> buffer.int
    else -> size
  }
}
