/*
 * Holds one round's cubic area around a center, its own copy of the team list, and one holy block
 * per team. Each holy block is placed at a random spot in the area as soon as the configuration is
 * built. The queries flatten teams into player ids, turn holy blocks into world blocks, and find a
 * holy block by its exact location. The public state field is set directly by other code.
 */
package serial;

import defense.HolyBlock;
import defense.Team;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.bukkit.Location;
import org.bukkit.block.Block;

import plugin.Stalemate;

/**
 * The area, teams, holy blocks and state of one round.
 */
public class RoundConfiguration {
  public enum RoundState {
    JOIN, BUILD, FIGHT
  }
  
  public RoundState state;
  private MapArea area;
  private List<Team> teams;
  private List<HolyBlock> holyBlocks = new Vector<HolyBlock>();
  
  /**
   * The area reaches area_radius blocks from the center in each direction; each team's holy block
   * is placed at a random location in it.
   */
  public RoundConfiguration(Location center, List<Team> teams) {
    // The radius comes from the plug-in's settings, so Stalemate must already be enabled. With 25
    // and a center of (0,64,0), the corners are (-25,39,-25) and (25,89,25). A non-numeric value
    // throws NumberFormatException.
    int r = Integer.parseInt(Stalemate.getInstance().getSetting("area_radius", "25"));
    area = new MapArea(
        new Location(center.getWorld(), center.getBlockX() - r, center.getBlockY() - r, center.getBlockZ() - r),
        new Location(center.getWorld(), center.getBlockX() + r, center.getBlockY() + r, center.getBlockZ() + r));
    // The list is copied, so removeTeam changes this list and not the caller's.
    this.teams = new Vector<Team>(teams);
    for (Team t : teams) {
      HolyBlock hb = new HolyBlock(area.randomLoc(), t);
      hb.place();
      holyBlocks.add(hb);
    }
  }
  
  public MapArea getArea() {
    return area;
  }
  
  public int numTeams() {
    return teams.size();
  }
  
  public List<Team> getParticipatingTeams() {
    return teams;
  }
  
  public List<String> getParticipatingPlayers() {
    List<String> players = new Vector<String>();
    for (Team t : teams) {
      players.addAll(Arrays.asList(t.getPlayers()));
    }
    return players;
  }
  
  public List<Block> getHolyBlocks() {
    List<Block> blocks = new Vector<Block>();
    for (HolyBlock hb : holyBlocks) {
      blocks.add(hb.getLocation().getWorld().getBlockAt(hb.getLocation()));
    }
    return blocks;
  }
  
  public HolyBlock holyBlockAt(Location loc) {
    for (HolyBlock hb : holyBlocks) {
      if (hb.getLocation().equals(loc)) {
        return hb;
      }
    }
    return null;
  }
  
  public void removeTeam(Team t) {
    teams.remove(t);
  }
}
