package plugin;

import controllers.RoundController;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import script.EventInstructionHandler;
import script.ExecutionEnvironment;
import serial.InventoryManager;

/**
 * The plug-in's start: its settings, timers, traps and saved inventories.
 */
public class Stalemate extends JavaPlugin {
	/**
	 * Set by onEnable and null before it; a later enable replaces it, so it names the last enabled
	 * plug-in.
	 */
	private static Stalemate instance;
	
	public Map<String, String> settings = new ConcurrentHashMap<String, String>();
	public Map<Location, String> placedTraps = new ConcurrentHashMap<Location, String>();
	private Map<String, TrapCallback> trapCallbacks = new ConcurrentHashMap<String, TrapCallback>();
	/**
	 * A daemon thread, so pending timeouts do not keep the JVM running. All timeouts share this
	 * one thread and run one after another.
	 */
	private Timer timer = new Timer(true);
	private InventoryManager inventoryManager;
	
	public static Stalemate getInstance() {
		return instance;
	}
	
	@Override
	public void onEnable() {
		instance = this;
		inventoryManager = new InventoryManager(new File(getDataFolder(), "inventories"));
		// Registered globally, so every script environment can use the event instruction,
		// including environments loaded earlier.
		ExecutionEnvironment.registerInstructionGlobal("event", new EventInstructionHandler(getServer()));
		// A missing bundled settings.properties gives a null stream, and loadSettings then fails
		// with a NullPointerException.
		try {
			//the bundled defaults first, then the server owner's values over them
			loadSettings(Stalemate.class.getResourceAsStream("/settings.properties"));
			File custom = new File(getDataFolder(), "settings.properties");
			if (custom.exists()) {
				loadSettings(new FileInputStream(custom));
			}
			//every script in traps/ is a trap, named by its file
			File[] traps = new File(getDataFolder(), "traps").listFiles();
			// listFiles gives null when traps/ does not exist, which leaves no traps. The file
			// name is the key, so traps/spike is spike.
			if (traps != null) {
				for (File f : traps) {
					trapCallbacks.put(f.getName(), scriptTrap(ExecutionEnvironment.getExecutor(ExecutionEnvironment.loadScript(f))));
				}
			}
		} catch (IOException e) {
			// Any read failure aborts enabling as an unchecked exception.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Keys this stream sets overwrite earlier values, and other keys keep theirs. The stream is
	 * closed even when loading fails.
	 */
	private void loadSettings(InputStream in) throws IOException {
		Properties props = new Properties();
		try {
			props.load(in);
		} finally {
			in.close();
		}
		for (String key : props.stringPropertyNames()) {
			settings.put(key, props.getProperty(key));
		}
	}
	
	/**
	 * A trap that runs its script with the variables player, location and round; it is reusable
	 * when the script stored true under reusable.
	 */
	private static TrapCallback scriptTrap(final ExecutionEnvironment env) {
		return new TrapCallback() {
			public void onTriggered(Player player, Location location, RoundController round) {
				// Every trigger of this trap shares one environment, so reset comes first to make
				// the script run again from its start.
				env.reset();
				env.setVariable("player", player);
				env.setVariable("location", location);
				env.setVariable("round", round);
				env.executeSync();
			}
			
			public boolean isReusable() {
				// Only a stored Boolean true counts; a missing variable or the string true is not
				// reusable. It reflects the latest run.
				return Boolean.TRUE.equals(env.getVariable("reusable"));
			}
		};
	}
	
	public String getSetting(String key, String def) {
		String value = settings.get(key);
		return value == null ? def : value;
	}
	
	/**
	 * Calls c once, after the given delay, on this plug-in's timer thread.
	 */
	public void setTimeout(long milliseconds, final Callable<?> c) {
		// Exceptions are printed, not thrown, because an uncaught exception ends the Timer thread
		// and cancels every later timeout.
		timer.schedule(new TimerTask() {
			public void run() {
				try {
					c.call();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, milliseconds);
	}
	
	public Map<String, TrapCallback> getTrapCallbacks() {
		return trapCallbacks;
	}
	
	public InventoryManager getInventoryManager() {
		return inventoryManager;
	}
}
