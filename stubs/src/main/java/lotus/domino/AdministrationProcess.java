// Stand-in for the Domino client API (lotus.domino): administration requests on the Person and
// Group documents, carried out at once on the data file.
package lotus.domino;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import standin.DominoDirectory;

/**
 * Every request runs at once inside DominoDirectory.change and alters the directory data directly,
 * whereas the real class only posts a request to the Administration Requests database for the
 * administration process to carry out later.
 */
public class AdministrationProcess {

    private static int requests = 0x2000;

    private String certifierFile;
    private String certifierPassword;
    /** Moves requested and not yet completed: request id to the person's name and target certifier. */
    private final Map<String, String[]> moves = new HashMap<String, String[]>();

    public void setCertifierFile(String file) throws NotesException {
        certifierFile = file;
    }

    public void setCertifierPassword(String password) throws NotesException {
        certifierPassword = password;
    }

    public void setUseCertificateAuthority(boolean use) throws NotesException {
        // Moves and renames here are always signed with the certifier ID file.
    }

    /** Adds the names (made canonical) to the group, creating the group when it does not exist. */
    public String addGroupMembers(String group, Vector members) throws NotesException {
        return DominoDirectory.change(data -> {
            DominoDirectory.Doc doc = DominoDirectory.group(data, group);
            if (doc == null) {
                Map<String, List<String>> items = new LinkedHashMap<String, List<String>>();
                items.put("Form", Collections.singletonList("Group"));
                items.put("Type", Collections.singletonList("Group"));
                items.put("ListName", Collections.singletonList(group));
                items.put("GroupType", Collections.singletonList("0"));
                items.put("Members", new ArrayList<String>());
                doc = DominoDirectory.add(data, items);
            }
            for (Object member : members) {
                if (!String.valueOf(member).isEmpty()) {
                    addMember(doc, DominoDirectory.canonical(String.valueOf(member)));
                }
            }
            return request();
        });
    }

    /** Deletes the Person document and takes the person's names out of every group. */
    public String deleteUser(String user, boolean immediate, int mailFileAction, String denyGroup) throws NotesException {
        // The immediate and mailFileAction arguments are ignored, so the person goes at once and
        // no mail file is touched, while in the real call mailFileAction chooses what happens to
        // the mail file.
        return DominoDirectory.change(data -> {
            DominoDirectory.Doc person = person(data, user);
            DominoDirectory.remove(data, person);
            for (DominoDirectory.Doc doc : data.documents) {
                List<String> members = doc.isForm("Group") ? doc.get("Members") : null;
                if (members != null && members.removeAll(person.get("FullName"))) {
                    doc.modified = System.currentTimeMillis();
                }
            }
            if (denyGroup != null && !denyGroup.isEmpty()) {
                addMember(group(data, denyGroup), person.first("FullName"));
            }
            return request();
        });
    }

    public String deleteGroup(String group, boolean immediate) throws NotesException {
        return DominoDirectory.change(data -> {
            DominoDirectory.remove(data, group(data, group));
            return request();
        });
    }

    /** Changes the internet password when the old one is the current one. */
    public String changeHTTPPassword(String user, String oldPassword, String newPassword) throws NotesException {
        return DominoDirectory.change(data -> {
            DominoDirectory.Doc person = person(data, user);
            if (!person.first("HTTPPassword").equals(oldPassword)) {
                throw new NotesException(NotesException.BAD_PASSWORD, "The old password of " + user + " is not correct");
            }
            person.put("HTTPPassword", new ArrayList<String>(Collections.singletonList(newPassword)));
            person.modified = System.currentTimeMillis();
            return request();
        });
    }

    /**
     * Renames the user; "*" keeps a part as it is. The new name replaces the old one in the
     * Person document and in every group.
     */
    public String renameNotesUser(String user, String lastName, String firstName, String middleInitial, String orgUnit,
            String altCommonName, String altOrgUnit, String altLanguage, boolean renameWindowsUser) throws NotesException {
        return DominoDirectory.change(data -> {
            certifier(data);
            DominoDirectory.Doc person = person(data, user);
            List<String> parts = new ArrayList<String>(Arrays.asList(person.first("FullName").split("/")));
            String first = keep(firstName, person.first("FirstName"));
            String middle = keep(middleInitial, person.first("MiddleInitial"));
            String last = keep(lastName, person.first("LastName"));
            parts.set(0, "CN=" + (first.isEmpty() ? "" : first + " ") + (middle.isEmpty() ? "" : middle + " ") + last);
            if (!"*".equals(orgUnit)) {
                parts.removeIf(p -> p.toUpperCase().startsWith("OU="));
                if (!orgUnit.isEmpty()) {
                    parts.add(1, "OU=" + orgUnit);
                }
            }
            person.put("FirstName", new ArrayList<String>(Collections.singletonList(first)));
            person.put("MiddleInitial", new ArrayList<String>(Collections.singletonList(middle)));
            person.put("LastName", new ArrayList<String>(Collections.singletonList(last)));
            rename(data, person, String.join("/", parts));
            return request();
        });
    }

