package branobex.connector;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import com.google.gson.Gson;

/** Reads the JSON files the tests share with the runner examples. */
final class TestFiles {

    @SuppressWarnings("unchecked")
    static Map<String, Object> json(String path) throws Exception {
        return new Gson().fromJson(Files.readString(Paths.get(path)), Map.class);
    }
}
