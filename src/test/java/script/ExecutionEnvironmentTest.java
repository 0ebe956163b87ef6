/*
 * Runs the stack-based script interpreter on scripts written to temporary files. The tests cover
 * pushing, storing and arithmetic; labels, jumps and calls; reflection; custom instructions; async
 * runs; loading other scripts; event hooks; and error messages. The value instruction ends a run
 * and gives executeSync its result, as the event test shows by leaving the lines after value unrun
 * until the event fires.
 */
package script;

import static org.junit.Assert.*;
import static plugin.StalemateTest.write;

import defense.Team;

import java.util.UUID;

import org.bukkit.Host;
import org.bukkit.event.block.BlockBreakEvent;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExecutionEnvironmentTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	private ExecutionEnvironment load(String... lines) throws Exception {
		// loadScript returns an id, a UUID as the loadfile test shows, and getExecutor turns it
		// into a runnable environment.
		return ExecutionEnvironment.getExecutor(ExecutionEnvironment.loadScript(write(tmp.newFile(), lines)));
	}
	
	@Test
	public void valuesArePushedStoredAndComputed() throws Exception {
		// fetch copies s into t before delete removes s, and pushchar keeps only the first
		// character. 5 bor 6 is 7, which convert_i makes an int. numberequals with 7.0 is true,
		// and xor with false keeps it true for b.
		ExecutionEnvironment env = load(
				"pushstring hello world", "pushstring s", "store",
				"pushstring s", "fetch", "pushstring t", "store",
				"pushstring s", "delete",
				"pushchar xyz", "pushstring c", "store",
				"pushfloat 1.5", "pushstring f", "store",
				"pushnull", "pushstring n", "store",
				"pushint 5", "pushlong 6", "bor", "convert_i",
				"dup", "pushdouble 7.0", "numberequals",
				"pushbool false", "xor", "pushstring b", "store",
				"value");
		assertEquals(7, env.executeSync());
		assertEquals("hello world", env.getVariable("t"));
		assertFalse(env.variableExists("s"));
		assertEquals('x', env.getVariable("c"));
		assertEquals(1.5f, env.getVariable("f"));
		assertTrue(env.variableExists("n"));
		assertEquals(true, env.getVariable("b"));
	}
	
	@Test
	public void controlFlowJumps() throws Exception {
		// goto back to a label once, if taken then not taken, gotoln to the end
		ExecutionEnvironment jumps = load(
				"label top", "pushstring seen", "fetch", "pushnull", "refequals",
				"if 7", "gotoln 12",
				"pushstring yes", "pushstring seen", "store", "pushstring top", "goto",
				"pushstring seen", "fetch", "value");
		// Lines count from 0. On the first pass seen is null, so refequals is true and if 7 jumps
		// to storing yes and then goes back to top. On the second pass refequals is false, so
		// gotoln 12 skips to the final fetch.
		assertEquals("yes", jumps.executeSync());
		// a subroutine skipped by if on the first pass, then called; execute runs a pushed line
		ExecutionEnvironment calls = load(
				"pushbool true", "label sub", "if 5", "pushstring called", "return",
				"pushbool false", "call sub", "pushstring r", "store",
				"pushstring pushstring executed", "execute 1", "value");
		// if 5 with true skips the subroutine body. call sub then reaches if with false on the
		// stack, falls through, pushes called and returns to store it in r.
		assertEquals("executed", calls.executeSync());
		assertEquals("called", calls.getVariable("r"));
	}
	
	@Test
	public void reflectionConstructsInvokesAndSetsFields() throws Exception {
		// construct builds a Team named Scripted from a one-element argument array. setfield
		// renames it, getfield reads the name back, and containsPlayer with nobody answers false.
		ExecutionEnvironment env = load(
				"getclass java.lang.String", "pushstring Scripted", "pushstring java.lang.Object", "pushint 1", "array",
				"construct defense.Team", "pushstring team", "store",
				"pushstring Renamed", "pushstring team", "fetch", "setfield name defense.Team",
				"pushstring team", "fetch", "getfield name defense.Team", "pushstring name", "store",
				"pushstring java.lang.String", "pushstring nobody", "pushstring java.lang.Object", "pushint 1", "array",
				"pushstring containsPlayer", "pushstring defense.Team", "pushstring team", "fetch", "invoke",
				"pushstring found", "store",
				"pushstring team", "fetch", "getclass defense.Team", "instanceof",
				"value");
		assertEquals(true, env.executeSync());
		assertEquals("Renamed", env.getVariable("name"));
		assertEquals("Renamed", ((Team) env.getVariable("team")).getName());
		assertEquals(false, env.getVariable("found"));
	}
	
	@Test
	public void instructionsRegisteredOnTheEnvironmentAndGlobally() throws Exception {
		ExecutionEnvironment env = load("remember", "answer", "value");
		// Instruction names match ignoring case, so the script's answer runs the handler
		// registered as Answer. Handlers get the line index, which is 0 for remember.
		env.registerInstruction("Answer", (e, line) -> new ReturnObject(42, false));
		ExecutionEnvironment.registerInstructionGlobal("remember", (e, line) -> {
			e.setVariable("line", line);
			return new ReturnObject(null, true);
		});
		assertEquals(42, env.executeSync());
		assertEquals(0, env.getVariable("line"));
		assertTrue(env.getStack().isEmpty());
	}
	
	@Test
	public void asyncRunThenResetAndRunAgain() throws Exception {
		final ExecutionEnvironment env = load("pushstring x", "fetch", "value");
		env.setVariable("x", "a");
		final Object[] got = new Object[2];
		// The callback runs on the new thread before the environment counts as finished, so
		// hasFinished is false inside it and true after join.
		Thread t = env.executeAsync(value -> {
			got[0] = value;
			got[1] = env.hasFinished();
		});
		t.start();
		t.join();
		assertArrayEquals(new Object[] { "a", false }, got);
		assertTrue(env.hasFinished());
		// reset clears the finished flag, so the same script can run again with a new x.
		env.reset();
		assertFalse(env.hasFinished());
		env.setVariable("x", "b");
		assertEquals("b", env.executeSync());
	}
	
	@Test
	public void loadfilePushesTheScriptsIdOrTheError() throws Exception {
		String other = write(tmp.newFile(), "pushstring loaded", "value").getPath();
		// loadfile pushes a script id on success and the error on failure. value returns the error
		// and leaves the id below it.
		ExecutionEnvironment env = load("loadfile " + other, "loadfile " + other + ".missing", "value");
		assertTrue(env.executeSync() instanceof Throwable);
		assertEquals("loaded", ExecutionEnvironment.getExecutor((UUID) env.getStack().pop()).executeSync());
	}
	
	@Test
	public void eventRunsTheScriptFromItsLineWhenFired() throws Exception {
		Host host = new Host(tmp.newFolder());
		ExecutionEnvironment env = load(
				"pushbool false", "pushnull", "getfield NORMAL org.bukkit.event.EventPriority", "pushint 8",
				"getclass org.bukkit.event.block.BlockBreakEvent", "event",
				"pushstring registered", "value",
				"pushstring fired", "pushstring state", "store");
		assertEquals("registered", env.executeSync());
		assertNull(env.getVariable("state"));
		host.server.getPluginManager().callEvent(new BlockBreakEvent(host.world.getBlockAt(0, 0, 0), host.join("bob")));
		assertEquals("fired", env.getVariable("state"));
	}
	
	@Test
	public void errorsNameTheirLine() throws Exception {
		ExecutionEnvironment unknown = load("pushint 1", "nosuch");
		assertTrue(assertThrows(RuntimeException.class, unknown::executeSync).getMessage().startsWith("Execution error on line 1:"));
		ExecutionEnvironment noLabel = load("pushint 1", "pushstring nowhere", "goto");
		assertTrue(assertThrows(RuntimeException.class, noLabel::executeSync).getMessage().startsWith("Execution error on line 2:"));
	}
}
