/*
 * Interprets a line-based stack script: each list entry is one instruction, whose first
 * space-separated word picks an operation, and whose operands come from the rest of the text or
 * are popped from a shared object stack. executeSync walks the lines from a start index, taking
 * each next index from executeCode, until it passes the last line or a "value" instruction sets
 * the exit value. Jumps use 0-based line indexes, labels map names to the line after them, and a
 * call stack holds return lines. Words the switch does not know go to handlers registered on the
 * environment, then to global ones. Static methods load script files into environments kept under
 * random UUIDs.
 */
package script;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.UUID;

public class ExecutionEnvironment {
    /**
     * Operand stack shared by all instructions and by handlers, which reach it through getStack;
     * the top holds the most recently pushed value.
     */
    private Stack<Object> stack = new Stack<Object>();
    private final Map<String, Object> varMap = new HashMap<String, Object>();
    /**
     * Label name to the line index right after the label line. An entry exists only once its label
     * line has run, so a goto to a label whose line has not run yet finds no entry.
     */
    private final Map<String, Integer> lblMap = new HashMap<String, Integer>();
    /**
     * Return line indexes, pushed by "call" and popped by "return".
     */
    private final Stack<Integer> callStack = new Stack<Integer>();
    /**
     * Handlers for this environment only, keyed by lower-cased name; looked up before
     * globalHandlers.
     */
    private final Map<String, InstructionHandler> ihMap = new HashMap<String, InstructionHandler>();
    private final List<String> code = new ArrayList<String>();
    
    /**
     * Set by "value" and kept across runs until reset, so executeSync returns it even from a later
     * run that never reaches "value".
     */
    private Object exitvalue = null;
    /**
     * volatile because the executeAsync thread writes it while other threads read it through
     * hasFinished.
     */
    private volatile boolean finished = false;
    
    /**
     * Set by exitCode and checked by executeSync after every line.
     */
    private volatile boolean shouldExit = false;
    
    public ExecutionEnvironment(List<String> code) {
        this.code.addAll(code);
    }
    
    public void setVariable(String vname, Object val) {
        varMap.put(vname, val);
    }
    
    public Object getVariable(String vname) {
        return varMap.get(vname);
    }
    
    public boolean variableExists(String vname) {
        return varMap.containsKey(vname);
    }
    
    public Stack<Object> getStack() {
        return stack;
    }
    
    public Stack<Integer> getCallStack() {
        return callStack;
    }
    
    public void clearVariables() {
        this.varMap.clear();
    }
    
    public void clearStack() {
        this.stack.clear();
    }
    
    public void clearLabels() {
        this.lblMap.clear();
    }
    
    public void clearCallStack() {
        this.callStack.clear();
    }
    
    public void clearFinished() {
        finished = false;
    }
    
    /**
     * Clears script state for a rerun; the code lines and the registered handlers stay.
     */
    public void reset() {
        clearVariables();
        clearStack();
        clearLabels();
        clearCallStack();
        clearFinished();
        exitvalue = null;
    }
    
    public Thread executeAsync(final FinishCallback fin) {
        // The returned thread is not started; the caller starts it
        return new Thread() {
            public void run() {
                fin.onFinish(executeSync());
                // finished becomes true only after the callback returns; if the run or the
                // callback throws, it stays false.
                finished = true;
            }
        };
    }
    
    public boolean hasFinished() {
        return finished;
    }
    
