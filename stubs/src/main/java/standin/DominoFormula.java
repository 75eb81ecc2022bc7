// Stand-in for a Domino server's document selection: evaluates, against one document, the forms of
// selection formulas and full-text queries the Domino connector sends (no other forms).
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Selection formulas: an optional SELECT, then operands joined by {@code = != & | !} and
 * parentheses; operands are item names (their values; a missing item is ""), "text" or 'text'
 * literals (backslash escapes), numbers, {@code @IsMember(text; list)} and
 * {@code @Contains(text; part)}. Text compares without regard to case; a comparison of lists is
 * true when any pair of values matches.
 * <p>
 * Full-text queries: {@code [Item] = value} terms joined by {@code &} (or AND, |, OR); the value is
 * a quoted phrase, a number or the words up to the next joiner, and matches when one of the item's
 * values holds those words in a row (case ignored; name labels such as CN= are not words).
 */
public final class DominoFormula {

    private final String text;
    private final DominoDirectory.Doc doc;
    private int pos;

    private DominoFormula(String text, DominoDirectory.Doc doc) {
        this.text = text;
        this.doc = doc;
    }

    /** True when the document meets the selection formula. */
    public static boolean select(String formula, DominoDirectory.Doc doc) {
        DominoFormula f = new DominoFormula(formula, doc);
        f.skip();
        if (f.text.regionMatches(true, f.pos, "SELECT", 0, 6) && !Character.isLetterOrDigit(f.peekAt(f.pos + 6))) {
            f.pos += 6;
        }
        List<String> value = f.or();
        f.skip();
        if (f.pos < f.text.length()) {
            throw f.error("unexpected '" + f.text.charAt(f.pos) + "'");
        }
        return truth(value);
    }

    /** True when the document matches the full-text query. */
    public static boolean fullText(String query, DominoDirectory.Doc doc) {
        // Terms combine strictly left to right, and each term is always evaluated. Domino's
        // full-text syntax has more than this stub reads, such as NOT, wildcards and the < and >
        // field operators, and Domino searches only a full-text indexed database, while this stub
        // needs no index.
        DominoFormula f = new DominoFormula(query, doc);
        boolean result = f.term();
        while (true) {
            f.skip();
            if (f.eat("&") || f.eatWord("AND")) {
                result = f.term() && result;
            } else if (f.eat("|") || f.eatWord("OR")) {
                result = f.term() || result;
            } else if (f.pos >= f.text.length()) {
                return result;
            } else {
                throw f.error("unexpected '" + f.text.charAt(f.pos) + "'");
            }
        }
    }

    // ---- selection formulas ----

    private List<String> or() {
        List<String> left = and();
        while (eat("|")) {
            List<String> right = and();
            left = bool(truth(left) || truth(right));
        }
        return left;
    }

    private List<String> and() {
        List<String> left = comparison();
        while (eat("&")) {
            List<String> right = comparison();
            left = bool(truth(left) && truth(right));
        }
        return left;
    }

    /**
     * Only = and != compare here. The formula language's other operators, such as <, >, +, - and
     * the list operator :, are not parsed, so a formula using them ends in a formula error (an
     * unexpected character, or a missing ')') instead of being evaluated as Domino would.
     */
    private List<String> comparison() {
        if (eat("!") ) {
            if (peek() == '=') {
                throw error("'!=' without a left operand");
            }
            return bool(!truth(comparison()));
        }
        List<String> left = operand();
        if (eat("!=")) {
            return bool(!anyEqual(left, operand()));
        }
        if (eat("=")) {
            return bool(anyEqual(left, operand()));
        }
        return left;
    }

