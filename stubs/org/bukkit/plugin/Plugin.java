// Stand-in for the game server's API: what registers listeners.
package org.bukkit.plugin;

public interface Plugin {
}
