/*
 * Stand-in for Paper's RegistryBuilder: the kind of builder a RegistryBuilderFactory hands out.
 */
package io.papermc.paper.registry;

public interface RegistryBuilder<T> {
}
