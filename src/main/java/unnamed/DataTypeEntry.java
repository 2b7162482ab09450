/*
 * Immutable triple of a data class, a resource class and the ResourceFactory stored with them.
 */
package unnamed;

public final class DataTypeEntry {
    public final Class dataClass;
    public final ResourceFactory factory;
    public final Class resourceClass;

    public DataTypeEntry(Class cls, Class cls2, ResourceFactory resourceFactory) {
        this.dataClass = cls;
        this.resourceClass = cls2;
        this.factory = resourceFactory;
    }
}
