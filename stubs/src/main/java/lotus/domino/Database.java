// Stand-in for the Domino client API (lotus.domino): the directory database of the server, read
// from the data file; selection-formula and full-text searches, documents by note id.
package lotus.domino;

import java.util.ArrayList;
import java.util.List;

import standin.DominoDirectory;
import standin.DominoFormula;

public class Database {

    private final boolean open;
    private final Session session;

    Database(Session session, boolean open) {
        this.session = session;
        this.open = open;
    }

    public boolean isOpen() throws NotesException {
        return open;
    }

    public boolean isFTIndexed() throws NotesException {
        check();
        return DominoDirectory.read().ftIndexed;
    }

    /** The documents that meet the selection formula. */
    public DocumentCollection search(String formula) throws NotesException {
        return find(formula, false);
    }

    /** The documents that match the full-text query. */
    public DocumentCollection FTSearch(String query) throws NotesException {
        return find(query, true);
    }

    /** The note of this hex id, null when there is none. */
    public Document getDocumentByID(String noteId) throws NotesException {
        check();
        if (noteId == null || !noteId.matches("[0-9A-Fa-f]{1,8}")) {
            throw new NotesException(NotesException.BAD_NOTE_ID, "Invalid note ID: " + noteId);
        }
        DominoDirectory.Doc doc = DominoDirectory.byNoteId(DominoDirectory.read(), noteId);
        return doc == null ? null : new Document(doc);
    }

    private DocumentCollection find(String query, boolean fullText) throws NotesException {
        check();
        List<Document> found = new ArrayList<Document>();
        try {
            for (DominoDirectory.Doc doc : DominoDirectory.read().documents) {
                if (fullText ? DominoFormula.fullText(query, doc) : DominoFormula.select(query, doc)) {
                    found.add(new Document(doc));
                }
            }
        } catch (IllegalArgumentException e) {
            throw new NotesException(NotesException.BAD_FORMULA, e.getMessage());
        }
        return new DocumentCollection(found);
    }

    private void check() throws NotesException {
        session.check();
        if (!open) {
            throw new NotesException(NotesException.NOT_OPEN, "Database has not been opened yet");
        }
    }
}
