// Stand-in for the game server's API: what an event handler threw.
package org.bukkit.event;

public class EventException extends Exception {
	private static final long serialVersionUID = 1L;

	public EventException(Throwable cause) {
		super(cause);
	}
}
