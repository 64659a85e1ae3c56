/**
 * Declares the code-generation module that the example's ProxyGen interface belongs to.
 */
@ModuleGen(name = "example", groupPackage = "com.alranix.tools.cluster.services.example")
package com.alranix.tools.cluster.services.example;

import io.vertx.codegen.annotations.ModuleGen;
