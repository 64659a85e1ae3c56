/*
 * Tests the service manager obtained from Vertx.alranixServices by publishing the example Greeter,
 * consuming it by name, unpublishing it and undeploying the manager. Each test gets its own Vertx,
 * closed afterwards, so records and deployments do not carry over between tests. assertStopped is
 * the shared check that undeploying leaves no discovery records and no handler at the Greeter
 * address.
 */
package com.alranix.tools.cluster.services

import com.alranix.tools.cluster.services.AlranixServices.Companion.alranixServices
import com.alranix.tools.cluster.services.example.Greeter
import com.alranix.tools.cluster.services.example.GreeterImpl
import io.vertx.core.Future
import io.vertx.core.Vertx
import io.vertx.core.eventbus.ReplyException
import io.vertx.core.eventbus.ReplyFailure
import io.vertx.core.json.JsonObject
import io.vertx.kotlin.coroutines.coAwait
import io.vertx.servicediscovery.ServiceDiscovery
import io.vertx.servicediscovery.Status
import io.vertx.serviceproxy.ServiceException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class AlranixServicesTest {
  /**
   * JUnit 5 makes a new test class instance for each test method by default, which is what gives
   * every test a fresh Vertx.
   */
  private val vertx = Vertx.vertx()

  @AfterEach
  fun close(): Unit = runBlocking { vertx.close().coAwait() }

  /**
   * Yields the greeting for "Ada", or null when nothing is published under name, as the "Nothing"
   * case expects.
   */
  private suspend fun AlranixServices.greet(name: String = "Greeter") =
    consumeService(customName = name) { greeter: Greeter -> greeter.greet("Ada").coAwait() }

  private suspend fun assertStopped() {
    // single() fails unless exactly one deployment exists; undeploying it is what runs the
    // manager's stop path.
    vertx.undeploy(vertx.deploymentIDs().single()).coAwait()
    assertTrue(ServiceDiscovery.create(vertx).getRecords { true }.coAwait().isEmpty())
    // With no consumer left on the address, the request must fail with a ReplyException of type
    // NO_HANDLERS.
    val failure = runCatching { vertx.eventBus().request<Any>("Greeter", JsonObject()).coAwait() }
    assertEquals(ReplyFailure.NO_HANDLERS, (failure.exceptionOrNull() as ReplyException).failureType())
  }

  @Test
  fun onlyOneManagerPerVertx() = runBlocking {
    // Both lookups run as coroutines in one runBlocking scope, so the second can start while the
    // first is suspended; they must still share one instance and one deployment.
    val (first, second) = listOf(async { vertx.alranixServices() }, async { vertx.alranixServices() }).awaitAll()
    assertSame(first, second)
    assertSame(first, vertx.alranixServices())
    assertEquals(1, vertx.deploymentIDs().size)
  }

  @Test
  fun publishedServiceIsConsumedUnderItsInterfaceName() = runBlocking {
    val services = vertx.alranixServices()
    // The record name defaults to the interface's simple name, so "Greeter" is the name consumers
    // use.
    assertEquals("Greeter", services.publishService(GreeterImpl()).second.name)
    assertEquals("Hello, Ada", services.greet())
    assertNull(services.greet("Nothing"))
  }

  @Test
  fun unpublishedServiceIsGone() = runBlocking {
    val services = vertx.alranixServices()
    val (consumer, record) = services.publishService(GreeterImpl())
    services.unPublishService(consumer, record)
    assertNull(services.greet())
    assertTrue(services.records.isEmpty() && services.consumers.isEmpty())
  }

  @Test
  fun stopUnpublishesAndUnregistersEverything() = runBlocking {
    vertx.alranixServices().publishService(GreeterImpl())
    assertStopped()
  }

  @Test
  fun stopRecoversWhenARecordIsAlreadyGone() = runBlocking {
    val record = vertx.alranixServices().publishService(GreeterImpl()).second
    // A separate ServiceDiscovery removes the record first, so the manager's own unpublish on stop
    // meets a missing record and must still finish.
    ServiceDiscovery.create(vertx).unpublish(record.registration).coAwait()
    assertStopped()
  }

  @Test
  fun publishingWithoutProxyGenInterfaceFails(): Unit = runBlocking {
    // The inner runBlocking is needed because assertThrows takes a plain lambda; Any implements no
    // ProxyGen interface, so publishing fails with NoSuchElementException.
    assertThrows(NoSuchElementException::class.java) { runBlocking { vertx.alranixServices().publishService(Any()) } }
  }

  @Test
  fun serviceThatIsNotUpFailsWithItsStatus() = runBlocking {
    val services = vertx.alranixServices()
    val record = services.publishService(GreeterImpl()).second
    // DOWN must surface as failure code 503 and OUT_OF_SERVICE as 504.
    for ((status, code) in listOf(Status.DOWN to 503, Status.OUT_OF_SERVICE to 504)) {
      services.discovery.update(record.setStatus(status)).coAwait()
      assertEquals(code, (runCatching { services.greet() }.exceptionOrNull() as ServiceException).failureCode())
    }
  }

  @Test
  fun eachNameReachesItsOwnService() = runBlocking {
    val services = vertx.alranixServices()
    // Two implementations share one interface under the names "a" and "b", and each name must
    // reach its own one.
    services.publishService(GreeterImpl(), Greeter::class.java, "a")
    services.publishService(object : Greeter {
      override fun greet(name: String): Future<String> = Future.succeededFuture("Bye, $name")
    }, Greeter::class.java, "b")
    assertEquals("Hello, Ada", services.greet("a"))
    assertEquals("Bye, Ada", services.greet("b"))
  }
}
