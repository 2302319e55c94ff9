package model

import java.io.Reader
import org.json.JSONObject

/** The body of a log upload: its log requests. */
class LogBatch(val logRequest: List<Any?>) {
  companion object {
    /**
     * Casts without a check, so it must only be registered for LogBatch.
     */
    val ENCODER: encoding.ObjectEncoder = { batch, context -> context.add("logRequest", (batch as LogBatch).logRequest) }
  }
}

/** The server's answer to an upload. */
class BatchResponse(val nextRequestWaitMillis: Long) {
  companion object {
    /**
     * A missing nextRequestWaitMillis parses as 0.
     */
    fun parse(reader: Reader) = BatchResponse(JSONObject(reader.readText()).optLong("nextRequestWaitMillis"))
  }
}