    @SuppressWarnings("unchecked")
    public synchronized int executeCode(int ln, String instr) {
        int control = ln+1;
        try {
            // split drops trailing empty strings, so "gotoln " gives a single element; the length
            // checks below then pop the operand instead of reading it from the text.
            String[] spl = instr.split(" ");
            spl[0] = spl[0].toLowerCase();
            switch (spl[0]) {
                // Control flow ==================================================
                // "label name" | lookupname
                case "label":
                    // Without a name word the name is popped; either way the label points at ln+1.
                    if (spl.length >= 2 && !spl[1].equals(""))
                        lblMap.put(spl[1], ln+1);
                    else
                        lblMap.put((String) stack.pop(), ln+1);
                    break;
                // lookupname
                case "goto":
                    // The popped name must already be in lblMap; the value found is the line index
                    // to run next.
                    control = lblMap.get(stack.pop());
                    break;
                // "gotoln line" | lookupline
                case "gotoln": {
                    // "gotoln 12" jumps to index 12; with no number, an Integer is popped.
                    control = (spl.length >= 2 && !spl[1].equals("")) ? Integer.parseInt(spl[1]) : (Integer) stack.pop();
                    break;
                }
                // "call name" | lookupname
                case "call": {
                    // The line after the call goes on callStack as the line "return" resumes at.
                    int labelLine = spl[1].equals("") ? lblMap.get(stack.pop()) : lblMap.get(spl[1]);
                    callStack.push(ln + 1);
                    control = labelLine;
                    break;
                }
                case "return":
                    control = callStack.pop();
                    break;
                // {bool}
                // "if line" | lookupline
                case "if":
                    if ((Boolean) stack.pop()) {
                    	// Unlike gotoln, a popped target here must be a String, which is parsed;
                    	// when the condition is false, the next line runs.
                    	control = Integer.parseInt(spl.length >= 2 && !spl[1].equals("") ? spl[1] : (String) stack.pop());
                    }
                    break;
                case "execute":
                    // Pops the count, then that many instruction strings, and runs each as if it
                    // were on line ln. Their returned next lines are not used, so control still
                    // goes on at ln+1.
                    int count = (spl.length >= 2 && !spl[1].equals("")) ? Integer.parseInt(spl[1]) : (Integer) stack.pop();
                    for (int i = 0; i < count; i++) {
                    	executeCode(ln, (String) stack.pop());
                    }
                    break;
                // Method methods ================================================
                // {target} {classname} {methodname} {params} {paramtypenames...}
                case "invoke":
                    // Pops, from the top: the target (null for a static method), the class name,
                    // the method name, an Object[] of arguments, then one class name per argument.
                    Object target = stack.pop();
                    String className = (String) stack.pop();
                    String methodName = (String) stack.pop();
                    Class<?> clazz = Class.forName(className);
                    Object[] params = (Object[]) stack.pop();
                    Class[] signature = new Class[params.length];
                    
                    for (int i = 0; i < params.length; i++) {
                        signature[i] = Class.forName((String) stack.pop());
                    }
                    
                    // getDeclaredMethod finds only methods declared by that exact class, not
                    // inherited ones; setAccessible lets private ones be called.
                    Method m = clazz.getDeclaredMethod(methodName, signature);
                    m.setAccessible(true);
                    
                    // The result is always pushed, null for a void method.
                    stack.push(m.invoke(target, params));
                    break;
                // "construct classname" | lookupclassname, then {params} {paramtypes...}
                case "construct":
                    String clazzName = spl[1].equals("") ? (String) stack.pop() : spl[1];
                    Object[] constructorParams = (Object[]) stack.pop();
                    Class[] constructorSignature = new Class[constructorParams.length];
                    for (int i = 0; i < constructorParams.length; i++) {
                        // Unlike invoke, the parameter types are popped as Class objects, such as
                        // those pushed by getclass.
                        constructorSignature[i] = (Class) stack.pop();
                    }
                    
                    Class<?> cla = Class.forName(clazzName);
                    Constructor<?> cons = cla.getDeclaredConstructor(constructorSignature);
                    cons.setAccessible(true);
                    
                    stack.push(cons.newInstance(constructorParams));
                    break;
                // Variable-related ==============================================
                // object "name" | lookupname
                case "store":
                    // The first pop is the name, so the value has to be pushed before the name.
                    varMap.put((String) stack.pop(), stack.pop());
                    break;
                // "name" | lookupname
                case "fetch":
                    stack.push(varMap.get(stack.pop()));
                    break;
                // name | value
                case "pushint":
                    stack.push(Integer.parseInt(spl[1]));
                    break;
                case "pushbool":
                    stack.push(Boolean.parseBoolean(spl[1]));
                    break;
                case "pushlong":
                    stack.push(Long.parseLong(spl[1]));
                    break;
                case "pushfloat":
                    stack.push(Float.parseFloat(spl[1]));
                    break;
                case "pushdouble":
                    stack.push(Double.parseDouble(spl[1]));
                    break;
                case "pushchar":
                    stack.push(spl[1].charAt(0));
                    break;
                case "pushstring":
                    // Everything after the first space, spaces included; with no space at all, the
                    // whole instruction text is pushed.
                    stack.push(instr.substring(instr.indexOf(' ') + 1));
                    break;
                case "pushnull":
                    stack.push(null);
                    break;
                case "dup":
                    stack.push(stack.peek());
                    break;
                // {size} {typename} {elements...}
                case "array":
                    // The size is on top, the element type name below it, and the elements below
                    // that, with the first element deepest.
                    int numElements = (Integer) stack.pop();
                    String elementType = (String) stack.pop();
                    Object arr = Array.newInstance(Class.forName(elementType), numElements);
                    
                    for (int i = 0; i < numElements; i++) {
                        // With stack [..., a, b, c] and size 3, index i reads position size-3+i,
                        // giving arr = {a, b, c}.
                        Array.set(arr, i, stack.elementAt(i + stack.size() - numElements));
                    }
                    
                    // Elements are popped only after copying, so their positions stay fixed while
                    // the copy reads them.
                    for (int i = 0; i < numElements; i++) {
                        stack.pop();
                    }
                    
                    stack.push(arr);
                    break;
                // "name" | object
                case "getclass":
                    stack.push(Class.forName(spl[1]));
                    break;
                // lookupname
                case "delete":
                    varMap.remove(stack.pop());
                    break;
                // classobj optionalname
                case "getfield":
                    // Pops the name unless it is given, then the target object (null reads a
                    // static field), then the Class unless a class name is the second word.
                    String fieldName = spl[1].equals("") ? (String) stack.pop() : spl[1];
                    Object targetobj = stack.pop();
                    Class<?> tclazz = (Class) ((spl.length >= 3 && !spl[2].equals("")) ? Class.forName(spl[2]) : stack.pop());
                    
                    Field f = tclazz.getDeclaredField(fieldName);
                    f.setAccessible(true);
                    stack.push(f.get(targetobj));
                    break;
                // object classobj optionalname
                case "setfield":
                    // Pops in the order name, target, value, then class, with the same optional
                    // words as getfield.
                    String fieldName1 = spl[1].equals("") ? (String) stack.pop() : spl[1];
                    Object targetobj1 = stack.pop();
                    Object value = stack.pop();
                    Class<?> tclazz1 = (Class) ((spl.length >= 3 && !spl[2].equals("")) ? Class.forName(spl[2]) : stack.pop());
                    
                    Field f1 = tclazz1.getDeclaredField(fieldName1);
                    f1.setAccessible(true);
                    f1.set(targetobj1, value);
                    break;
                // "class"
                case "instanceof":
                    // The Class is popped first, then the object tested against it.
                    stack.push(((Class<?>) stack.pop()).isInstance(stack.pop()));
                    break;
                // "type"
                case "convert_b":
                    // Numbers go through their decimal string, so 3.7 gives 3 for convert_i, and
                    // 300 gives 44 for convert_b, which keeps the low 8 bits.
                    stack.push(new BigDecimal(stack.pop().toString()).byteValue());
                    break;
                case "convert_c":
                    stack.push((char) new BigDecimal(stack.pop().toString()).intValue());
                    break;
                case "convert_s":
                    stack.push(new BigDecimal(stack.pop().toString()).shortValue());
                    break;
                case "convert_i":
                    stack.push(new BigDecimal(stack.pop().toString()).intValue());
                    break;
                case "convert_l":
                    stack.push(new BigDecimal(stack.pop().toString()).longValue());
                    break;
                case "convert_f":
                    stack.push(new BigDecimal(stack.pop().toString()).floatValue());
                    break;
                case "convert_d":
                    stack.push(new BigDecimal(stack.pop().toString()).doubleValue());
                    break;
                // Logic manipulation ============================================
                // {first} {second}
                case "and":
                    // & and | are not short-circuit, so both operands are always popped.
                    stack.push((Boolean) stack.pop() & (Boolean) stack.pop());
                    break;
                case "or":
                    stack.push((Boolean) stack.pop() | (Boolean) stack.pop());
                    break;
                case "xor":
                    stack.push((Boolean) stack.pop() ^ (Boolean) stack.pop());
                    break;
                case "not":
                    stack.push(!(Boolean) stack.pop());
                    break;
                // {first} {second}
                case "equals":
                    // The top value's equals is called with the value below it.
                    stack.push(stack.pop().equals(stack.pop()));
                    break;
                case "refequals":
                    stack.push(stack.pop() == stack.pop());
                    break;
                case "gt":
                    // The top value is compared with the one below: after pushing 3 then 5, gt
                    // pops 5 and 3 and pushes true; lt asks whether the top is the smaller.
                    stack.push(new BigDecimal(stack.pop() + "").compareTo(new BigDecimal(stack.pop() + "")) > 0);
                    break;
                case "lt":
                    stack.push(new BigDecimal(stack.pop() + "").compareTo(new BigDecimal(stack.pop() + "")) < 0);
                    break;
                case "numberequals":
                    stack.push(new BigDecimal(stack.pop() + "").compareTo(new BigDecimal(stack.pop() + "")) == 0);
                    break;
                // {first} {second}
                case "band":
                    // Both operands are widened to long, so the result is a Long whatever Number
                    // types came in.
                    stack.push(((Number) stack.pop()).longValue() & ((Number) stack.pop()).longValue());
                    break;
                case "bor":
                    stack.push(((Number) stack.pop()).longValue() | ((Number) stack.pop()).longValue());
                    break;
                case "bxor":
                    stack.push(((Number) stack.pop()).longValue() ^ ((Number) stack.pop()).longValue());
                    break;
                case "bnot":
                    stack.push(~((Number) stack.pop()).longValue());
                    break;
                // Load and conclude =============================================
                case "value": // Return some sort of value
                    // The popped value becomes the run's result, and executeSync stops after this
                    // line.
                    exitCode(stack.pop());
                    break;
                // fname
                case "loadfile":
                    File fl = new File(instr.substring(1 + instr.indexOf(' ')));
                    // Pushes the new environment's UUID, or the Throwable if loading failed, so a
                    // script has to check which one it got.
                    stack.push(lscript(fl));
                    break;
                
                default:
                    // Per-environment handlers are looked up first, then globalHandlers.
                    InstructionHandler ih = ihMap.get(spl[0]);
                    if (ih == null)
                        ih = globalHandlers.get(spl[0]);
                    if (ih == null)
                        throw new RuntimeException("Instruction " + spl[0] + " does not exist!");
                    
                    // The current line index is passed as the handler's second argument;
                    // EventInstructionHandler casts it to Integer.
                    ReturnObject result = ih.call(this, ln);
                    // A null result counts as void, so nothing is pushed.
                    if (result == null) {
                    	result = new ReturnObject(null, true);
                    }
                    if (!result.isVoid()) {
                        stack.push(result.getValue());
                    }
                
            }
            return control;
        } catch (Throwable t) {
            // Every failure, including pops from an empty stack and bad casts, is wrapped with the
            // line index; an instruction run by "execute" is wrapped once more by the outer call.
            throw new RuntimeException("Execution error on line " + ln + ": " + t.getClass().getName() + ": " + t.getMessage(), t);
        }
    }
    
