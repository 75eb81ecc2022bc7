// Stand-in for a Domino server's directory database: Person and Group documents (and the certifiers
// that sign new names) kept in a JSON data file, so that separate runs see each other's changes.
// The lotus.domino stand-in and the helper-service handler read and write it through this class.
package standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Data file (its path in the system property {@value #DATA_PROPERTY}):
 * <pre>
 * { "host": "domino.example.com", "server": "CN=Domino1/O=Example", "database": "names.nsf",
 *   "ftIndexed": true, "nextNoteId": 2320,
 *   "certifiers": [ {"name": "O=Example", "file": "cert.id", "password": "..."} ],
 *   "documents": [ {"noteId": "90A", "modified": 1765933200000,
 *                   "items": {"Form": ["Person"], "FullName": ["CN=Ann Lee/O=Example", "alee"], ...}} ],
 *   "deletions": [ {"noteId": "90B", "modified": ...} ] }
 * </pre>
 * Item values are lists of strings. "HTTPPassword" holds a person's password; names in "FullName"
 * and "Members" are kept canonical (CN=.../OU=.../O=...).
 */
public final class DominoDirectory {

    public static final String DATA_PROPERTY = "lotus.domino.data";

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** The whole data file. */
    public static final class Data {
        public String host;
        public String server;
        public String database;
        public boolean ftIndexed;
        public int nextNoteId = 0x900;
        public List<Certifier> certifiers = new ArrayList<Certifier>();
        public List<Doc> documents = new ArrayList<Doc>();
        public List<Doc> deletions = new ArrayList<Doc>();
    }

    public static final class Certifier {
        public String name;
        public String file;
        public String password;
    }

    /** One note: its id (hex), last change (epoch millis) and items. */
    public static final class Doc {
        public String noteId;
        public long modified;
        public Map<String, List<String>> items = new LinkedHashMap<String, List<String>>();

        public List<String> get(String name) {
            for (Map.Entry<String, List<String>> e : items.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name)) {
                    return e.getValue();
                }
            }
            return null;
        }

        public String first(String name) {
            List<String> values = get(name);
            return values == null || values.isEmpty() ? "" : values.get(0);
        }

        public void put(String name, List<String> values) {
            for (String key : new ArrayList<String>(items.keySet())) {
                if (key.equalsIgnoreCase(name)) {
                    items.remove(key);
                }
            }
            items.put(name, values);
        }

        public boolean isForm(String form) {
            return form.equalsIgnoreCase(first("Form"));
        }
    }

    private DominoDirectory() {
    }

    /** The data file the system property names. */
    public static Path file() {
        String path = System.getProperty(DATA_PROPERTY);
        if (path == null) {
            throw new IllegalStateException("Set -D" + DATA_PROPERTY + "=FILE to the Domino data file");
        }
        return Paths.get(path);
    }

    /** Reads the data file. */
    public static synchronized Data read() {
        try {
            return GSON.fromJson(Files.readString(file(), StandardCharsets.UTF_8), Data.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A change to the data that may fail, in which case nothing is written. */
    public interface Change<T, E extends Exception> {
        T apply(Data data) throws E;
    }

    /** Reads the data file, applies the change and writes the file back. */
    public static synchronized <T, E extends Exception> T change(Change<T, E> change) throws E {
        Data data = read();
        T result = change.apply(data);
        try {
            Files.writeString(file(), GSON.toJson(data), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return result;
    }

    public static Doc byNoteId(Data data, String noteId) {
        for (Doc doc : data.documents) {
            if (doc.noteId.equalsIgnoreCase(noteId)) {
                return doc;
            }
        }
        return null;
    }

    /** The Person document one of whose FullName values is this name (any form, any case). */
    public static Doc person(Data data, String name) {
        String canonical = canonical(name);
        for (Doc doc : data.documents) {
            if (doc.isForm("Person")) {
                for (String value : doc.get("FullName")) {
                    if (canonical(value).equalsIgnoreCase(canonical)) {
                        return doc;
                    }
                }
            }
        }
        return null;
    }

    public static Doc group(Data data, String listName) {
        for (Doc doc : data.documents) {
            if (doc.isForm("Group") && doc.first("ListName").equalsIgnoreCase(listName)) {
                return doc;
            }
        }
        return null;
    }

    /** Adds a new document with the next note id. */
    public static Doc add(Data data, Map<String, List<String>> items) {
        Doc doc = new Doc();
        doc.noteId = Integer.toHexString(data.nextNoteId).toUpperCase();
        data.nextNoteId += 4;
        doc.items.putAll(items);
        doc.modified = System.currentTimeMillis();
        data.documents.add(doc);
        return doc;
    }

    /** Removes a document, leaving a deletion stub for delta aggregation. */
    public static void remove(Data data, Doc doc) {
        data.documents.remove(doc);
        Doc stub = new Doc();
        stub.noteId = doc.noteId;
        stub.modified = System.currentTimeMillis();
        data.deletions.add(stub);
    }

    /** Note ids (as numbers) of documents changed or deleted at or after the time, as yyyyMMddHHmmss in this JVM's zone. */
    public static List<Integer> changedSince(Data data, String time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        List<Integer> ids = new ArrayList<Integer>();
        List<Doc> all = new ArrayList<Doc>(data.documents);
        all.addAll(data.deletions);
        for (Doc doc : all) {
            if (format.format(new Date(doc.modified)).compareTo(time) >= 0) {
                ids.add(Integer.parseInt(doc.noteId, 16));
            }
        }
        return ids;
    }

    public static Certifier certifier(Data data, String file, String password) {
        for (Certifier c : data.certifiers) {
            if (c.file.equalsIgnoreCase(file) && c.password.equals(password)) {
                return c;
            }
        }
        return null;
    }

    public static Certifier certifierNamed(Data data, String name) {
        for (Certifier c : data.certifiers) {
            if (canonical(c.name).equalsIgnoreCase(canonical(name))) {
                return c;
            }
        }
        return null;
    }

    // ---- hierarchical names: CN=Common/OU=Unit/O=Org and the abbreviated Common/Unit/Org ----

    /** A name in canonical form; a flat name (no '/') stays as it is. */
    public static String canonical(String name) {
        String[] parts = name.trim().split("/");
        if (parts.length == 1 || name.contains("=")) {
            return name.trim();
        }
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            b.append(i == 0 ? "" : "/").append(i == 0 ? "CN=" : i == parts.length - 1 ? "O=" : "OU=").append(parts[i].trim());
        }
        return b.toString();
    }

    /** A name in abbreviated form (the component labels dropped). */
    public static String abbreviated(String name) {
        StringBuilder b = new StringBuilder();
        for (String part : canonical(name).split("/")) {
            int eq = part.indexOf('=');
            b.append(b.length() == 0 ? "" : "/").append(eq < 0 ? part : part.substring(eq + 1));
        }
        return b.toString();
    }
}
