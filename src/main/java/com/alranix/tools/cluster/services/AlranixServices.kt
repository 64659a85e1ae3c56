/*
 * Publishes event-bus service implementations and builds cached client proxies for them, with one
 * verticle deployed per Vertx as the holder of that bookkeeping. Publishing binds the
 * implementation to an address, waits for the consumer to register, then records it in a shared
 * service discovery. Consuming looks the name up in that discovery, rejects records that are not
 * UP, and hands a cached proxy to a callback. The consumers and records gathered by publishing are
 * what `stop` and `unPublishService` tear down, so services published through this instance are
 * removed when it stops.
 */
package com.alranix.tools.cluster.services

import io.github.oshai.kotlinlogging.KotlinLogging
import io.vertx.codegen.annotations.ProxyGen
import io.vertx.core.Future
import io.vertx.core.Vertx
import io.vertx.core.eventbus.DeliveryOptions
import io.vertx.core.eventbus.MessageConsumer
import io.vertx.core.json.JsonObject
import io.vertx.kotlin.core.eventbus.deliveryOptionsOf
import io.vertx.kotlin.core.json.jsonObjectOf
import io.vertx.kotlin.coroutines.CoroutineVerticle
import io.vertx.kotlin.coroutines.coAwait
import io.vertx.servicediscovery.Record
import io.vertx.servicediscovery.ServiceDiscovery
import io.vertx.servicediscovery.ServiceDiscoveryOptions
import io.vertx.servicediscovery.Status
import io.vertx.servicediscovery.types.EventBusService
import io.vertx.serviceproxy.ServiceBinder
import io.vertx.serviceproxy.ServiceException
import io.vertx.serviceproxy.ServiceInterceptor
import io.vertx.serviceproxy.ServiceProxyBuilder
import kotlinx.coroutines.async
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.full.allSuperclasses

private val logger = KotlinLogging.logger {}

/**
 * A service manager for eventBus-based services.
 * This part of the service discovery/publish API only exists for eventBus-based services.
 * You can use this to publish your eventBus-based services, and also to consume services for yourself.
 *
 * This creates an instance of "ServiceDiscovery" which routes on "com.alranix.services.manager.announce"
 * One instance is kept per Vertx, so it can be retrieved later---see `Vertx.alranixServices()`
 */
class AlranixServices private constructor(): CoroutineVerticle() {
  /**
   * Consumers bound by publishService; stop unregisters every one of them.
   */
  val consumers: MutableSet<MessageConsumer<*>> = mutableSetOf()
  /**
   * Records as returned by discovery.publish, which carry the registration id that unpublish
   * needs.
   */
  val records: MutableSet<Record> = mutableSetOf()
  val proxyMap: MutableMap<List<Any?>, Any> = mutableMapOf()

  /**
   * Created on first use, so it needs `vertx` to be set, which is only true once the verticle is
   * deployed.
   */
  val discovery by lazy {
    ServiceDiscovery.create(
      vertx,
      ServiceDiscoveryOptions()
        .setAnnounceAddress("com.alranix.services.manager.announce")
        .setUsageAddress("com.alranix.services.manager.announce")
        .setName("alranix-service-manager-service-discovery")
    )
  }

  override suspend fun stop() {
    runCatching {
      // Unpublishing and unregistering run concurrently, and both finish before discovery is
      // closed.
      val unpublishRecords = async {
        records.map { discovery.unpublish(it.registration) }.forEach { it.coAwait() }
      }
      val unregisterServices = async {
        consumers.map { it.unregister() }.forEach { it.coAwait() }
      }
      unpublishRecords.await()
      unregisterServices.await()
      discovery.close()
    }.recoverCatching { e ->
      logger.warn(e) { "Failure in closing discovery, reattempting..." }
      // Closing is attempted once more. Any second failure is only logged, so stop never throws.
      runCatching {
        discovery.close()
      }.onFailure {
        // nothing to do at this point
        logger.error(it) { "Final failure in closing discovery..." }
      }
      Unit
    }
  }

