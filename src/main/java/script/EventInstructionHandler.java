package script;

import org.bukkit.Server;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;

import plugin.Stalemate;

/* Instruction definition:
 * Pops {type} {lineNo} {priority} {ignoreCancelled} from the stack
 */
public class EventInstructionHandler implements InstructionHandler {
	/**
	 * Kept so each call can register a listener with this server's plugin manager.
	 */
	private Server server;
	public EventInstructionHandler(Server srv) {
		server = srv;
	}
	
	@Override
	public ReturnObject call(final ExecutionEnvironment env, Object obj) {
		// The pops must match the order the script pushed: class first, then line, then priority,
		// then the ignore-cancelled flag.
		final Class<? extends Event> evtClass = (Class<? extends Event>) env.getStack().pop();
		final int lineNo = (Integer) env.getStack().pop(); // line to goto
		server.getPluginManager().registerEvent(
				evtClass,
				new Listener() {},
				(EventPriority) env.getStack().pop(), // priority
				new EventExecutor() {
					// Runs later on the event's thread; it pushes the stored target line and
					// reuses the shared stack, so it holds the environment's lock while it runs.
					public void execute(Listener listener, Event event)
							throws EventException {
						// execute code
						synchronized (env) {
							env.getStack().push(lineNo);
							// obj is the line of the event instruction itself, cast to Integer; gotoln
							// with an empty argument pops the line just pushed, and the script runs on
							// from that line.
							env.executeSync(env.executeCode((Integer) obj, "gotoln "));
						}
					}
				},
				Stalemate.getInstance(),
				(Boolean) env.getStack().pop() // ignore cancelled
				);
		return new ReturnObject(null, true);
	}
	
}
