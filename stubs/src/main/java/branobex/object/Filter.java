// Stand-in for the identity-management host's API: a search filter (attribute comparisons combined with and/or/not).
package branobex.object;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import branobex.tools.GeneralException;

/**
 * A filter is a tree: leaves compare one property with a value, composites join their children
 * with and, or or not. {@link #toString()} gives the readable form, e.g.
 * {@code (sAMAccountName == "jdoe" && department.startsWith("Sales"))}; a visitor walks the
 * tree to turn it into a target system's query syntax.
 */
public abstract class Filter implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Comparison of a leaf. */
    public enum LogicalOperation { EQ, NE, LT, GT, LE, GE, STARTSWITH, CONTAINS, IN, ISNULL, NOTNULL }

    /** How a composite joins its children (NOT takes one child). */
    public enum BooleanOperation { AND, OR, NOT }

    /** Walks a filter; each node calls back the method for its kind. */
    public interface FilterVisitor {
        void visitLeaf(LeafFilter filter) throws GeneralException;

        void visitComposite(CompositeFilter filter) throws GeneralException;
    }

    public abstract void accept(FilterVisitor visitor) throws GeneralException;

    /** A comparison of one property with a value (no value for ISNULL / NOTNULL, a collection for IN). */
    public static class LeafFilter extends Filter {

        private static final long serialVersionUID = 1L;

        private LogicalOperation operation;
        private String property;
        private Object value;

        public LeafFilter(LogicalOperation operation, String property, Object value) {
            this.operation = operation;
            this.property = property;
            this.value = value;
        }

        public LogicalOperation getOperation() {
            return operation;
        }

        public String getProperty() {
            return property;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }

        @Override
        public void accept(FilterVisitor visitor) throws GeneralException {
            visitor.visitLeaf(this);
        }

        @Override
        public String toString() {
            switch (operation) {
                case EQ: return property + " == " + quote(value);
                case NE: return property + " != " + quote(value);
                case LT: return property + " < " + quote(value);
                case GT: return property + " > " + quote(value);
                case LE: return property + " <= " + quote(value);
                case GE: return property + " >= " + quote(value);
                case STARTSWITH: return property + ".startsWith(" + quote(value) + ")";
                case CONTAINS: return property + ".contains(" + quote(value) + ")";
                case IN: return property + ".in(" + quote(value) + ")";
                case ISNULL: return property + ".isNull()";
                case NOTNULL: return property + ".notNull()";
                default: return property + " " + operation + " " + quote(value);
            }
        }

        private static String quote(Object v) {
            if (v == null) {
                return "null";
            }
            if (v instanceof Number || v instanceof Boolean) {
                return v.toString();
            }
            if (v instanceof Collection) {
                StringBuilder sb = new StringBuilder("{");
                for (Object o : (Collection<?>) v) {
                    if (sb.length() > 1) {
                        sb.append(", ");
                    }
                    sb.append(quote(o));
                }
                return sb.append('}').toString();
            }
            return "\"" + v.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        }
    }

    /** Children joined by AND or OR, or one child negated by NOT. */
    public static class CompositeFilter extends Filter {

        private static final long serialVersionUID = 1L;

        private BooleanOperation operation;
        private List<Filter> children = new ArrayList<Filter>();

        public CompositeFilter(BooleanOperation operation, List<Filter> children) {
            this.operation = operation;
            setChildren(children);
        }

        public BooleanOperation getOperation() {
            return operation;
        }

        public List<Filter> getChildren() {
            return children;
        }

        public void setChildren(List<Filter> children) {
            this.children = children != null ? children : new ArrayList<Filter>();
        }

        @Override
        public void accept(FilterVisitor visitor) throws GeneralException {
            visitor.visitComposite(this);
        }

        @Override
        public String toString() {
            if (operation == BooleanOperation.NOT) {
                return "!(" + (children.isEmpty() ? "" : children.get(0)) + ")";
            }
            String join = operation == BooleanOperation.OR ? " || " : " && ";
            StringBuilder sb = new StringBuilder("(");
            for (int i = 0; i < children.size(); i++) {
                if (i > 0) {
                    sb.append(join);
                }
                sb.append(children.get(i));
            }
            return sb.append(')').toString();
        }
    }
}
