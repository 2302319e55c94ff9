package core

import java.net.URL

/** Hands out the config that it holds. */
interface ConfigSource {
  fun getMutableConfig(): MutableConfig
}

/** A config that its holder may change. */
class MutableConfig

/**
 * Wraps a single value of any type, which may be null.
 */
class ContextHolder(val value: Any?)

/** A registry entry and the provider that owns it. */
class RegistryEntry(val owner: Any)

/** A log upload's answer: the status code, the redirect URL and how long to wait before the next request. */
class TransportResponse(val code: Int, val redirect: URL?, val nextRequestWaitMillis: Long)
