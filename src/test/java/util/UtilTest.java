/*
 * Checks ColorParser on plain and XML text, and MathParser's evaluation and errors.
 */
package util;

import static org.junit.Assert.*;

import org.junit.Test;

public class UtilTest {
	@Test
	public void parseColorsKeepsPlainTextAndColoursElements() {
		assertEquals("You may not build at this time.", ColorParser.parseColors("You may not build at this time."));
		assertEquals("Battle started.", ColorParser.parseColors("<xml>Battle started.</xml>"));
		assertEquals("Team §cred§r won, §1§ablue§r§r lost.", ColorParser.parseColors("<xml>Team <red>red</red> won, <dark_blue><green>blue</green></dark_blue> lost.</xml>"));
	}
	
	@Test
	public void evalComputesOrThrows() {
		// Multiplication binds first: 3*4 is 12, and adding 2 gives 14.0. A dangling operator
		// throws.
		assertEquals(14.0, MathParser.eval("2+3*4"), 0);
		assertThrows(RuntimeException.class, () -> MathParser.eval("2+*"));
	}
}
