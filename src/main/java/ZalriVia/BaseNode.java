package ZalriVia;

/**
 * Base of the objects that belong to an owner (the component or script that made them).
 */
abstract class BaseNode {

    protected Object owner;

    /**
     * The owner is stored as given; a null owner is not rejected here.
     */
    public BaseNode(Object owner) {
        this.owner = owner;
    }
}
