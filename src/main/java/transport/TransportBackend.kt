package transport

import encoding.EncoderConfig
import model.LogBatch

/** Where log batches are uploaded from: the read timeout and the encoders of the body. */
class TransportBackend(val readTimeout: Int, config: EncoderConfig = EncoderConfig(mapOf(LogBatch::class.java to LogBatch.ENCODER))) {
  /**
   * Built once from config; by default only LogBatch has an encoder.
   */
  val encoder = Encoder(config)

  class Encoder(val config: EncoderConfig)
}
