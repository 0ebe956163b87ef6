package controllers;

import defense.Team;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerMoveEvent;

import plugin.Stalemate;

import serial.MapArea;
import serial.RoundConfiguration;
import serial.RoundConfiguration.RoundState;

import util.ColorParser;

/**
 * Drives one round through its states: JOIN, then BUILD after the join timeout, then FIGHT after
 * the build timeout. It also listens for block and move events while the round runs.
 */
public class RoundController implements Listener {
	
	
	private RoundConfiguration conf;
	private Callable<?> onEnd;
	private String loseMessage = "Your team's block has been destroyed. You have been eliminated from the competition.";
	private String winMessage = "Your team has won this round!";
	
	
	/**
	 * make a new RoundController.
	 * @param config The configuration of this round
	 * @param end Called when the round ends
	 */
	public RoundController(RoundConfiguration config, Callable<?> end) {
		conf = config;
		//try to get the Win/Lose Messages from the config. If there are none, just leave them be.
		String lm = Stalemate.getInstance().settings.get("lose_message");
		String wm = Stalemate.getInstance().settings.get("win_message");
		// Values read from settings and the built-in defaults both go through ColorParser.
		loseMessage = ColorParser.parseColors(lm == null ? loseMessage : lm);
		winMessage = ColorParser.parseColors(wm == null ? winMessage : wm);
		onEnd = end;
		// trigger_distance is static, so only the first controller reads the setting. Later rounds
		// reuse that value until the class is reloaded.
		if(trigger_distance == -1){
			String st = Stalemate.getInstance().settings.get("trap_trigger_distance");
			if(st == null || st.equals("")){
				//nothing found, just default to 3
				st = "3";
			}
			try {
				trigger_distance = Integer.parseInt(st);
			} catch (NumberFormatException e) {
				// The assignment inside the message resets the distance to 3, so a bad setting
				// never leaves it at -1.
				System.err.println("Error parsing trap trigger distance. Got: " + st + " and expected an integer. Defaulting to " + (trigger_distance=3));
			}
		}
		
	}
	public RoundController(Location center, List<Team> teams, Callable<?> end){
		this(new RoundConfiguration(center, teams), end);
	}
	
	public RoundConfiguration getConfig(){
		return this.conf;
	}
	
