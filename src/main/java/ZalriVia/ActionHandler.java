/*
 * Declares an abstract node type whose subclasses must handle an action on a target with string
 * parameters.
 */
package ZalriVia;

abstract class ActionHandler extends BaseNode {

    public ActionHandler(Object owner) {
        super(owner);
    }

    public abstract void handle(String action, String target, String[] parameters);
}
