package encoders

/** No encoder can write a value. */
class EncodingException(message: String) : RuntimeException(message)
