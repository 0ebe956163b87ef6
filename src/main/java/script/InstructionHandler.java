/*
 * Implemented by custom instructions that executeCode dispatches to by their lower-cased name.
 */
package script;

public interface InstructionHandler {
	public ReturnObject call(ExecutionEnvironment env, Object obj); 
}
