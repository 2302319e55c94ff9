// Stand-in for the device's DNS resolver (a Robolectric shadow of android.net.DnsResolver, whose
// natives don't run here): it resolves through the JVM's own resolver and answers raw queries with
// a DNS message built from that.
package stubs

import android.net.DnsResolver
import android.net.Network
import android.os.CancellationSignal
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(DnsResolver::class)
class ShadowDnsResolver {
  @Implementation
  fun query(network: Network?, domain: String, flags: Int, executor: Executor, cancel: CancellationSignal?, callback: DnsResolver.Callback<in List<InetAddress>>) =
    answer(domain, 0, callback)

  @Implementation
  fun query(network: Network?, domain: String, nsType: Int, flags: Int, executor: Executor, cancel: CancellationSignal?, callback: DnsResolver.Callback<in List<InetAddress>>) =
    answer(domain, if (nsType == DnsResolver.TYPE_A) 4 else 16, callback)

  private fun answer(domain: String, size: Int, callback: DnsResolver.Callback<in List<InetAddress>>) {
    val addresses = resolve(domain, size)
    callback.onAnswer(addresses ?: emptyList(), if (addresses == null) 3 else 0)
  }

  /** The addresses of [domain] of [size] bytes (0: any), or null for an unknown name. */
  private fun resolve(domain: String, size: Int) = try {
    InetAddress.getAllByName(domain).filter { size == 0 || it.address.size == size }
  } catch (e: UnknownHostException) {
    null
  }

  @Implementation
  fun rawQuery(network: Network?, query: ByteArray, flags: Int, executor: Executor, cancel: CancellationSignal?, callback: DnsResolver.Callback<in ByteArray>) {
    var end = 12
    val name = StringBuilder()
    while (query[end].toInt() != 0) {
      name.append(if (name.isEmpty()) "" else ".").append(String(query, end + 1, query[end].toInt()))
      end += query[end] + 1
    }
    val type = query[end + 2].toInt()
    end += 5
    val addresses = resolve(name.toString(), if (type == 28) 16 else 4)
    val out = ByteArrayOutputStream()
    out.write(query, 0, 2)
    out.write(byteArrayOf(0x81.toByte(), if (addresses == null) 0x83.toByte() else 0x80.toByte(), 0, 1, 0, (addresses?.size ?: 0).toByte(), 0, 0, 0, 0))
    out.write(query, 12, end - 12)
    addresses?.forEach {
      out.write(byteArrayOf(0xc0.toByte(), 12, 0, type.toByte(), 0, 1, 0, 0, 0, 60, 0, it.address.size.toByte()))
      out.write(it.address)
    }
    callback.onAnswer(out.toByteArray(), if (addresses == null) 3 else 0)
  }
}
