/*
 * Named kit of items with a permission string, where every constructed instance registers itself
 * in a shared static map keyed by its upper-cased name so fromName finds it case-insensitively.
 */
package soldier;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.inventory.ItemStack;

public class SoldierClass {
  private ItemStack[] items;
  private String className;
  private String perm;
  
  public SoldierClass(String name, ItemStack[] itemList, String permission) {
    this.className = name;
    this.items = itemList;
    this.perm = permission;
    // A second class whose name differs only in case is rejected with a RuntimeException.
    if (nameMap.containsKey(name.toUpperCase())) {
      throw new RuntimeException("Attempted to redefine soldier class: " + name);
    }
    nameMap.put(className.toUpperCase(), this);
  }
  
  public String getPermission() {
    return perm;
  }
  
  public ItemStack[] getItems() {
    return Arrays.copyOf(items, items.length);
  }
  
  public String getName() {
    return className;
  }
  
  public static SoldierClass fromName(String name) {
    return nameMap.get(name.toUpperCase());
  }
  
  private static Map<String, SoldierClass> nameMap = new ConcurrentHashMap<String, SoldierClass>();
}
