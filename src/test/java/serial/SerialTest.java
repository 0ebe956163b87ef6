/*
 * Checks MapArea's bounds and random placement, and the round trip of an item-stack list through
 * SerializableItemStack.
 */
package serial;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;
import org.junit.Test;

public class SerialTest {
	@Test
	public void mapAreaContainsItsBoundsAndFindsEmptyBlocks() {
		World world = new World(), other = new World();
		// Corners may come in either order, and both bounds are inclusive. A point at y=1, or one
		// in another world, is outside this flat box.
		MapArea area = new MapArea(new Location(world, 3, 0, 7), new Location(world, 1, 0, 5));
		assertTrue(area.contains(new Location(world, 1, 0, 5)));
		assertTrue(area.contains(new Location(world, 3, 0, 7)));
		assertFalse(area.contains(new Location(world, 4, 0, 5)));
		assertFalse(area.contains(new Location(world, 1, 1, 5)));
		assertFalse(area.contains(new Location(other, 2, 0, 6)));
		for (int x = 1; x <= 3; x++) {
			for (int z = 5; z <= 7; z++) {
				world.getBlockAt(x, 0, z).setTypeId(1);
				world.getBlockAt(x, 1, z).setTypeId(1);
			}
		}
		Location loc = area.randomLoc();
		assertTrue(area.contains(new Location(world, loc.getBlockX(), 0, loc.getBlockZ())));
		// With every column filled at y 0 and 1, randomLoc is expected to land at y 2.
		assertEquals(2, loc.getBlockY());
		// Corners in different worlds are rejected.
		assertThrows(RuntimeException.class, () -> new MapArea(new Location(world, 0, 0, 0), new Location(other, 1, 1, 1)));
	}
	
	@Test
	public void itemStacksSurviveTheRoundTrip() {
		List<ItemStack> back = SerializableItemStack.toList(SerializableItemStack.fromList(
				Arrays.asList(new ItemStack(1, 64, (short) 0), new ItemStack(276, 1, (short) 12))));
		assertEquals(2, back.size());
		assertEquals(64, back.get(0).getAmount());
		assertEquals(276, back.get(1).getTypeId());
		assertEquals(12, back.get(1).getDurability());
	}
}
