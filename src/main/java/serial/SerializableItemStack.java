/*
 * Captures an ItemStack as its numeric type id, amount and durability so it can go through Java
 * serialization, and rebuilds a new ItemStack from just those three values.
 */
package serial;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.inventory.ItemStack;

public class SerializableItemStack implements Serializable {
  private static final long serialVersionUID = 1L;
  private int type;
  private int amt;
  private short dur;
  
  public SerializableItemStack(ItemStack stack) {
    this.type = stack.getTypeId();
    this.amt = stack.getAmount();
    this.dur = stack.getDurability();
  }
  
  public ItemStack itemstack() {
    return new ItemStack(type, amt, dur);
  }
  
  /**
   * Converts element by element, keeping list order, with the result presized to the input length.
   */
  public static List<SerializableItemStack> fromList(List<ItemStack> itemStacks) {
    List<SerializableItemStack> result = new ArrayList<SerializableItemStack>(itemStacks.size());
    for (ItemStack item : itemStacks) {
      result.add(new SerializableItemStack(item));
    }
    return result;
  }
  
  public static List<ItemStack> toList(List<SerializableItemStack> list) {
    List<ItemStack> result = new ArrayList<ItemStack>(list.size());
    for (SerializableItemStack stack : list) {
      result.add(stack.itemstack());
    }
    return result;
  }
}
