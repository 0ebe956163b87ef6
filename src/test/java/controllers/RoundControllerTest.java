/*
 * Drives RoundController through a Host built on temporary plug-in folders. Setup writes short
 * join and build times, an XML lose message and a spike trap script, then enables the plug-in. The
 * tests cover stage changes with team balancing, block protection by stage, holy-block elimination
 * and the end callback, the area edge, and traps that fire by distance. Timer-driven results are
 * checked by polling rather than by fixed sleeps.
 */
package controllers;

import static org.junit.Assert.*;
import static plugin.StalemateTest.write;

import defense.Team;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Host;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import plugin.Stalemate;
import serial.RoundConfiguration.RoundState;

public class RoundControllerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Host host;
	private Stalemate plugin;
	/**
	 * Counts how often the end callback, which round() passes to every RoundController, has run.
	 */
	private final AtomicInteger ended = new AtomicInteger();
	
	@Before
	public void enable() throws Exception {
		// The 100 ms join and build times keep the full join, build and fight cycle within await's
		// limit. The lose message is XML, so it arrives coloured.
		write(new File(tmp.getRoot(), "Stalemate/settings.properties"),
				"join_time=100", "build_time=100", "lose_message=<xml><red>Out.</red></xml>");
		// The spike script calls sendMessage with Trapped! on the player variable. It never stores
		// reusable, so isReusable answers false and the trap fires only once.
		write(new File(tmp.getRoot(), "Stalemate/traps/spike"),
				"pushstring java.lang.String", "pushstring Trapped!", "pushstring java.lang.Object", "pushint 1", "array",
				"pushstring sendMessage", "pushstring org.bukkit.entity.Player", "pushstring player", "fetch", "invoke");
		host = new Host(tmp.getRoot());
		plugin = (Stalemate) host.plugin;
	}
	
	private Team team(String name, Player... players) {
		Team t = new Team(name);
		for (Player p : players) {
			t.addPlayer(p.getUniqueId().toString());
		}
		return t;
	}
	
	private RoundController round(Team... teams) {
		return new RoundController(new Location(host.world, 0, 64, 0), Arrays.asList(teams), new Callable<Object>() {
			public Object call() {
				return ended.incrementAndGet();
			}
		});
	}
	
	/** A started round whose join period outlasts the test. */
	private RoundController joining(Team... teams) {
		// The setting is changed before the round is built and started, so the join stage lasts
		// 600000 ms, ten minutes.
		plugin.settings.put("join_time", "600000");
		RoundController rc = round(teams);
		rc.startRound();
		return rc;
	}
	
	private <E extends Event> E fire(E event) throws Exception {
		host.server.getPluginManager().callEvent(event);
		return event;
	}
	
	/**
	 * Polls every 50 ms up to 400 times, about 20 seconds. It then asserts once more, so a
	 * condition that is still false fails the test.
	 */
	private static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 400 && !condition.call(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.call());
	}
	
	private Block holyBlockOf(RoundController rc, Team team) {
		for (Block b : rc.getConfig().getHolyBlocks()) {
			// The owner is compared by identity, so it must be the very Team object given to the
			// round.
			if (rc.getConfig().holyBlockAt(b.getLocation()).getOwners() == team) return b;
		}
		return null;
	}
	
	@Test
	public void roundGoesFromJoinToBuildWithBalancedTeamsThenFight() throws Exception {
		final List<Player> players = new ArrayList<Player>();
		for (String name : new String[] { "ann", "ben", "cat", "dan", "eve", "fay" }) {
			players.add(host.join(name));
		}
		// All six players start on one team, and the two empty teams show the rebalancing to two
		// players each.
		Team full = team("Full", players.toArray(new Player[0]));
		Team[] teams = { team("Empty1"), team("Empty2"), full };
		// The sixth player goes offline before the round starts. The test expects it to stay a
		// round player but to get no saved inventory and no messages.
		final Player gone = players.remove(5);
		host.quit(gone);
		RoundController rc = round(teams);
		rc.startRound();
		assertTrue(rc.isJoinable());
		assertSame(rc, full.getRound());
		for (Player p : players) {
			// startRound is expected to save each online member's inventory under
			// Stalemate/inventories, named by UUID.
			assertTrue(new File(tmp.getRoot(), "Stalemate/inventories/" + p.getUniqueId()).exists());
		}
		assertFalse(new File(tmp.getRoot(), "Stalemate/inventories/" + gone.getUniqueId()).exists());
		await(new Callable<Boolean>() {
			public Boolean call() {
				for (Player p : players) {
					if (!p.received.contains("Battle started.")) return false;
				}
				return true;
			}
		});
		assertEquals(RoundState.FIGHT, rc.getConfig().state);
		assertFalse(rc.isJoinable());
		List<Integer> sizes = new ArrayList<Integer>();
		for (Team t : teams) {
			sizes.add(t.numPlayers());
		}
		assertEquals(Arrays.asList(2, 2, 2), sizes);
		List<String> all = rc.getPlayers();
		assertTrue(all.contains(gone.getUniqueId().toString().toUpperCase()));
		assertTrue(gone.received.isEmpty());
		for (Player p : players) {
			assertTrue(all.contains(p.getUniqueId().toString().toUpperCase()));
			// The messages come in a set order: one join line per team in list order, then the
			// build countdown, the build start and the battle start.
			assertEquals(Arrays.asList("Team Empty1 joined the round!", "Team Empty2 joined the round!", "Team Full joined the round!",
					"Build stage starting in 5 seconds.", "Build stage started.", "Battle started."), p.received);
		}
	}
	
	@Test
	public void placingAndBreakingAreCancelledOutsideBuildAndFight() throws Exception {
		Player p = host.join("pat");
		RoundController rc = joining(team("Builders", p));
		// The block at (1,64,1) lies inside the 25-block area around (0,64,0). The block at
		// (100,64,1) lies outside it, where the round leaves events alone.
		Block block = host.world.getBlockAt(1, 64, 1), outside = host.world.getBlockAt(100, 64, 1);
		assertFalse(fire(new BlockPlaceEvent(outside, p)).isCancelled());
		assertFalse(fire(new BlockBreakEvent(outside, p)).isCancelled());
		assertTrue(fire(new BlockPlaceEvent(block, p)).isCancelled());
		assertTrue(fire(new BlockBreakEvent(block, p)).isCancelled());
		assertEquals(Arrays.asList("Team Builders joined the round!", "You may not build at this time.",
				"You may not break blocks at this time."), p.received);
		// Setting the public state field skips the timers; in BUILD, placing and breaking both go
		// through.
		rc.getConfig().state = RoundState.BUILD;
		assertFalse(fire(new BlockPlaceEvent(block, p)).isCancelled());
		assertFalse(fire(new BlockBreakEvent(block, p)).isCancelled());
	}
	
	@Test
	public void breakingHolyBlocksEliminatesTeamsUntilOneWins() throws Exception {
		Player ann = host.join("ann"), bob = host.join("bob"), cat = host.join("cat"), gone = host.join("gone");
		host.quit(gone);
		Team a = team("A", ann, gone), b = team("B", bob), c = team("C", cat, gone);
		RoundController rc = joining(a, b, c);
		rc.getConfig().state = RoundState.FIGHT;
		// Damage alone only warns the players of the owning team, so bob on team B hears nothing.
		fire(new BlockDamageEvent(holyBlockOf(rc, a)));
		assertTrue(ann.received.contains("Your team's holy block is being compromised! Defend it!"));
		assertFalse(bob.received.contains("Your team's holy block is being compromised! Defend it!"));
		
		// Breaking A's block removes team A and sends its players the coloured lose message. The
		// others get the removal notice, and the round does not end while two teams remain.
		fire(new BlockBreakEvent(holyBlockOf(rc, a), cat));
		assertTrue(ann.received.contains("§cOut.§r"));
		assertTrue(bob.received.contains("Team A lost and was removed from the game."));
		assertEquals(Arrays.asList(b, c), rc.getConfig().getParticipatingTeams());
		assertEquals(0, ended.get());
		
		// With only team C left, its player gets the win lines and the end callback runs exactly
		// once.
		fire(new BlockBreakEvent(holyBlockOf(rc, b), cat));
		assertEquals(Arrays.asList("Your team has won this round!", "cat broke the block.", "Team C won the round!"),
				cat.received.subList(cat.received.size() - 3, cat.received.size()));
		assertTrue(ann.received.contains("Team C won the round!"));
		assertEquals(1, ended.get());
	}
	
	@Test
	public void movingAcrossTheEdgeIsCancelled() throws Exception {
		Player p = host.join("pat");
		joining(team("Movers", p));
		// A move from x=25 to x=26 crosses the radius-25 edge and is cancelled, while a move that
		// ends at x=25 stays inside. walker is on no team, so even its step inward is left alone.
		assertTrue(fire(new PlayerMoveEvent(p, new Location(host.world, 25, 64, 0), new Location(host.world, 26, 64, 0))).isCancelled());
		assertTrue(p.received.contains("You may not leave the combat zone."));
		assertFalse(fire(new PlayerMoveEvent(p, new Location(host.world, 0, 64, 0), new Location(host.world, 25, 64, 0))).isCancelled());
		Player walker = host.join("walker");
		assertFalse(fire(new PlayerMoveEvent(walker, new Location(host.world, 26, 64, 0), new Location(host.world, 25, 64, 0))).isCancelled());
		assertTrue(walker.received.isEmpty());
	}
	
	@Test
	public void trapFiresWithinDistanceAndIsRemovedWhenNotReusable() throws Exception {
		final Player p = host.join("pat");
		RoundController rc = joining(team("Trapped", p));
		final Location trap = new Location(host.world, 10, 64, 0);
		// The trap at x=10 does not fire for a player at x=6 but fires for a move to x=7, 8 or 9.
		// Being single-use, it is then removed from placedTraps, so the later move to x=9 adds no
		// second message.
		rc.placeTrap("spike", trap);
		fire(new PlayerMoveEvent(p, new Location(host.world, 0, 64, 0), new Location(host.world, 6, 64, 0)));
		Thread.sleep(200);
		assertFalse(p.received.contains("Trapped!"));
		for (int x = 7; x <= 9; x++) {
			fire(new PlayerMoveEvent(p, new Location(host.world, 6, 64, 0), new Location(host.world, x, 64, 0)));
		}
		await(new Callable<Boolean>() {
			public Boolean call() {
				return !plugin.placedTraps.containsKey(trap);
			}
		});
		fire(new PlayerMoveEvent(p, new Location(host.world, 8, 64, 0), new Location(host.world, 9, 64, 0)));
		Thread.sleep(200);
		assertEquals(1, Collections.frequency(p.received, "Trapped!"));
	}
}
