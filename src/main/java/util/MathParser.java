/*
 * Evaluates an expression string with JEval and parses its text result as a double, wrapping
 * evaluation or parse errors in RuntimeException.
 */
package util;

import net.sourceforge.jeval.EvaluationException;
import net.sourceforge.jeval.Evaluator;

public class MathParser {
  public static double eval(String math) {
    Evaluator evaluator = new Evaluator('"', true, true, true, true);
    try {
      return Double.parseDouble(evaluator.evaluate(math));
    } catch (EvaluationException | NumberFormatException e) {
      throw new RuntimeException(e);
    }
  }
}
