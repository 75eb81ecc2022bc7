// Stand-in for the Domino client API (lotus.domino): one named item of a document and its values.
package lotus.domino;

import java.util.List;
import java.util.Vector;

public class Item {

    private final String noteId;
    private final String name;
    private final List<String> values;

    Item(String noteId, String name, List<String> values) {
        this.noteId = noteId;
        this.name = name;
        this.values = values;
    }

    public String getName() throws NotesException {
        return name;
    }

    /** The first value, "" when there is none. */
    public String getValueString() throws NotesException {
        return values.isEmpty() ? "" : values.get(0);
    }

    public Vector getValues() throws NotesException {
        return new Vector<String>(values);
    }

    /** The same item of the same document (Vector.removeElement relies on this). */
    @Override
    public boolean equals(Object o) {
        return o instanceof Item && ((Item) o).noteId.equals(noteId) && ((Item) o).name.equalsIgnoreCase(name);
    }

    @Override
    public int hashCode() {
        return noteId.hashCode() * 31 + name.toLowerCase().hashCode();
    }
}
