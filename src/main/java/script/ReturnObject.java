/*
 * Wraps a handler's result; a void result tells executeCode to push nothing onto the operand
 * stack.
 */
package script;

public class ReturnObject {
	private boolean isVoid;
	private Object object;
	public ReturnObject(Object obj, boolean isVoid) {
		this.isVoid = isVoid;
		object = obj;
	}
	
	public Object getValue() {
		return this.isVoid() ? new VoidObject() : object;
	}
	
	public boolean isVoid() {
		return isVoid;
	}
	
	private static class VoidObject {
		
	}
}
