/*
 * Holds everything known about one support request at the moment it is created. The record is
 * immutable, so withAddress returns a new copy that differs only in its address.
 */
package com.evrotro;

import java.time.Instant;
import java.util.UUID;

/** Everything the support team gets to see about a single player request. */
record SupportRequest(
    String referenceId,
    String serverName,
    ServerAddressResolver.ResolvedAddress address,
    String discordUsername,
    String requesterName,
    UUID requesterId,
    String worldName,
    int blockX,
    int blockY,
    int blockZ,
    int onlinePlayers,
    int maxPlayers,
    String serverSoftware,
    String description,
    String pluginVersion,
    Instant createdAt
) {

    /**
     * Every other component is passed through unchanged and in declaration order.
     */
    SupportRequest withAddress(ServerAddressResolver.ResolvedAddress address) {
        return new SupportRequest(referenceId, serverName, address, discordUsername, requesterName, requesterId,
            worldName, blockX, blockY, blockZ, onlinePlayers, maxPlayers, serverSoftware, description, pluginVersion, createdAt);
    }
}
