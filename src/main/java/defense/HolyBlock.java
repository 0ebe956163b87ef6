/*
 * Pairs a map location with the team that owns it and places a block there, with the numeric type
 * taken from the "holyblockid" setting. A setting that does not parse as an integer makes
 * construction fail with a RuntimeException.
 */
package defense;

import org.bukkit.Location;

import plugin.Stalemate;

public class HolyBlock {
	
	private Team owners;
	private Location loc;
	private int id;
	
	public HolyBlock(Location loc, Team team){
		this.loc = loc;
		this.owners = team;
		String blockID = Stalemate.getInstance().settings.get("holyblockid");
		try{
			this.id = Integer.parseInt(blockID);
		}catch(NumberFormatException e){
			throw new RuntimeException("Config Error: Setting \"holyblockid\" must be an integer!");
		}
	}
	/*
	 * Places this block at its location.
	 */
	public void place(){
		loc.getWorld().getBlockAt(loc).setTypeId(id);
	}
	
	public Team getOwners() {
		return owners;
	}
	
	public Location getLocation(){
		return loc;
	}
	
	public int getID(){
		return id;
	}
	
}