    private List<String> operand() {
        skip();
        char c = peek();
        if (eat("(")) {
            List<String> value = or();
            expect(")");
            return value;
        }
        if (c == '"' || c == '\'') {
            return Collections.singletonList(literal());
        }
        if (c == '@') {
            pos++;
            String name = identifier();
            expect("(");
            List<List<String>> args = new ArrayList<List<String>>();
            do {
                args.add(or());
            } while (eat(";"));
            expect(")");
            return function(name, args);
        }
        if (Character.isDigit(c)) {
            int start = pos;
            while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                pos++;
            }
            return Collections.singletonList(text.substring(start, pos));
        }
        String item = identifier();
        List<String> values = doc.get(item);
        return values == null || values.isEmpty() ? Collections.singletonList("") : values;
    }

    private List<String> function(String name, List<List<String>> args) {
        if (name.equalsIgnoreCase("IsMember") && args.size() == 2) {
            for (String v : args.get(0)) {
                if (!containsIgnoreCase(args.get(1), v)) {
                    return bool(false);
                }
            }
            return bool(true);
        }
        if (name.equalsIgnoreCase("Contains") && args.size() == 2) {
            for (String v : args.get(0)) {
                for (String part : args.get(1)) {
                    if (v.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT))) {
                        return bool(true);
                    }
                }
            }
            return bool(false);
        }
        throw error("@" + name + " with " + args.size() + " arguments is not supported");
    }

    private String literal() {
        char quote = text.charAt(pos++);
        StringBuilder b = new StringBuilder();
        while (pos < text.length() && text.charAt(pos) != quote) {
            char c = text.charAt(pos++);
            if (c == '\\' && pos < text.length()) {
                c = text.charAt(pos++);
            }
            b.append(c);
        }
        expect(String.valueOf(quote));
        return b.toString();
    }

    private static boolean anyEqual(List<String> left, List<String> right) {
        for (String l : left) {
            if (containsIgnoreCase(right, l)) {
                return true;
            }
        }
        return false;
    }

    private static boolean containsIgnoreCase(List<String> list, String value) {
        for (String v : list) {
            if (v.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    private static List<String> bool(boolean b) {
        return Collections.singletonList(b ? "1" : "0");
    }

    private static boolean truth(List<String> value) {
        for (String v : value) {
            if (!v.isEmpty() && !v.equals("0")) {
                return true;
            }
        }
        return false;
    }

    // ---- full-text queries ----

    private boolean term() {
        skip();
        expect("[");
        int end = text.indexOf(']', pos);
        if (end < 0) {
            throw error("missing ']'");
        }
        String item = text.substring(pos, end).trim();
        pos = end + 1;
        if (!eat("=") && !eatWord("CONTAINS")) {
            throw error("expected '=' after [" + item + "]");
        }
        skip();
        String phrase;
        if (peek() == '"') {
            phrase = literal();
        } else {
            int start = pos;
            while (pos < text.length() && text.charAt(pos) != '&' && text.charAt(pos) != '|'
                    && !atWord("AND") && !atWord("OR")) {
                pos++;
            }
            phrase = text.substring(start, pos);
        }
        List<String> wanted = words(phrase);
        List<String> values = doc.get(item);
        if (values == null || wanted.isEmpty()) {
            return false;
        }
        for (String value : values) {
            if (Collections.indexOfSubList(words(value), wanted) >= 0) {
                return true;
            }
        }
        return false;
    }

    private static List<String> words(String s) {
        String plain = s.replaceAll("(?i)\\b(CN|OU|O|C)=", " ").toLowerCase(Locale.ROOT);
        List<String> words = new ArrayList<String>(Arrays.asList(plain.split("[^\\p{L}\\p{N}]+")));
        words.removeAll(Collections.singleton(""));
        return words;
    }

    // ---- scanning ----

    private void skip() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private char peek() {
        skip();
        return peekAt(pos);
    }

    private char peekAt(int at) {
        return at < text.length() ? text.charAt(at) : '\0';
    }

    private boolean eat(String token) {
        skip();
        if (text.startsWith(token, pos)) {
            pos += token.length();
            return true;
        }
        return false;
    }

    private boolean atWord(String word) {
        return text.regionMatches(true, pos, word, 0, word.length())
                && (pos == 0 || Character.isWhitespace(text.charAt(pos - 1)))
                && !Character.isLetterOrDigit(peekAt(pos + word.length()));
    }

    private boolean eatWord(String word) {
        skip();
        if (atWord(word)) {
            pos += word.length();
            return true;
        }
        return false;
    }

    private void expect(String token) {
        if (!eat(token)) {
            throw error("expected '" + token + "'");
        }
    }

    private String identifier() {
        skip();
        int start = pos;
        while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_' || text.charAt(pos) == '$')) {
            pos++;
        }
        if (start == pos) {
            throw error("expected a name");
        }
        return text.substring(start, pos);
    }

    private IllegalArgumentException error(String message) {
        return new IllegalArgumentException("Formula error at " + pos + " in [" + text + "]: " + message);
    }
}
