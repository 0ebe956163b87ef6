// Stand-in for the game server's API: the online players, broadcasts and the plugin manager.
package org.bukkit;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

public class Server {
	final Map<UUID, Player> players = new ConcurrentHashMap<UUID, Player>();
	private final PluginManager pluginManager = new PluginManager();

	public Player getPlayer(UUID id) {
		return players.get(id);
	}

	/**
	 * Returns nothing; Bukkit returns recipients reached.
	 */
	public void broadcastMessage(String message) {
		System.out.println("[broadcast] " + message);
		for (Player p : players.values()) {
			p.sendMessage(message);
		}
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}
}
