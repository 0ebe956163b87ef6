/*
 * Keeps a named group of players, stored as uppercased strings that are parsed as UUIDs, along
 * with two static registries: teams by uppercased name, and player ids to their team. Constructing
 * a team registers it by name. addPlayer and removePlayer(String) keep the player registry in
 * step, and losing the last member through removePlayer(String) drops the team from the name
 * registry. joinedRound links the team to its RoundController and saves each online member's
 * inventory.
 */
package defense;

import controllers.RoundController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

import plugin.Stalemate;

public class Team {
	
	private List<String> players = new Vector<String>();
	private RoundController round;
	
	private String name;
	public final static Team getTeamFromPlayer(String p){
		return players2Team.get(p.toUpperCase());
	}
	public Team(String name){
		this.name = name;
		teamMap.put(name.toUpperCase(), this);
	}
	public RoundController getRound() {
		return round;
	}
	public void joinedRound(RoundController rc) {
		round = rc;
		rc.broadcast("Team " + this.getName() + " joined the round!");
		//save the players' inventories. Restore it later if needed. Offline players are skipped.
		for(String pl : getPlayers()){
			UUID uid = UUID.fromString(pl);
			Player p = Stalemate.getInstance().getServer().getPlayer(uid);
			if(p != null) Stalemate.getInstance().getInventoryManager().saveInventory(uid, p.getInventory().getContents());
		}
		
	}
	/**
	 * The first player added; throws on an empty team.
	 */
	public String getOwner(){
		return players.get(0);
	}
	public String getName(){
		return name;
	}
	public void addPlayer(String player) {
		players.add(player.toUpperCase());
		players2Team.put(player.toUpperCase(), this);
	}
	private void checkSize(){
		// An empty team is dropped from the global registry.
		if(players.size() == 0){
			removeTeam(this);
		}
	}
	public boolean removePlayer(String s){
		boolean ret = players.remove(s.toUpperCase());
		// The two-argument remove clears the entry only if it still maps to this team.
		players2Team.remove(s.toUpperCase(), this);
		checkSize();
		return ret;
	}
	/**
	 * Removes and returns the last-added player, leaving players2Team and the name registry
	 * unchanged.
	 */
	public String removePlayer() {
		return players.remove(players.size()-1);
	}
	public int numPlayers(){
		return players.size();
	}
	public String[] getPlayers(){
		return players.toArray(new String[]{});
	}
	public static Team getTeam(String s){
		return teamMap.get(s.toUpperCase());
	}
	public static Team removeTeam(Team t){
		teamMap.remove(t.getName().toUpperCase());
		return t;
	}
	public static Team removeTeam(String s){
		return teamMap.remove(s.toUpperCase());
	}
	private static final Map<String, Team> teamMap = new HashMap<String, Team>();
	public static final Map<String, Team> players2Team = new ConcurrentHashMap<String, Team>();
	
	/**
	 * 
	 * @param string The message to send to the team
	 */
	public void broadcast(String string) {
		for(String s : players){
			// Each entry must be a UUID string, and players who are offline get no message.
			Player p = Stalemate.getInstance().getServer().getPlayer(UUID.fromString(s));
			if(p != null) p.sendMessage(string);
		}
	}
	public boolean containsPlayer(String playerName){
		return players.contains(playerName.toUpperCase());
	}
	public static List<Team> list() {
		// Returns a copy, so callers can change the list without touching the registry.
		return new Vector<Team>(teamMap.values());
	}
}
