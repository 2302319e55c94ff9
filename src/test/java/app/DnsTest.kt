/*
 * Checks a DNS transport over the connectivity service: a lookup and a raw exchange for localhost,
 * an unknown name, and an exchange with no active network.
 */
package app

import android.net.ConnectivityManager
import app.bridge.ChannelHandler
import io.nekohasekai.libbox.ExchangeContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DnsTest {
  private val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
  private val transport = ChannelHandler(connectivity)
  /**
   * A raw query; the checks use only that the answer keeps its first two bytes and ends with
   * 127.0.0.1.
   */
  private val query = byteArrayOf(0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 9) + "localhost".toByteArray() + byteArrayOf(0, 0, 1, 0, 1)

  @Test
  fun lookupAndExchangeForLocalhost() {
    assert(transport.raw())
    val lookup = ExchangeContext().also { transport.lookup(it, "ip4", "localhost") }
    assertEquals("127.0.0.1", lookup.addresses)
    val answer = ExchangeContext().also { transport.exchange(it, query) }.answer!!
    assertEquals(listOf(0x12, 0x34, 1), listOf(answer[0].toInt(), answer[1].toInt(), answer[7].toInt()))
    assertEquals(listOf(127, 0, 0, 1), answer.takeLast(4).map { it.toInt() })
  }

  @Test
  fun unknownNameAndNoNetwork() {
    // A name in the reserved .invalid domain fails with error code 3.
    assertEquals(3, ExchangeContext().also { transport.lookup(it, "ip", "unknown.invalid") }.error)
    // With no active network the exchange reports error 2 and gives no answer.
    shadowOf(connectivity).setActiveNetworkInfo(null)
    val exchange = ExchangeContext().also { transport.exchange(it, query) }
    assertEquals(2, exchange.error)
    assertNull(exchange.answer)
  }
}
