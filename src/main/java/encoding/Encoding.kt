package encoding

import android.util.JsonWriter
import encoders.EncodingException
import java.io.Writer

/** Writes an object's fields through the context. */
typealias ObjectEncoder = (Any, JsonEncoderContext) -> Unit

/** The encoders that JSON is written with, by the class that each one writes. */
class EncoderConfig(
  val objectEncoders: Map<Class<*>, ObjectEncoder>,
  val valueEncoders: Map<Class<*>, (Any) -> String> = emptyMap(),
  val fallbackEncoder: ObjectEncoder = { value, _ -> throw EncodingException("Couldn't find encoder for type ${value.javaClass.name}") },
  val ignoreNullValues: Boolean = false,
)

/** Writes values as JSON: plain values, lists and maps as they are, other objects through their encoders. */
class JsonEncoderContext(
  val writer: Writer,
  val objectEncoders: Map<Class<*>, ObjectEncoder>,
  val valueEncoders: Map<Class<*>, (Any) -> String>,
  val fallbackEncoder: ObjectEncoder,
  val ignoreNullValues: Boolean,
) {
  private val json = JsonWriter(writer)

  fun encode(value: Any?): JsonEncoderContext {
    // Map keys are written as names through toString, and entries go through add, so null values
    // follow ignoreNullValues.
    when (value) {
      null -> json.nullValue()
      is String -> json.value(value)
      is Boolean -> json.value(value)
      is Number -> json.value(value)
      is Collection<*> -> { json.beginArray(); value.forEach { encode(it) }; json.endArray() }
      is Map<*, *> -> { json.beginObject(); value.forEach { (k, v) -> add(k.toString(), v) }; json.endObject() }
      else -> {
        // Lookups use the exact runtime class, so a subclass needs its own entry or it reaches
        // fallbackEncoder.
        val valueEncoder = valueEncoders[value.javaClass]
        if (valueEncoder != null) {
          json.value(valueEncoder(value))
        } else {
          // The object encoder writes fields into an object that is already begun. The default
          // fallback throws before endObject.
          json.beginObject()
          (objectEncoders[value.javaClass] ?: fallbackEncoder)(value, this)
          json.endObject()
        }
      }
    }
    return this
  }

  /** Writes one field; a null one is left out when null values are ignored. */
  fun add(name: String, value: Any?): JsonEncoderContext {
    if (value != null || !ignoreNullValues) {
      json.name(name)
      encode(value)
    }
    return this
  }

  /** Flushes what is written; the writer stays open. */
  fun close() = json.flush()
}
