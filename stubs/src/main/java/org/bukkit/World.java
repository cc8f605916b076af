/*
 * Stand-in for Bukkit's World: only its name is read.
 */
package org.bukkit;

public interface World {

    String getName();
}
