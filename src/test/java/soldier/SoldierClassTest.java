/*
 * Checks that SoldierClass finds a class by name ignoring case, answers null for unknown names,
 * and refuses a second class with the same name in any case.
 */
package soldier;

import static org.junit.Assert.*;

import org.bukkit.inventory.ItemStack;
import org.junit.Test;

public class SoldierClassTest {
	@Test
	public void classesAreFoundByNameIgnoringCaseAndNotRedefined() {
		SoldierClass archer = new SoldierClass("Archer", new ItemStack[] { new ItemStack(261, 1, (short) 0) }, "stalemate.archer");
		assertSame(archer, SoldierClass.fromName("aRCHER"));
		assertNull(SoldierClass.fromName("Nobody"));
		assertThrows(RuntimeException.class, () -> new SoldierClass("ARCHER", new ItemStack[0], "stalemate.archer"));
	}
}
