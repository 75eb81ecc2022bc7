// Stand-in for the Domino client API (lotus.domino): a session with the server as one user.
package lotus.domino;

import standin.DominoDirectory;

public class Session {

    private final String user;
    private boolean valid = true;

    Session(String canonicalUser) {
        user = canonicalUser;
    }

    /** The database when this server holds it; otherwise a database that is not open. */
    public Database getDatabase(String server, String database) throws NotesException {
        check();
        DominoDirectory.Data data = DominoDirectory.read();
        boolean here = server == null || server.isEmpty()
                || DominoDirectory.canonical(server).equalsIgnoreCase(DominoDirectory.canonical(data.server));
        return new Database(this, here && data.database.equalsIgnoreCase(database));
    }

    public AdministrationProcess createAdministrationProcess(String server) throws NotesException {
        check();
        return new AdministrationProcess();
    }

    public Registration createRegistration() throws NotesException {
        check();
        return new Registration();
    }

    public Name createName(String name) throws NotesException {
        check();
        return new Name(name);
    }

    public DateTime createDateTime(String time) throws NotesException {
        check();
        return new DateTime();
    }

    public Name getUserNameObject() throws NotesException {
        check();
        return new Name(user);
    }

    public String getUserName() throws NotesException {
        check();
        return user;
    }

    public boolean isValid() {
        return valid;
    }

    public void recycle() throws NotesException {
        valid = false;
    }

    void check() throws NotesException {
        if (!valid) {
            throw new NotesException(NotesException.RECYCLED, "Object has been removed or recycled");
        }
    }
}
