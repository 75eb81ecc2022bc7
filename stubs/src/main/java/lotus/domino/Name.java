// Stand-in for the Domino client API (lotus.domino): a hierarchical user name in its canonical
// (CN=Ann Lee/O=Example) and abbreviated (Ann Lee/Example) forms.
package lotus.domino;

import standin.DominoDirectory;

public class Name {

    private final String canonical;

    Name(String name) {
        canonical = DominoDirectory.canonical(name);
    }

    public String getCanonical() throws NotesException {
        return canonical;
    }

    public String getAbbreviated() throws NotesException {
        return DominoDirectory.abbreviated(canonical);
    }

    public void recycle() throws NotesException {
    }
}
