// Stand-in for the game server's API: one block of a world and its type id.
package org.bukkit.block;

import org.bukkit.Location;

public class Block {
	private final Location location;
	private volatile int typeId;

	public Block(Location location) {
		this.location = location;
	}

	public Location getLocation() {
		return location;
	}

	public void setTypeId(int type) {
		typeId = type;
	}

	public boolean isEmpty() {
		return typeId == 0;
	}
}