    public void registerInstruction(String instrname, InstructionHandler ih) {
        ihMap.put(instrname.toLowerCase(), ih);
    }
    
    public void clearInstructionHandlers() {
        ihMap.clear();
    }
    
    private void exitCode(Object obj) {
        exitvalue = obj;
        shouldExit = true;
    }
    
    public Object executeSync() {
        return executeSync(0);
    }
    
    /**
     * Runs from line ln until the script ends or runs "value", also after an earlier run ended
     * with "value".
     */
    public Object executeSync(int ln) {
        // Cleared so that a run after an earlier "value" does not stop after its first line.
        shouldExit = false;
        String instr;
        while (ln < code.size()) {
            instr = code.get(ln);
            ln = executeCode(ln, instr);
            if (shouldExit) break;
        }
        return exitvalue;
    }
    
    
    
    
    // STATIC
    private static Map<String, InstructionHandler> globalHandlers = new HashMap<String, InstructionHandler>();
    /**
     * Environments loaded from files, keyed by a random UUID; this map is synchronized, unlike
     * globalHandlers.
     */
    private static Map<UUID, ExecutionEnvironment> env = Collections.synchronizedMap(new HashMap<UUID, ExecutionEnvironment>());
    
    public static UUID loadScript(File f) throws IOException {
        List<String> lns = new ArrayList<String>();
        BufferedReader br = new BufferedReader(new FileReader(f));
        String ln;
        try {
            // Each file line becomes one instruction, so file line n+1 is index n for gotoln and
            // if.
            while ( (ln = br.readLine()) != null)
                lns.add(ln);
        } finally {
            br.close();
        }
        UUID uid = UUID.randomUUID();
        env.put(uid, new ExecutionEnvironment(lns));
        
        return uid;
    }
    
    public static ExecutionEnvironment getExecutor(UUID uid) {
        return env.get(uid);
    }
    
    public static void registerInstructionGlobal(String instrname, InstructionHandler ih) {
        globalHandlers.put(instrname.toLowerCase(), ih);
    }
    
    public static void unregisterInstructionGlobal(String instrname) {
        globalHandlers.remove(instrname.toLowerCase());
    }
    
    public static void clearInstructionsGlobal() {
        globalHandlers.clear();
    }
    
    public interface FinishCallback {
        public void onFinish(Object value);
    }
    
    // CALLBACKS
    private static Object lscript(File f) {
        // Failures are returned instead of thrown, for the "loadfile" instruction to push.
        try {
            return loadScript(f);
        } catch (Throwable t) {
            return t;
        }
    }
}
