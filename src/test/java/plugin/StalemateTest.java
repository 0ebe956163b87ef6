/*
 * Tests Stalemate through Host: bundled settings overridden by the data-folder file, setTimeout's
 * delay, the variables and reusable answer of a trap script, and the format of the inventory file.
 * The write helper is shared with the other test classes for setting up data folders and scripts.
 */
package plugin;

import static org.junit.Assert.*;

import controllers.RoundController;
import defense.Team;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.bukkit.Host;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import serial.SerializableItemStack;

public class StalemateTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	/** Writes the lines to the file, making its folders. */
	public static File write(File f, String... lines) throws Exception {
		// Parent folders are created so that a path such as Stalemate/traps/spike can be written
		// before the plug-in is enabled. Lines are written in UTF-8, each ended by the platform
		// line separator.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), Arrays.asList(lines));
		return f;
	}
	
	@Test
	public void settingsAreBundledThenOverriddenFromTheDataFolder() throws Exception {
		// This folder has no settings file, so only the bundled defaults apply.
		new Host(tmp.newFolder("plain"));
		assertEquals("49", Stalemate.getInstance().settings.get("holyblockid"));
		File plugins = tmp.newFolder("custom");
		write(new File(plugins, "Stalemate/settings.properties"), "holyblockid=7", "join_time=100");
		Stalemate plugin = (Stalemate) new Host(plugins).plugin;
		assertSame(plugin, Stalemate.getInstance());
		assertEquals("7", plugin.getSetting("holyblockid", "1"));
		assertEquals("100", plugin.getSetting("join_time", "300000"));
		// Keys missing from the custom file still come from the bundled file or from the passed
		// default.
		assertEquals("25", plugin.getSetting("area_radius", "25"));
	}
	
	@Test
	public void setTimeoutCallsAfterTheDelay() throws Exception {
		Stalemate plugin = (Stalemate) new Host(tmp.getRoot()).plugin;
		final CountDownLatch called = new CountDownLatch(1);
		long start = System.nanoTime();
		plugin.setTimeout(200, new Callable<Object>() {
			public Object call() {
				called.countDown();
				return null;
			}
		});
		assertTrue(called.await(5, TimeUnit.SECONDS));
		// Timer.schedule never runs early, so the elapsed time must be at least the 200 ms delay
		// once the latch is released.
		assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(200));
	}
	
	@Test
	public void trapScriptSeesItsVariablesAndAnswersReusable() throws Exception {
		// The check script stores in reusable whether player, location and round all hold objects
		// of the expected types.
		write(new File(tmp.getRoot(), "Stalemate/traps/check"),
				"pushstring player", "fetch", "getclass org.bukkit.entity.Player", "instanceof",
				"pushstring location", "fetch", "getclass org.bukkit.Location", "instanceof", "and",
				"pushstring round", "fetch", "getclass controllers.RoundController", "instanceof", "and",
				"pushstring reusable", "store");
		Host host = new Host(tmp.getRoot());
		TrapCallback trap = ((Stalemate) host.plugin).getTrapCallbacks().get("check");
		Location loc = new Location(host.world, 0, 64, 0);
		RoundController round = new RoundController(loc, new ArrayList<Team>(), null);
		trap.onTriggered(host.join("alice"), loc, round);
		assertTrue(trap.isReusable());
		// Each trigger runs the script again. A null player fails instanceof, so reusable now
		// becomes false.
		trap.onTriggered(null, loc, round);
		assertFalse(trap.isReusable());
	}
	
	@SuppressWarnings("unchecked")
	@Test
	public void saveInventoryWritesTheStacksByUUID() throws Exception {
		Stalemate plugin = (Stalemate) new Host(tmp.getRoot()).plugin;
		UUID id = UUID.randomUUID();
		// The null middle slot is skipped, leaving two stacks in order that are read back as one
		// serialized list.
		plugin.getInventoryManager().saveInventory(id, new ItemStack[] { new ItemStack(1, 64, (short) 0), null, new ItemStack(276, 1, (short) 9) });
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(tmp.getRoot(), "Stalemate/inventories/" + id)))) {
			List<ItemStack> back = SerializableItemStack.toList((List<SerializableItemStack>) in.readObject());
			assertEquals(2, back.size());
			assertEquals(64, back.get(0).getAmount());
			assertEquals(276, back.get(1).getTypeId());
			assertEquals(9, back.get(1).getDurability());
		}
	}
}