	public void endRound(){
		// Any checked exception from the end callback is wrapped. It then reaches the event
		// handler that broke the last opposing block.
		try {
			onEnd.call();
		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Start the join period, followed by the build and battle stages.
	 * 
	 */
	public void startRound(){
		conf.state = RoundState.JOIN;
		for(Team t : conf.getParticipatingTeams()){
			t.joinedRound(this);
		}
		//first, make the join period equal to what ever is in the config
		//we wait a variable amount of time
		int joinTime = 300000;
		// The value is in milliseconds, so the default of 300000 is five minutes. A non-numeric
		// value keeps that default.
		String joinTimes = Stalemate.getInstance().getSetting("join_time", "300000");
		try{
			joinTime = Integer.parseInt(joinTimes);
		}catch(NumberFormatException e){
			System.out.println("Bad number given for setting \"join_time\"");
			e.printStackTrace();
		}
		Stalemate.getInstance().setTimeout(joinTime, new Callable<Object>(){
			
			@Override
			public Object call() throws Exception {
				conf.state = RoundState.BUILD;
				// Run build phase.
				joinFinished();
				return null;
			}
		
		});
		//now register this as a listener.
		Stalemate.getInstance().getServer().getPluginManager().registerEvents(this, Stalemate.getInstance());
	}
	private void joinFinished() {
		//The time allocated to join the round has finished. If there are more players than teams, assign the extras
		//to teams that need players.
		float exactPerTeam = (float) getPlayers().size() / conf.numTeams();
		int numPlayersPerTeam;
		if(((int)exactPerTeam) != exactPerTeam){
			numPlayersPerTeam = ((int)exactPerTeam) + 1;
		}else{
			numPlayersPerTeam = ((int)exactPerTeam);
		}
		List<String> reassign = new Vector<>();
		for(Team t : conf.getParticipatingTeams()){
			// Each team gives up every player above the cap, its last ones first.
			while(t.numPlayers() > numPlayersPerTeam){
				reassign.add(t.removePlayer());
			}
			// Teams two or more below the cap take from the pool during the same pass. The second
			// pass fills every team up to the cap while the pool has players.
			if(t.numPlayers() < numPlayersPerTeam - 1 && !reassign.isEmpty()){
				t.addPlayer(reassign.remove(0));
			}
		}
		for(Team t : conf.getParticipatingTeams()){
			while(t.numPlayers() < numPlayersPerTeam && !reassign.isEmpty()){
				t.addPlayer(reassign.remove(0));
			}
		}
		//we have finished assigning. Now just broadcast that the countdown has begun.
		startCountdown();
	}
	/**
	 * This runs on its own thread so the 5-second sleep does not block the timeout callback.
	 */
	private void startCountdown() {
		//Start the countdown timer.
		Thread t = new Thread(){
			public void run(){
				broadcast(Stalemate.getInstance().getSetting("build_stage_warning", "Build stage starting in 5 seconds."));
				try {
					sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				startBuilding();
				broadcast(Stalemate.getInstance().getSetting("build_stage_start_msg", "Build stage started."));
			}
		};
		t.start();
	}
	
	public void broadcast(String msg){
		for(String pl : getPlayers()){
			// Entries are parsed as UUID strings. A player who is offline makes getPlayer return
			// null and is skipped.
			Player player = Stalemate.getInstance().getServer().getPlayer(UUID.fromString(pl));
			if(player != null) player.sendMessage(msg);
		}
	}
	
	private void startBuilding() {
		//set up the build phase
		String buildTimes = Stalemate.getInstance().getSetting("build_time", "300000");
		int buildTime = 300000;
		try{
			buildTime = Integer.parseInt(buildTimes);
		}catch(NumberFormatException e){
			System.out.println("Got bad value for \"build_time\" attribute.");
			e.printStackTrace();
		}
		Stalemate.getInstance().setTimeout(buildTime, new Callable<Object>(){
			@Override
			public Object call() throws Exception {
				conf.state = RoundState.FIGHT;
				startFighting();
				return null;
			}
		});
	}
	/**
	 * Sets no state. The FIGHT state is already set by the caller before this message delay.
	 */
	private void startFighting() {
		//The battle is about to start! Wait 5 seconds 
		new Thread(){
			public void run(){
				//wait 5 seconds
				try {
					sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				//we can start battling!
				broadcast(ColorParser.parseColors(Stalemate.getInstance().getSetting("battle_start_msg", "<xml>Battle started.</xml>")));
			}
		}.start();
	}
	@EventHandler(priority=EventPriority.MONITOR)
	public void onBlockDamage(BlockDamageEvent e){
		//tell people when a holy block is being damaged
		List<Block> blocks = conf.getHolyBlocks();
		// Events outside the round area are ignored before the holy block list is scanned.
		if(!conf.getArea().contains(e.getBlock().getLocation())){
			return;
		}
		for(Block b : blocks){
			if(b.getLocation().equals(e.getBlock().getLocation())){
				//woops, this is a holy block! Tell them that it is being broken.
				Team alert = conf.holyBlockAt(b.getLocation()).getOwners();
				
				alert.broadcast(ColorParser.parseColors(Stalemate.getInstance().getSetting("holy_block_breaking", "Your team's holy block is being compromised! Defend it!")));
				
				break;
			}
		}
	}
	@EventHandler(priority=EventPriority.HIGH)
	public void onBlockPlace(BlockPlaceEvent e){
		// Placing blocks in the round area is allowed only in the BUILD and FIGHT states. It is
		// cancelled there during JOIN and any other state.
		if(conf.state == RoundState.BUILD || conf.state == RoundState.FIGHT || !conf.getArea().contains(e.getBlock().getLocation()))return;
		e.setCancelled(true);
		e.getPlayer().sendMessage(ColorParser.parseColors(Stalemate.getInstance().getSetting("no_build_msg", "You may not build at this time.")));
	}
	
	@EventHandler(priority=EventPriority.HIGH)
	public void onBlockBreak(BlockBreakEvent e){
		if(!conf.getArea().contains(e.getBlock().getLocation())){
			return;
		}
		if(conf.state != RoundState.BUILD && conf.state != RoundState.FIGHT){
			e.getPlayer().sendMessage(ColorParser.parseColors(Stalemate.getInstance().getSetting("no_break_msg", "You may not break blocks at this time.")));
			e.setCancelled(true);
			return;
		}
		List<Block> blocks = conf.getHolyBlocks();
		for(Block b : blocks){
			if(b.getLocation().equals(e.getBlock().getLocation())){
				//woops, this is a holy block! Kill the owner team
				Team losers = conf.holyBlockAt(b.getLocation()).getOwners();
				conf.removeTeam(losers);
				losers.broadcast(loseMessage);
				//broadcast the information
				Stalemate.getInstance().getServer().broadcastMessage("Team " + losers.getName() + " lost and was removed from the game.");
				// The round ends only when exactly one team remains. With more than one left, play
				// goes on.
				if(conf.numTeams() == 1){
					//win for team
					Team winner = conf.getParticipatingTeams().get(0);
					// This is the name of the player who broke the block. It is put in place
					// of $player in every winner's message.
					String name = e.getPlayer().getName();
					winner.broadcast(winMessage);
					String msg = Stalemate.getInstance().getSetting("announce_player", "<xml>$player broke the block.</xml>");
					winner.broadcast(ColorParser.parseColors(msg.replace("$player", name)));
					Stalemate.getInstance().getServer().broadcastMessage("Team " + winner.getName() + " won the round!");
					endRound();
					//break out of this case
					return;
				}
				return;
			}
		}
	}
@EventHandler(priority = EventPriority.NORMAL)
	public void onPlayerMove(final PlayerMoveEvent evt){
		MapArea area = conf.getArea();
		// This blocks any participant's move that crosses the area boundary in either direction,
		// leaving or entering.
		if(area.contains(evt.getFrom()) != area.contains(evt.getTo()) && getPlayers().contains(evt.getPlayer().getUniqueId().toString().toUpperCase())){
			//tried to enter or exit the area without permission. Forbid them
			evt.setCancelled(true);
			evt.getPlayer().sendMessage(ColorParser.parseColors(Stalemate.getInstance().getSetting("no_leave_msg", "You may not leave the combat zone.")));
			return;
		}
		final Location to = evt.getTo();
		// Every trap within trigger_distance fires, and a reusable one fires again on each move
		// event while the player stays in range.
		for(final Location blockLocation : trapMap.keySet()){
			if(to.distance(blockLocation) < trigger_distance){
				//this player stepped on a trap.
				final String type = trapMap.get(blockLocation);
				// The callback runs off the event thread. trapMap is a ConcurrentHashMap so it can
				// be removed from there while other moves iterate it. The callbacks run one at a
				// time, and a trap that was removed meanwhile does not fire again.
				Thread t = new Thread(){
					
					public void run(){
						synchronized(trapMap){
							if(!trapMap.containsKey(blockLocation))return;
							Stalemate.getInstance().getTrapCallbacks().get(type).onTriggered(evt.getPlayer(), blockLocation, RoundController.this);
							if(!Stalemate.getInstance().getTrapCallbacks().get(type).isReusable()){
								//trap can't be reused. Remove it
								trapMap.remove(blockLocation);
								Stalemate.getInstance().placedTraps.remove(blockLocation);
							}
						}
					}
				};
				t.start();
				
			}
		}
	}
	
	public List<String> getPlayers(){
		return conf.getParticipatingPlayers();
	}
	private static int trigger_distance = -1;
	private Map<Location, String> trapMap = new ConcurrentHashMap<Location, String>();
	/**
	 * Each trap is recorded here for this round and also in the plugin-wide placedTraps map. A
	 * trap placed at an existing location replaces the type stored there.
	 */
	public void placeTrap(String type, Location loc){
		trapMap.put(loc, type);
		Stalemate.getInstance().placedTraps.put(loc, type);
	}
	public boolean isJoinable() {
		if(conf.state == RoundState.JOIN){
			return true;
		}else {
			return false;
		}
	}
}
