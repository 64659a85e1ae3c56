/*
 * Runs the Greeter service end to end. main publishes GreeterImpl, greets each command-line
 * argument through consumeService, unpublishes, then greets once more to show the result with no
 * service before closing Vertx.
 */
package com.alranix.tools.cluster.services.example

import com.alranix.tools.cluster.services.AlranixServices.Companion.alranixServices
import io.vertx.core.Future
import io.vertx.core.Vertx
import io.vertx.kotlin.coroutines.coAwait
import kotlinx.coroutines.runBlocking

class GreeterImpl : Greeter {
  override fun greet(name: String): Future<String> = Future.succeededFuture("Hello, $name")
}

fun main(args: Array<String>): Unit = runBlocking {
  val vertx = Vertx.vertx()
  val services = vertx.alranixServices()
  val (consumer, record) = services.publishService(GreeterImpl())
  for (name in args) {
    println(services.consumeService { greeter: Greeter -> greeter.greet(name).coAwait() })
  }
  services.unPublishService(consumer, record)
  println(services.consumeService { greeter: Greeter -> greeter.greet("nobody").coAwait() })
  vertx.close().coAwait()
}
