// Stand-in for the connectors' shared library: JSON reading and writing on gson.
package connector.common;

import java.io.IOException;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.ToNumberPolicy;
import com.google.gson.ToNumberStrategy;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

public final class JsonUtil {

    /**
     * Whole numbers become Integer when they fit, else Long; other numbers become Double.
     */
    private static final ToNumberStrategy SMALLEST_NUMBER = new ToNumberStrategy() {
        @Override
        public Number readNumber(JsonReader in) throws IOException {
            String text = in.nextString();
            if (text.indexOf('.') < 0 && text.indexOf('e') < 0 && text.indexOf('E') < 0) {
                try {
                    long whole = Long.parseLong(text);
                    if (whole >= Integer.MIN_VALUE && whole <= Integer.MAX_VALUE) {
                        return (int) whole;
                    }
                    return whole;
                } catch (NumberFormatException e) {
                    // beyond long: read as a double below
                }
            }
            try {
                return Double.parseDouble(text);
            } catch (NumberFormatException e) {
                throw new JsonSyntaxException("Not a JSON number: " + text, e);
            }
        }
    };

    private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(SMALLEST_NUMBER).create();

    /** Keeps every whole number as Long (epoch times, expiry seconds...). */
    private static final Gson LONG_GSON = new GsonBuilder()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    private JsonUtil() {
    }

    /** Writes the value as JSON; map entries whose value is null are left out. */
    public static String toJson(Object value) {
        return GSON.toJson(value);
    }

    /**
     * Parses JSON text into maps, lists, strings, booleans and numbers (Integer where a whole
     * number fits, else Long; Double otherwise). Null for null or empty text.
     */
    public static Object parseJson(String json) {
        return parseJson(json, Object.class);
    }

    /** Parses JSON text into the given type. Null for null or empty text. */
    public static <T> T parseJson(String json, Class<T> type) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        return GSON.fromJson(json, type);
    }

    /** Parses JSON text like {@link #parseJson(String)}, but keeps every whole number as Long. */
    public static Object parse(String json) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        return LONG_GSON.fromJson(json, Object.class);
    }

    /** Parses a JSON object into a map. Null for null or empty text. */
    public static Map<String, Object> toMap(String json) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        return GSON.fromJson(json, new TypeToken<Map<String, Object>>() { }.getType());
    }

    /** A JSON writer with its own settings, made by {@link JsonParserBuilder}. */
    public static class JsonParser {

        private final Gson gson;

        private JsonParser(Gson gson) {
            this.gson = gson;
        }

        public String toJson(Object value) {
            return gson.toJson(value);
        }
    }

    /** Builds a {@link JsonParser}: {@code custom().serializeNulls().disableHtmlEscaping().create()}. */
    public static class JsonParserBuilder {

        private final GsonBuilder builder = new GsonBuilder();

        private JsonParserBuilder() {
        }

        public static JsonParserBuilder custom() {
            return new JsonParserBuilder();
        }

        /** Writes map entries and fields whose value is null as JSON null instead of leaving them out. */
        public JsonParserBuilder serializeNulls() {
            builder.serializeNulls();
            return this;
        }

        /** Writes characters such as '<', '>', '=' and '&' as they are instead of as unicode escapes. */
        public JsonParserBuilder disableHtmlEscaping() {
            builder.disableHtmlEscaping();
            return this;
        }

        public JsonParser create() {
            return new JsonParser(builder.create());
        }
    }
}
