// Stand-in for the server's plugin-message channels: which plug-in may send on a channel, and
// which listener receives a client's message on it.
package org.bukkit.plugin.messaging;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class Messenger {

    private record Outgoing(Plugin plugin, String channel) {}

    private record Incoming(Plugin plugin, String channel, PluginMessageListener listener) {}

    private final Set<Outgoing> outgoing = ConcurrentHashMap.newKeySet();
    private final List<Incoming> incoming = new CopyOnWriteArrayList<>();

    /**
     * Channel names go unchecked here; the server API rejects invalid or reserved ones.
     */
    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoing.add(new Outgoing(plugin, channel));
    }

    public void unregisterOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoing.remove(new Outgoing(plugin, channel));
    }

    /**
     * A repeated registration is stored again, so its listener gets each message twice; the server
     * API refuses it.
     */
    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.add(new Incoming(plugin, channel, listener));
    }

    public void unregisterIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.remove(new Incoming(plugin, channel, listener));
    }

    public boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
        return outgoing.contains(new Outgoing(plugin, channel));
    }

    public boolean isIncomingChannelRegistered(Plugin plugin, String channel) {
        return incoming.stream().anyMatch(i -> i.plugin() == plugin && i.channel().equals(channel));
    }

    /** Hands a client's message to every listener registered on its channel. */
    public void dispatchIncomingMessage(Player player, String channel, byte[] message) {
        for (Incoming i : incoming) {
            if (i.channel().equals(channel)) i.listener().onPluginMessageReceived(channel, player, message);
        }
    }
}
