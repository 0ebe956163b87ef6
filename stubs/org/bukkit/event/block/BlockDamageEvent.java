// Stand-in for the game server's API: a block is being damaged.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Event;

public class BlockDamageEvent extends Event {
	private final Block block;

	public BlockDamageEvent(Block block) {
		this.block = block;
	}

	public Block getBlock() {
		return block;
	}
}
