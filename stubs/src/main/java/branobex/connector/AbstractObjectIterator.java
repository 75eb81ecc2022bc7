// Stand-in for the identity-management host's API: the base of the iterators a connector returns from iterateObjects.
package branobex.connector;

import branobex.object.Schema;
import branobex.tools.CloseableIterator;

/**
 * Iterates the objects of one schema. The subclasses implement hasNext/next, and close when
 * they hold resources. The element type is left raw on the iterator interface because
 * subclasses declare next() either as returning the object type or as returning Object; a
 * subclass is handed to the host as a CloseableIterator of resource objects.
 *
 * @param <T> the type of object the subclass produces
 */
@SuppressWarnings("rawtypes")
public abstract class AbstractObjectIterator<T> implements CloseableIterator {

    /** The schema of the objects being iterated. */
    protected Schema _schema;

    public AbstractObjectIterator(Schema schema) {
        _schema = schema;
    }

    public Schema getSchema() {
        return _schema;
    }

    /** The object type of the schema being iterated (null without a schema). */
    public String getObjectType() {
        return _schema == null ? null : _schema.getObjectType();
    }

    /** Nothing is held at this level; subclasses that hold connections release them here. */
    @Override
    public void close() {
    }
}
