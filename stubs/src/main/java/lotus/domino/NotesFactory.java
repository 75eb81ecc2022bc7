// Stand-in for the Domino client API (lotus.domino): opens sessions with the server of the data
// file, checking the user's name and internet password against the Person documents.
package lotus.domino;

import standin.DominoDirectory;

public class NotesFactory {

    public static Session createSession(String host, String user, String password) throws NotesException {
        DominoDirectory.Data data = DominoDirectory.read();
        if (host == null || !host.equalsIgnoreCase(data.host)) {
            throw new NotesException(NotesException.NO_SERVER, "Could not open a session: server " + host + " is not reachable");
        }
        DominoDirectory.Doc person = user == null ? null : DominoDirectory.person(data, user);
        if (person == null || password == null || !password.equals(person.first("HTTPPassword"))) {
            throw new NotesException(NotesException.SECURITY, "Invalid user name or password for " + user);
        }
        return new Session(DominoDirectory.canonical(person.first("FullName")));
    }
}
