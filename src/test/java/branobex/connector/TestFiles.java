package branobex.connector;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.Gson;

import branobex.object.ResourceObject;
import branobex.tools.CloseableIterator;

/** Reads the JSON files the tests share with the runner examples, and drains iterations. */
final class TestFiles {

    /** Every object of an iteration by its identity, in the order returned; the iterator is closed. */
    static Map<String, ResourceObject> drain(CloseableIterator<ResourceObject> it) {
        Map<String, ResourceObject> objects = new LinkedHashMap<String, ResourceObject>();
        try {
            while (it.hasNext()) {
                ResourceObject o = it.next();
                objects.put(o.getIdentity(), o);
            }
        } finally {
            it.close();
        }
        return objects;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> json(String path) throws Exception {
        return new Gson().fromJson(Files.readString(Paths.get(path)), Map.class);
    }
}
