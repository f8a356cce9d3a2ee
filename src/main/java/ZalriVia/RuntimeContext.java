package ZalriVia;

import java.util.Hashtable;
import java.util.Vector;

/**
 * One run of a template: the input item and the named items it reads, the functions it may call,
 * and the text it writes.
 */
class RuntimeContext {

    private final FunctionRegistry imports = new FunctionRegistry();

    private final Hashtable items = new Hashtable();

    /**
     * Starts as an empty Item so getItem(null) has an item before setInput runs.
     */
    private Item input = new Item();

    private final StringBuilder output = new StringBuilder();

    /** Set by action="break": nothing more of the template runs. */
    private boolean stopped = false;

    public FunctionRegistry getImports() {
        return imports;
    }

    /** The item that references without an item name ([attr]) read. */
    public void setInput(Item item) {
        input = item;
    }

    public void setItem(String name, Item item) {
        items.put(name, item);
    }

    /** The item of that name (an empty one if there is none); null names the input item. */
    public Item getItem(String name) {
        if (name == null) {
            return input;
        }
        Item item = (Item) items.get(name);
        // A miss returns a fresh Item each time; writes to it are not stored under that name.
        return item != null ? item : new Item();
    }

    public void write(String text) {
        output.append(text);
    }

    public String getOutput() {
        return output.toString();
    }

    public void stop() {
        stopped = true;
    }

    /** Runs the parts of a template or body in order, until one stops the run. */
    public void run(Vector parts) throws ODataException {
        // stopped is checked before each part and never reset, so after a break, later run calls
        // on this context do nothing.
        for (int i = 0; i < parts.size() && !stopped; i++) {
            ((ElementHandler) parts.elementAt(i)).process(this);
        }
    }
}
