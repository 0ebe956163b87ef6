// Stand-in host for the game server: a server with one world, which loads and enables the plug-in
// named by plugin.yml. Tests and runs use it to bring players online and to fire events.
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class Host {
	public final Server server = new Server();
	public final World world = new World();
	public final JavaPlugin plugin;

	public Host(File pluginsFolder) throws Exception {
		Properties description = new Properties();
		// Read as properties, unlike Bukkit, which parses plugin.yml as YAML.
		try (InputStream in = Host.class.getResourceAsStream("/plugin.yml")) {
			description.load(in);
		}
		plugin = (JavaPlugin) Class.forName(description.getProperty("main")).getDeclaredConstructor().newInstance();
		plugin.init(server, new File(pluginsFolder, description.getProperty("name")));
		plugin.onEnable();
	}

	public Player join(String name) {
		Player p = new Player(UUID.randomUUID(), name);
		server.players.put(p.getUniqueId(), p);
		return p;
	}

	public void quit(Player p) {
		server.players.remove(p.getUniqueId());
	}

	public static void main(String[] args) throws Exception {
		new Host(new File(args.length > 0 ? args[0] : "plugins"));
	}
}
