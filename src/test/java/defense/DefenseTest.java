/*
 * Checks Team's registry, which finds a team by name ignoring case and by member id. Also checks
 * that HolyBlock places the configured block type.
 */
package defense;

import static org.junit.Assert.*;

import java.util.UUID;

import org.bukkit.Host;
import org.bukkit.Location;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import plugin.Stalemate;

public class DefenseTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	@Test
	public void teamsTrackTheirPlayers() {
		Team t = new Team("Reds");
		assertSame(t, Team.getTeam("rEDS"));
		String first = UUID.randomUUID().toString(), second = UUID.randomUUID().toString();
		t.addPlayer(first);
		t.addPlayer(second);
		assertSame(t, Team.getTeamFromPlayer(first));
		// Ids are stored upper-case, and the first player added becomes the owner.
		assertEquals(first.toUpperCase(), t.getOwner());
		assertTrue(t.removePlayer(first));
		assertNull(Team.getTeamFromPlayer(first));
		assertTrue(Team.list().contains(t));
		t.removePlayer(second);
		// Removing the last member drops the team from Team.list().
		assertFalse(Team.list().contains(t));
	}
	
	@Test
	public void holyBlockPlacesTheConfiguredType() throws Exception {
		Host host = new Host(tmp.getRoot());
		Location loc = new Location(host.world, 3, 70, -2);
		HolyBlock holy = new HolyBlock(loc, new Team("Holy"));
		holy.place();
		// The id matches the bundled holyblockid setting. A non-numeric setting makes the
		// HolyBlock constructor throw.
		assertEquals(49, holy.getID());
		assertFalse(host.world.getBlockAt(3, 70, -2).isEmpty());
		Stalemate.getInstance().settings.put("holyblockid", "stone");
		assertThrows(RuntimeException.class, () -> new HolyBlock(loc, new Team("Holy")));
	}
}
