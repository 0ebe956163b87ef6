// Stand-in for the game server's API: a player's inventory slots, empty (null) until filled.
package org.bukkit.inventory;

public class PlayerInventory {
	private final ItemStack[] contents = new ItemStack[36];

	public ItemStack[] getContents() {
		return contents;
	}
}
