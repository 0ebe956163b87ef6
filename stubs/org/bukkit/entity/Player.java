// Stand-in for the game server's API: an online player, who keeps and prints what it is told.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;
import java.util.Vector;

import org.bukkit.inventory.PlayerInventory;

public class Player {
	private final UUID id;
	private final String name;
	private final PlayerInventory inventory = new PlayerInventory();
	public final List<String> received = new Vector<String>();

	public Player(UUID id, String name) {
		this.id = id;
		this.name = name;
	}

	public UUID getUniqueId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void sendMessage(String message) {
		System.out.println("[" + name + "] " + message);
		received.add(message);
	}

	public PlayerInventory getInventory() {
		return inventory;
	}
}
