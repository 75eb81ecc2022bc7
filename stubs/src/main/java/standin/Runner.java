// Stand-in for the identity-management host's part in running a connector: reads an application
// file, creates the connector class it names, runs one operation, prints what comes back and
// writes the connector's saved state back into the application file.
package standin;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import branobex.connector.AbstractConnector;
import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Attributes;
import branobex.object.Partition;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.Resolver;
import branobex.object.ResourceObject;
import branobex.object.Rule;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;

/**
 * Usage: Runner APP_FILE OPERATION [ARGS] [key=value options], where OPERATION is one of
 * test, health, iterate TYPE, partitions TYPE, get TYPE ID, provision PLAN_FILE,
 * authenticate USER PASSWORD, accountapps PREFIX SUFFIX (createAccountApplications), discover
 * (discoverApplicationAttributes of the options), destroy. "iterate TYPE partition=NAME" iterates one partition of
 * getIteratorPartitions. Options "true" and "false" are passed as Booleans.
 * <p>
 * Application file: {"name", "type", "connector": class name, "attributes": {...},
 * "schemas": [{"objectType", "nativeObjectType", "identityAttribute", "displayAttribute",
 * "attributes": [{"name", "type", "multi", "entitlement", "schemaObjectType"}]}], "rules": [{"name", "type", "source"}]}
 * (the rules the host keeps, which a connector finds by name).
 * Plan file: {"requests": [{"kind": "account"|"group"|another object type, "op": "Create"|"Modify"|..., "nativeIdentity",
 * "arguments": {...}, "attributes": [{"name", "op": "Set"|"Add"|"Remove", "value", "arguments": {...}}]}]}.
 */
public class Runner {

    private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .setPrettyPrinting().serializeNulls().disableHtmlEscaping().create();

    public static void main(String[] args) throws Exception {
        Path appFile = Paths.get(args[0]);
        Map<String, Object> appJson = read(appFile);
        Application app = application(appJson);
        AbstractConnector connector = (AbstractConnector) Class.forName((String) appJson.get("connector"))
                .getConstructor(Application.class).newInstance(app);
        for (Rule rule : rules(appJson)) {
            connector.addHostObject(rule.getName(), rule);
        }
        // The operation and its own arguments come first; the rest are key=value options.
        int positional = args[1].matches("get|authenticate|accountapps") ? 3 : args[1].matches("iterate|partitions|provision") ? 2 : 1;
        List<String> words = new ArrayList<String>(Arrays.asList(args).subList(1, Math.min(args.length, 1 + positional)));
        Map<String, Object> options = new HashMap<String, Object>();
        for (int i = 1 + positional; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (eq < 0) {
                throw new IllegalArgumentException("Option '" + args[i] + "' is not key=value (quote an id that holds spaces)");
            }
            String value = args[i].substring(eq + 1);
            // flags go as the host passes them, as Booleans
            options.put(args[i].substring(0, eq), value.matches("true|false") ? (Object) Boolean.valueOf(value) : value);
        }
        try {
            run(connector, words, options);
        } finally {
            appJson.put("attributes", app.getAttributes());
            Files.writeString(appFile, GSON.toJson(appJson));
        }
    }

