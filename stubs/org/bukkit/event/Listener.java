// Stand-in for the game server's API: marks a class whose methods handle events.
package org.bukkit.event;

public interface Listener {
}
