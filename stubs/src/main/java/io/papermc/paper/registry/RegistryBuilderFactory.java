/*
 * Stand-in for Paper's RegistryBuilderFactory: empty() gives a builder with nothing set.
 */
package io.papermc.paper.registry;

public interface RegistryBuilderFactory<T, B extends RegistryBuilder<T>> {

    B empty();
}
