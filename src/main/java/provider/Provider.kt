/*
 * Hands out a value on each call to get; the value may be null.
 */
package provider

interface Provider {
  fun get(): Any?
}
