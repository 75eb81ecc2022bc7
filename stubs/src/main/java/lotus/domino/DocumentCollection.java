// Stand-in for the Domino client API (lotus.domino): the documents a search found, walked with a
// cursor; deleting a document takes it out of the collection only.
package lotus.domino;

import java.util.List;

public class DocumentCollection {

    private final List<Document> documents;
    private Document current;

    DocumentCollection(List<Document> documents) {
        this.documents = documents;
    }

    public int getCount() throws NotesException {
        return documents.size();
    }

    public Document getFirstDocument() throws NotesException {
        current = documents.isEmpty() ? null : documents.get(0);
        return current;
    }

    /** The document after the one last returned, null at the end. */
    public Document getNextDocument() throws NotesException {
        return current == null ? null : (current = after(current));
    }

    public Document getNextDocument(Document doc) throws NotesException {
        current = after(doc);
        return current;
    }

    public void deleteDocument(Document doc) throws NotesException {
        if (!documents.remove(doc)) {
            throw new NotesException(NotesException.NOT_FOUND, "Document is not in the collection");
        }
    }

    private Document after(Document doc) throws NotesException {
        int i = documents.indexOf(doc);
        if (i < 0) {
            throw new NotesException(NotesException.NOT_FOUND, "Document is not in the collection");
        }
        return i + 1 < documents.size() ? documents.get(i + 1) : null;
    }

    public void recycle() throws NotesException {
    }
}