  /**
   * By default superClass is the first superclass annotated with ProxyGen, and the call throws if
   * there is none. customName is used both as the bus address and as the record name.
   */
  suspend inline fun <T> publishService(
    service: T,
    superClass: Class<in T> = service!!::class.allSuperclasses.first { k ->
      k.annotations.any { it is ProxyGen }
    }.java as Class<in T>,
    customName: String = superClass.simpleName,
    timeoutSeconds: Long = 5,
    debugInfo: Boolean = false,
    local: Boolean = false,
    interceptors: Sequence<ServiceInterceptor> = emptySequence()
  ): Pair<MessageConsumer<JsonObject>, Record> {
    val binder = ServiceBinder(vertx)
      .setTimeoutSeconds(timeoutSeconds)
      .setAddress(customName)
      .setIncludeDebugInfo(debugInfo)

    interceptors.forEach { binder.addInterceptor(it) }

    // registerLocal makes the consumer reachable only from this Vertx instance, not across the
    // cluster.
    val consumer = when(local) {
        true -> binder.registerLocal(superClass, service)
        else -> binder.register(superClass, service)
      }
    // The code waits for registration to finish before the record is published, so a discovered
    // record never points at an address with no consumer yet.
    consumer.completion().coAwait()

    consumers += consumer

    val record = EventBusService.createRecord(customName, customName, superClass)
    val published = discovery.publish(record).coAwait()
    records += published

    return Pair(consumer, published)
  }

  suspend inline fun <reified T: Any, E> consumeService(
    klazz: Class<T> = T::class.java,
    customName: String = T::class.java.simpleName,
    token: String? = null,
    deliveryOptions: DeliveryOptions = deliveryOptionsOf(),
    action: (T) -> E
  ): E? = try {
      // The "*" status also matches records that are not UP, so DOWN services are found and
      // reported instead of being treated as absent.
      discovery.getRecord(jsonObjectOf("name" to customName, "status" to "*")).coAwait()
        ?.let { record ->
          /// service is registered, but it is not up
          if(record.status != Status.UP) {
            throw ServiceException(
              when(record.status) {
                // A DOWN record maps to 503, OUT_OF_SERVICE maps to 504, and any other non-UP
                // status maps to 500.
                Status.DOWN -> 503
                Status.OUT_OF_SERVICE -> 504
                else -> 500
              },
              "Service $customName is ${record.status.name}"
            )
          }

          // Proxies are cached by everything they are built from.
          val key = listOf(klazz, customName, token, deliveryOptions.toJson())
          // For example, two calls with the same class and name but different tokens build and
          // cache two separate proxies.
          val service = (proxyMap[key] ?: ServiceProxyBuilder(vertx)
              .setAddress(customName)
              .setOptions(deliveryOptions)
              .setToken(token)
              .build(klazz).also { proxyMap[key] = it }
          ) as T

          // A null result from action falls through to the 404 below, so the caller sees null, the
          // same as for a missing record.
          action(service)?.let { return@consumeService it }
        }
        throw ServiceException(404, "Not found from $customName")
    } catch (e: Throwable) {
        // Only the 404 becomes null. Status errors and failures thrown by action are rethrown.
        if(e is ServiceException && e.failureCode() == 404)
          null
        else
          throw e
    }

  suspend fun unPublishService(
    service: MessageConsumer<JsonObject>,
    record: Record,
  ): AlranixServices {
    service.unregister().coAwait()
    discovery.unpublish(record.registration).coAwait()
    // Entries are matched by identity, so only the exact objects returned by publishService are
    // removed.
    records.firstOrNull { it === record }?.let { records -= it }
    consumers.firstOrNull { it === service }?.let { consumers -= it }
    return this
  }

  companion object {
    private val INSTANCE_MAP: MutableMap<Vertx, Future<AlranixServices>> = ConcurrentHashMap()

    suspend fun CoroutineVerticle.alranixServices(): AlranixServices =
      vertx.alranixServices()

    /**
     * The deployment is stored before it is awaited, so callers that come while it runs await the
     * same instance: one per Vertx. A failed deployment is dropped, so a later call deploys again.
     */
    suspend fun Vertx.alranixServices(): AlranixServices =
      INSTANCE_MAP.computeIfAbsent(this) {
        // map(services) makes the stored future resolve to the verticle itself instead of the
        // deployment id.
        AlranixServices().let { services -> deployVerticle(services).map(services) }
      }.also { deployed ->
        deployed.onFailure { INSTANCE_MAP.remove(this, deployed) }
      }.coAwait()
  }
}
