/*
 * Writes a player's occupied inventory slots to a file in the given folder, named by the player's
 * UUID string. The stacks are kept in slot order and wrapped with SerializableItemStack.fromList.
 * The folder is created first.
 */
package serial;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

/**
 * Saves each player's inventory to a file named by the player's UUID.
 */
public class InventoryManager {
  private File folder;
  
  public InventoryManager(File folder) {
    this.folder = folder;
  }
  
  public void saveInventory(UUID player, ItemStack[] contents) {
    List<ItemStack> stacks = new ArrayList<ItemStack>();
    // Null slots are dropped, so the saved list keeps the order of occupied slots but not their
    // indices.
    for (ItemStack stack : contents) {
      if (stack != null) {
        stacks.add(stack);
      }
    }
    folder.mkdirs();
    // An existing file for the same UUID is overwritten; any I/O failure is rethrown as a
    // RuntimeException.
    try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(folder, player.toString())))) {
      out.writeObject(SerializableItemStack.fromList(stacks));
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
}
