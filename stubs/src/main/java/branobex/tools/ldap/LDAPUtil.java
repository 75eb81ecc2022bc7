// Stand-in for the identity-management host's API: LDAP helper functions.
package branobex.tools.ldap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

import branobex.tools.GeneralException;

/**
 * Reads attribute values and the schema of an LDAP directory through JNDI. getSchema makes two
 * passes over the schema tree. The first maps every attribute type, under each of its lower-cased
 * names, to one definition that is multi-valued unless SINGLE-VALUE is true. The second builds
 * each object class from its MUST and MAY names, making a multi-valued definition with no
 * description for any name the first pass did not see. It registers each class under every one of
 * its names. The schema context is closed even when reading fails.
 */
public class LDAPUtil {

    /**
     * Reads one attribute of one entry and returns its first value as a string, or null when
     * the entry has no such attribute. A failure (e.g. the DN does not exist) is thrown as a
     * GeneralException whose cause is the NamingException.
     */
    public static String getAttributeValue(DirContext ctx, String dn, String attrName)
            throws GeneralException {
        try {
            Attributes attrs = ctx.getAttributes(dn, new String[] { attrName });
            Attribute attr = (attrs == null) ? null : attrs.get(attrName);
            if (attr == null || attr.size() == 0) {
                return null;
            }
            Object value = attr.get();
            if (value instanceof byte[]) {
                return new String((byte[]) value, java.nio.charset.StandardCharsets.UTF_8);
            }
            return value == null ? null : value.toString();
        } catch (NamingException e) {
            throw new GeneralException("Failed to read '" + attrName + "' of " + dn + ": " + e.getMessage(), e);
        }
    }

    /** All values of the attribute, in a new modifiable list (empty for a null attribute). */
    public static List<Object> getAllAttributeValues(Attribute attr) throws NamingException {
        List<Object> values = new ArrayList<Object>();
        if (attr != null) {
            NamingEnumeration<?> en = attr.getAll();
            try {
                while (en.hasMore()) {
                    values.add(en.next());
                }
            } finally {
                en.close();
            }
        }
        return values;
    }

    /**
     * Reads the directory's schema (object classes and attribute types) through the JNDI
     * schema tree of the context.
     */
    public static Schema getSchema(DirContext ctx) throws GeneralException, NamingException {
        DirContext schemaCtx = ctx.getSchema("");
        try {
            // attribute types, by every name they have
            Map<String, AttributeDefinition> attrDefs = new HashMap<String, AttributeDefinition>();
            DirContext attrTree = (DirContext) schemaCtx.lookup("AttributeDefinition");
            for (String entry : list(attrTree)) {
                Attributes a = attrTree.getAttributes(entry);
                List<String> names = strings(a.get("NAME"));
                if (names.isEmpty()) {
                    names.add(entry);
                }
                String desc = first(a.get("DESC"));
                boolean single = "true".equalsIgnoreCase(first(a.get("SINGLE-VALUE")));
                AttributeDefinition def = new AttributeDefinition(names.get(0), desc, !single);
                for (String n : names) {
                    attrDefs.put(n.toLowerCase(), def);
                }
            }

            Schema schema = new Schema();
            DirContext classTree = (DirContext) schemaCtx.lookup("ClassDefinition");
            for (String entry : list(classTree)) {
                Attributes a = classTree.getAttributes(entry);
                List<String> names = strings(a.get("NAME"));
                if (names.isEmpty()) {
                    names.add(entry);
                }
                ObjectClass.Type type = ObjectClass.Type.STRUCTURAL;
                if ("true".equalsIgnoreCase(first(a.get("ABSTRACT")))) {
                    type = ObjectClass.Type.ABSTRACT;
                } else if ("true".equalsIgnoreCase(first(a.get("AUXILIARY")))) {
                    type = ObjectClass.Type.AUXILIARY;
                }
                List<AttributeDefinition> attrs = new ArrayList<AttributeDefinition>();
                List<String> attrNames = strings(a.get("MUST"));
                attrNames.addAll(strings(a.get("MAY")));
                for (String an : attrNames) {
                    AttributeDefinition def = attrDefs.get(an.toLowerCase());
                    attrs.add(def != null ? def : new AttributeDefinition(an, null, true));
                }
                ObjectClass oc = new ObjectClass(names.get(0), type, strings(a.get("SUP")), attrs);
                for (String n : names) {
                    schema.addObjectClass(n, oc);
                }
            }
            return schema;
        } finally {
            schemaCtx.close();
        }
    }

    private static List<String> list(DirContext tree) throws NamingException {
        List<String> names = new ArrayList<String>();
        NamingEnumeration<NameClassPair> en = tree.list("");
        try {
            while (en.hasMore()) {
                names.add(en.next().getName());
            }
        } finally {
            en.close();
        }
        return names;
    }

    private static List<String> strings(Attribute attr) throws NamingException {
        List<String> values = new ArrayList<String>();
        for (Object o : getAllAttributeValues(attr)) {
            if (o != null) {
                values.add(o.toString());
            }
        }
        return values;
    }

    private static String first(Attribute attr) throws NamingException {
        return (attr == null || attr.size() == 0 || attr.get() == null) ? null : attr.get().toString();
    }
}