    /** Signs the user's name again with the certifier. */
    public String recertifyUser(String user) throws NotesException {
        // After the certifier check only the modified time changes, and no certificate is reissued
        // or extended as the real request would do.
        return DominoDirectory.change(data -> {
            DominoDirectory.Certifier certifier = certifier(data);
            DominoDirectory.Doc person = person(data, user);
            if (!person.first("FullName").toUpperCase().endsWith(DominoDirectory.canonical(certifier.name).toUpperCase())) {
                throw new NotesException(NotesException.SECURITY, user + " is not certified by " + certifier.name);
            }
            person.modified = System.currentTimeMillis();
            return request();
        });
    }

    /** First step of a move: checked under the current certifier; the returned id completes it. */
    public String moveUserInHierarchyRequest(String user, String targetCertifier) throws NotesException {
        // The pending move lives in this instance's moves map, so moveUserInHierarchyComplete must
        // be called on the same object, while the real request is a document in the Administration
        // Requests database.
        DominoDirectory.Data data = DominoDirectory.read();
        DominoDirectory.Certifier current = certifier(data);
        DominoDirectory.Doc person = person(data, user);
        if (!person.first("FullName").toUpperCase().endsWith(DominoDirectory.canonical(current.name).toUpperCase())) {
            throw new NotesException(NotesException.SECURITY, user + " is not certified by " + current.name);
        }
        String id = request();
        moves.put(id, new String[] {person.first("FullName"), targetCertifier});
        return id;
    }

    /** Second step of a move, under the target certifier: the name moves below it. */
    public String moveUserInHierarchyComplete(String requestId) throws NotesException {
        String[] move = moves.remove(requestId);
        if (move == null) {
            throw new NotesException(NotesException.NOT_FOUND, "No move request " + requestId);
        }
        return DominoDirectory.change(data -> {
            DominoDirectory.Certifier target = certifier(data);
            if (!DominoDirectory.canonical(target.name).equalsIgnoreCase(DominoDirectory.canonical(move[1]))) {
                throw new NotesException(NotesException.SECURITY, "The certifier is not " + move[1]);
            }
            DominoDirectory.Doc person = person(data, move[0]);
            rename(data, person, person.first("FullName").split("/")[0] + "/" + DominoDirectory.canonical(target.name));
            return request();
        });
    }

    static void addMember(DominoDirectory.Doc group, String canonicalName) {
        List<String> members = group.get("Members") == null ? new ArrayList<String>() : new ArrayList<String>(group.get("Members"));
        members.remove("");
        if (!members.contains(canonicalName)) {
            members.add(canonicalName);
        }
        group.put("Members", members);
        group.modified = System.currentTimeMillis();
    }

    private static void rename(DominoDirectory.Data data, DominoDirectory.Doc person, String newName) {
        String old = person.first("FullName");
        List<String> names = new ArrayList<String>(person.get("FullName"));
        names.set(0, newName);
        person.put("FullName", names);
        person.modified = System.currentTimeMillis();
        for (DominoDirectory.Doc doc : data.documents) {
            List<String> members = doc.isForm("Group") ? doc.get("Members") : null;
            if (members != null && members.contains(old)) {
                members.set(members.indexOf(old), newName);
                doc.modified = System.currentTimeMillis();
            }
        }
    }

    private static String keep(String value, String current) {
        return value == null || "*".equals(value) ? current : value;
    }

    private DominoDirectory.Certifier certifier(DominoDirectory.Data data) throws NotesException {
        DominoDirectory.Certifier c = certifierFile == null ? null : DominoDirectory.certifier(data, certifierFile, certifierPassword);
        if (c == null) {
            throw new NotesException(NotesException.SECURITY, "The certifier ID file or password is not valid");
        }
        return c;
    }

    private static DominoDirectory.Doc person(DominoDirectory.Data data, String user) throws NotesException {
        DominoDirectory.Doc person = user == null ? null : DominoDirectory.person(data, user);
        if (person == null) {
            throw new NotesException(NotesException.NOT_FOUND, "User " + user + " not found in the directory");
        }
        return person;
    }

    private static DominoDirectory.Doc group(DominoDirectory.Data data, String group) throws NotesException {
        DominoDirectory.Doc doc = DominoDirectory.group(data, group);
        if (doc == null) {
            throw new NotesException(NotesException.NOT_FOUND, "Group " + group + " not found in the directory");
        }
        return doc;
    }

    /**
     * The id comes from a hex counter shared by all instances, not from the note ID of a request
     * document as the real class returns.
     */
    private static synchronized String request() {
        return Integer.toHexString(requests++).toUpperCase();
    }
}
