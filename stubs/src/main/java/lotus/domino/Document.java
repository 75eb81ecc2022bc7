// Stand-in for the Domino client API (lotus.domino): a copy of one note of the directory database;
// changes reach the data file on save().
package lotus.domino;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import standin.DominoDirectory;

public class Document {

    private final DominoDirectory.Doc doc;

    Document(DominoDirectory.Doc doc) {
        this.doc = new DominoDirectory.Doc();
        this.doc.noteId = doc.noteId;
        for (Map.Entry<String, List<String>> e : doc.items.entrySet()) {
            this.doc.items.put(e.getKey(), new ArrayList<String>(e.getValue()));
        }
    }

    public String getNoteID() throws NotesException {
        return doc.noteId;
    }

    public Vector getItems() throws NotesException {
        Vector<Item> items = new Vector<Item>();
        for (Map.Entry<String, List<String>> e : doc.items.entrySet()) {
            items.add(new Item(doc.noteId, e.getKey(), e.getValue()));
        }
        return items;
    }

    public Item getFirstItem(String name) throws NotesException {
        List<String> values = doc.get(name);
        return values == null ? null : new Item(doc.noteId, name, values);
    }

    /** The item's values, empty when the item is missing. */
    public Vector getItemValue(String name) throws NotesException {
        List<String> values = doc.get(name);
        return values == null ? new Vector<String>() : new Vector<String>(values);
    }

    public String getItemValueString(String name) throws NotesException {
        return doc.first(name);
    }

    /** Sets the item to a value or a list of values (each kept as text); null empties it. */
    public Item replaceItemValue(String name, Object value) throws NotesException {
        List<String> values = new ArrayList<String>();
        if (value instanceof Collection) {
            for (Object v : (Collection<?>) value) {
                values.add(String.valueOf(v));
            }
        } else {
            values.add(value == null ? "" : String.valueOf(value));
        }
        doc.put(name, values);
        return new Item(doc.noteId, name, values);
    }

    /** Bytes held by the item names and values. */
    public int getSize() throws NotesException {
        int size = 0;
        for (Map.Entry<String, List<String>> e : doc.items.entrySet()) {
            size += e.getKey().length();
            for (String v : e.getValue()) {
                size += v.getBytes(StandardCharsets.UTF_8).length;
            }
        }
        return size;
    }

    /** True once the note is no longer in the database. */
    public boolean isDeleted() throws NotesException {
        return DominoDirectory.byNoteId(DominoDirectory.read(), doc.noteId) == null;
    }

    /** Writes the items to the note; false when the note is gone. */
    public boolean save() throws NotesException {
        return DominoDirectory.change(data -> {
            DominoDirectory.Doc stored = DominoDirectory.byNoteId(data, doc.noteId);
            if (stored == null) {
                return false;
            }
            stored.items.clear();
            for (Map.Entry<String, List<String>> e : doc.items.entrySet()) {
                stored.items.put(e.getKey(), new ArrayList<String>(e.getValue()));
            }
            stored.modified = System.currentTimeMillis();
            return true;
        });
    }

    public boolean save(boolean force, boolean makeResponse) throws NotesException {
        return save();
    }

    public void recycle() throws NotesException {
    }
}
