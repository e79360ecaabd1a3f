// Stand-in for the server API's Player: a named entity whose client listens on plugin channels.
package org.bukkit.entity;

import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

public class Player extends Entity {

    /** The player's game client, as far as plugin messages go. */
    public interface Client {
        Set<String> listeningChannels();

        void receive(Player player, String channel, byte[] message);
    }

    private final String name;
    private final Client client;

    public Player(String name, Location location, Client client) {
        super(location, 1.8);
        this.name = name;
        this.client = client;
    }

    public String getName() {
        return name;
    }

    /** Online from the server's join until its quit. */
    public boolean isOnline() {
        return Bukkit.getPlayer(getUniqueId()) == this;
    }

    public Location getEyeLocation() {
        Location feet = getLocation();
        return new Location(feet.getWorld(), feet.getX(), feet.getY() + 1.62, feet.getZ(), feet.getYaw(), feet.getPitch());
    }

    public Set<String> getListeningPluginChannels() {
        return client.listeningChannels();
    }

    /** Reaches the client only on a channel the plug-in registered as outgoing and the client listens on. */
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        if (Bukkit.getMessenger().isOutgoingChannelRegistered(source, channel)
                && client.listeningChannels().contains(channel)) {
            client.receive(this, channel, message);
        }
    }
}
