/*
 * Models an axis-aligned box of blocks in one world from two opposite corners, reordering their
 * coordinates so corners[0] holds the minimum and corners[7] the maximum on every axis. contains()
 * tests a location against those two bounds, and randomLoc() draws a block inside them and then
 * climbs to the first empty block.
 */
package serial;

import java.util.Random;

import org.bukkit.Location;

public class MapArea {
  private Location[] corners = new Location[8];
  private transient Random rgen = new Random();
  
  /**
   * @throws RuntimeException if c1 and c2 are not in the same world
   */
  public MapArea(Location c1, Location c2) {
    if (!c1.getWorld().equals(c2.getWorld())) {
      throw new RuntimeException("Locations must be in the same world to define a map area.");
    }
    boolean xg = c1.getBlockX() < c2.getBlockX();
    boolean yg = c1.getBlockY() < c2.getBlockY();
    boolean zg = c1.getBlockZ() < c2.getBlockZ();
    
    // Each axis is swapped independently when c1 is not strictly lower, e.g. c1.x=10, c2.x=3
    // becomes c1.x=3, c2.x=10; equal values swap harmlessly, and all coordinates become whole
    // block values.
    if (!xg) {
      Location tmp = c1;
      c1 = new Location(c1.getWorld(), c2.getBlockX(), c1.getBlockY(), c1.getBlockZ());
      c2 = new Location(c2.getWorld(), tmp.getBlockX(), c2.getBlockY(), c2.getBlockZ());
    }
    
    if (!yg) {
      Location tmp = c1;
      c1 = new Location(c1.getWorld(), c1.getBlockX(), c2.getBlockY(), c1.getBlockZ());
      c2 = new Location(c2.getWorld(), c2.getBlockX(), tmp.getBlockY(), c2.getBlockZ());
    }
    
    if (!zg) {
      Location tmp = c1;
      c1 = new Location(c1.getWorld(), c1.getBlockX(), c1.getBlockY(), c2.getBlockZ());
      c2 = new Location(c2.getWorld(), c2.getBlockX(), c2.getBlockY(), tmp.getBlockZ());
    }
    
    corners[0] = c1;
    corners[1] = new Location(c1.getWorld(), c2.getBlockX(), c1.getBlockY(), c1.getBlockZ());
    corners[2] = new Location(c1.getWorld(), c1.getBlockX(), c1.getBlockY(), c2.getBlockZ());
    corners[3] = new Location(c1.getWorld(), c1.getBlockX(), c2.getBlockY(), c1.getBlockZ());
    corners[4] = new Location(c1.getWorld(), c2.getBlockX(), c2.getBlockY(), c1.getBlockZ());
    corners[5] = new Location(c1.getWorld(), c1.getBlockX(), c2.getBlockY(), c2.getBlockZ());

    corners[6] = new Location(c1.getWorld(), c2.getBlockX(), c1.getBlockY(), c2.getBlockZ());
    
    corners[7] = c2;
  }
  
  public boolean contains(Location loc) {
    // Worlds are compared by reference, then each axis is checked inclusively, so a box spanning
    // x=3 to x=10 accepts both 3 and 10.
    if (corners[0].getWorld() != loc.getWorld()) return false;
    if (!((corners[0].getBlockX() <= loc.getBlockX() && loc.getBlockX() <= corners[7].getBlockX()) &&
        (corners[0].getBlockY() <= loc.getBlockY() && loc.getBlockY() <= corners[7].getBlockY()) &&
        (corners[0].getBlockZ() <= loc.getBlockZ() && loc.getBlockZ() <= corners[7].getBlockZ()))) return false;
    return true;
  }
  
  public Location randomLoc() {
    Location low = corners[0];
    Location high = corners[7];

    // bounds are inclusive, matching contains()
    int x = rgen.nextInt(high.getBlockX() - low.getBlockX() + 1) + low.getBlockX();
    // Same inclusive draw as x: with low y 60 and high y 64, nextInt(5) gives 0..4, so y lands in
    // 60..64.
    int y = rgen.nextInt(high.getBlockY() - low.getBlockY() + 1) + low.getBlockY();
    int z = rgen.nextInt(high.getBlockZ() - low.getBlockZ() + 1) + low.getBlockZ();
    // move up until an empty block is found
    while (!low.getWorld().getBlockAt(x, y, z).isEmpty()) {
      // y has no upper limit here, so the returned location can lie above the box's top when the
      // column is filled.
      y++;
    }
    return new Location(low.getWorld(), x, y, z);
  }
}
