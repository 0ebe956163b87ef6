package plugin;

import controllers.RoundController;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * What a trap does when a player comes within the trigger distance of it.
 */
public interface TrapCallback {
	public void onTriggered(Player player, Location location, RoundController round);
	
	/**
	 * Read after onTriggered, since a script trap sets it while running.
	 */
	public boolean isReusable();
}
