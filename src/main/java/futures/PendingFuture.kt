/*
 * A shorter name for a CompletableFuture that may hold any value, null included.
 */
package futures

import java.util.concurrent.CompletableFuture

typealias PendingFuture = CompletableFuture<Any?>
