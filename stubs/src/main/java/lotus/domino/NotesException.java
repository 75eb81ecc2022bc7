// Stand-in for the Domino client API (lotus.domino): the exception every call throws, with the
// server's error number and text in public fields.
package lotus.domino;

public class NotesException extends Exception {

    private static final long serialVersionUID = 1L;

    /** Error numbers this stand-in raises. */
    static final int NOT_OPEN = 4000, BAD_FORMULA = 4001, SECURITY = 4002, NO_SERVER = 4003, NOT_FOUND = 4004,
            EXISTS = 4005, RECYCLED = 4006, BAD_PASSWORD = 4007, BAD_NOTE_ID = 4323;

    public int id;
    public String text;

    public NotesException(int id, String text) {
        super(text);
        this.id = id;
        this.text = text;
    }
}
