// Stand-in for the game server's API: registers event handlers and fires events to them.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public class PluginManager {
	private static class Handler {
		Class<? extends Event> type;
		Listener listener;
		EventPriority priority;
		EventExecutor executor;
		boolean ignoreCancelled;
	}

	private final List<Handler> handlers = new CopyOnWriteArrayList<Handler>();

	public void registerEvents(Listener listener, Plugin plugin) {
		for (final Method m : listener.getClass().getMethods()) {
			EventHandler eh = m.getAnnotation(EventHandler.class);
			if (eh == null) continue;
			// Always passes false for ignoreCancelled, unlike Bukkit, which reads it from the
			// annotation.
			registerEvent(m.getParameterTypes()[0].asSubclass(Event.class), listener, eh.priority(), new EventExecutor() {
				public void execute(Listener l, Event event) throws EventException {
					try {
						m.invoke(l, event);
					} catch (InvocationTargetException e) {
						throw new EventException(e.getCause());
					} catch (IllegalAccessException e) {
						throw new EventException(e);
					}
				}
			}, plugin, false);
		}
	}

	public void registerEvent(Class<? extends Event> type, Listener listener, EventPriority priority,
			EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
		Handler h = new Handler();
		h.type = type;
		h.listener = listener;
		h.priority = priority;
		h.executor = executor;
		h.ignoreCancelled = ignoreCancelled;
		handlers.add(h);
	}

	/** The host's side: runs every handler of the event's class, lowest priority first. */
	public void callEvent(Event event) throws EventException {
		List<Handler> matching = new ArrayList<Handler>();
		for (Handler h : handlers) {
			if (h.type.isInstance(event)) matching.add(h);
		}
		Collections.sort(matching, new Comparator<Handler>() {
			public int compare(Handler a, Handler b) {
				return a.priority.compareTo(b.priority);
			}
		});
		for (Handler h : matching) {
			if (h.ignoreCancelled && event.isCancelled()) continue;
			// A thrown exception ends the loop and reaches the caller, unlike Bukkit, which logs
			// it and runs the remaining handlers.
			h.executor.execute(h.listener, event);
		}
	}
}
