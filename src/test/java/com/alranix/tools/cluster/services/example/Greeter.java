/*
 * Service interface; ProxyGen marks it for event-bus proxy generation.
 */
package com.alranix.tools.cluster.services.example;

import io.vertx.codegen.annotations.ProxyGen;
import io.vertx.core.Future;

@ProxyGen
public interface Greeter {
  Future<String> greet(String name);
}