    static void run(AbstractConnector connector, List<String> words, Map<String, Object> options) throws Exception {
        switch (words.get(0)) {
            case "test":
                connector.testConfiguration();
                System.out.println("Test connection succeeded");
                break;
            case "health":
                System.out.println(GSON.toJson(connector.doHealthCheck(options)));
                break;
            case "discover":
                System.out.println(GSON.toJson(connector.discoverApplicationAttributes(options)));
                break;
            case "destroy":
                connector.destroy(options);
                System.out.println("Destroyed");
                break;
            case "get":
                print(connector.getObject(words.get(1), words.get(2), options));
                break;
            case "authenticate":
                ResourceObject user = connector.authenticate(words.get(1), words.get(2));
                System.out.println("Authenticated");
                print(user);
                break;
            case "partitions": {
                List<Partition> partitions = connector.getIteratorPartitions(words.get(1), 0, null, options);
                if (partitions == null) {
                    System.out.println("No partitions: the connector does not partition " + words.get(1));
                    break;
                }
                for (Partition p : partitions) {
                    System.out.println(p.getName());
                }
                break;
            }
            case "iterate": {
                CloseableIterator<ResourceObject> it = null;
                if (options.containsKey("partition")) {
                    for (Partition p : connector.getIteratorPartitions(words.get(1), 0, null, options)) {
                        if (p.getName().equals(options.get("partition"))) {
                            it = connector.iterateObjects(p);
                        }
                    }
                    if (it == null) {
                        throw new IllegalArgumentException("No partition named " + options.get("partition") + " (see: partitions " + words.get(1) + ")");
                    }
                } else {
                    it = connector.iterateObjects(words.get(1), null, options);
                }
                int count = 0;
                try {
                    while (it.hasNext()) {
                        print(it.next());
                        count++;
                    }
                } finally {
                    it.close();
                }
                System.out.println(count + " objects");
                break;
            }
            case "provision": {
                ProvisioningPlan plan = plan(read(Paths.get(words.get(1))));
                ProvisioningResult result = connector.provision(plan);
                System.out.println("Plan result: " + describe(result));
                for (ProvisioningPlan.AbstractRequest req : plan.getAllRequests()) {
                    System.out.println(req.getOp() + " " + req.getType() + " " + req.getNativeIdentity() + ": " + describe(req.getResult()));
                    for (ProvisioningPlan.AttributeRequest attr : req.getAttributeRequests()) {
                        if (attr.getResult() != null) {
                            System.out.println("  " + attr.getOp() + " " + attr.getName() + ": " + describe(attr.getResult()));
                        }
                    }
                }
                break;
            }
            case "accountapps": {
                // The applications an identity-manager connector derives for the accounts it manages.
                List<?> apps;
                try {
                    apps = (List<?>) connector.getClass().getMethod("createAccountApplications",
                            Resolver.class, String.class, String.class).invoke(connector, null, words.get(1), words.get(2));
                } catch (InvocationTargetException e) {
                    throw (Exception) e.getCause();
                }
                for (Object o : apps) {
                    Application a = (Application) o;
                    System.out.println(a.getName() + " (" + a.getType() + ") " + GSON.toJson(a.getAttributes()));
                }
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown operation " + words.get(0));
        }
    }

    static String describe(ProvisioningResult result) {
        if (result == null) {
            return "none";
        }
        String text = result.getStatus() + " errors=" + result.getErrors() + " warnings=" + result.getWarnings();
        return result.getObject() == null ? text : text + " object=" + GSON.toJson(result.getObject().toMap());
    }

    static void print(ResourceObject object) {
        System.out.println(object == null ? "null" : object.getObjectType() + " " + object.getIdentity() + " " + GSON.toJson(object.toMap()));
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> read(Path file) throws IOException {
        return GSON.fromJson(Files.readString(file), Map.class);
    }

    @SuppressWarnings("unchecked")
    public static Application application(Map<String, Object> json) {
        Application app = new Application();
        app.setName((String) json.get("name"));
        app.setType((String) json.get("type"));
        app.setConnector((String) json.get("connector"));
        app.setAttributes(new Attributes<String, Object>((Map<String, Object>) hashMaps(json.get("attributes"))));
        List<Schema> schemas = new ArrayList<Schema>();
        for (Map<String, Object> s : (List<Map<String, Object>>) json.get("schemas")) {
            Schema schema = new Schema();
            schema.setObjectType((String) s.get("objectType"));
            schema.setNativeObjectType((String) s.get("nativeObjectType"));
            schema.setIdentityAttribute((String) s.get("identityAttribute"));
            schema.setDisplayAttribute((String) s.get("displayAttribute"));
            for (Map<String, Object> a : (List<Map<String, Object>>) s.get("attributes")) {
                AttributeDefinition def = new AttributeDefinition((String) a.get("name"), (String) a.getOrDefault("type", "string"), null);
                def.setMulti(Boolean.TRUE.equals(a.get("multi")));
                def.setEntitlement(Boolean.TRUE.equals(a.get("entitlement")));
                def.setSchemaObjectType((String) a.get("schemaObjectType"));
                schema.addAttributeDefinition(def);
            }
            schemas.add(schema);
        }
        app.setSchemas(schemas);
        return app;
    }

    /** The rules the host keeps for the application: "rules": [{"name", "type" (a Rule.Type), "source"}]. */
    @SuppressWarnings("unchecked")
    public static List<Rule> rules(Map<String, Object> json) {
        List<Rule> rules = new ArrayList<Rule>();
        for (Map<String, Object> r : (List<Map<String, Object>>) json.getOrDefault("rules", new ArrayList<Object>())) {
            Rule rule = new Rule();
            rule.setName((String) r.get("name"));
            rule.setType(Rule.Type.valueOf((String) r.get("type")));
            rule.setSource((String) r.get("source"));
            rules.add(rule);
        }
        return rules;
    }

    /** The value with its maps (JSON objects) made HashMaps, as the host keeps map-valued attributes. */
    static Object hashMaps(Object value) {
        if (value instanceof Map) {
            Map<Object, Object> copy = new HashMap<Object, Object>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                copy.put(e.getKey(), hashMaps(e.getValue()));
            }
            return copy;
        }
        if (value instanceof List) {
            List<Object> copy = new ArrayList<Object>();
            for (Object o : (List<?>) value) {
                copy.add(hashMaps(o));
            }
            return copy;
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    public static ProvisioningPlan plan(Map<String, Object> json) {
        ProvisioningPlan plan = new ProvisioningPlan();
        for (Map<String, Object> r : (List<Map<String, Object>>) json.get("requests")) {
            ProvisioningPlan.AbstractRequest req = "account".equals(r.get("kind"))
                    ? new ProvisioningPlan.AccountRequest() : new ProvisioningPlan.ObjectRequest();
            req.setType((String) r.get("kind"));
            req.setOp(ProvisioningPlan.ObjectOperation.valueOf((String) r.get("op")));
            req.setNativeIdentity((String) r.get("nativeIdentity"));
            if (r.get("arguments") != null) {
                req.setArguments(new Attributes<String, Object>((Map<String, Object>) r.get("arguments")));
            }
            for (Map<String, Object> a : (List<Map<String, Object>>) r.getOrDefault("attributes", new ArrayList<Object>())) {
                ProvisioningPlan.AttributeRequest attr = new ProvisioningPlan.AttributeRequest((String) a.get("name"),
                        ProvisioningPlan.Operation.valueOf((String) a.getOrDefault("op", "Set")), a.get("value"));
                if (a.get("arguments") != null) {
                    attr.setArguments(new Attributes<String, Object>((Map<String, Object>) a.get("arguments")));
                }
                req.add(attr);
            }
            plan.add(req);
        }
        return plan;
    }
}
