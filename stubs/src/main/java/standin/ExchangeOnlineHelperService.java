// Stand-in for Exchange Online as the Windows helper service reaches it for the cloud-directory
// connector (helper-service name "AzureADConnector": the Exchange Online PowerShell commands for
// mailbox attributes, mailbox permissions and distribution groups), and for the helper service's
// script executor ("ScriptExecutor": its connection test and the native rules run before and after
// provisioning). Mailboxes, permissions and distribution groups are kept in memory, seeded from the
// "exchange" entry of a JSON file; distribution groups also show in the (REST) directory stand-in's
// groups, as the directory syncs them, where the directory refuses to change or delete them.
// It runs no PowerShell: it reads the few command forms the connector sends and applies them to the
// data in memory. It runs no rule scripts either: a native rule run is recorded and printed.
package standin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import branobex.object.ProvisioningPlan;
import branobex.object.RpcRequest;
import branobex.object.Rule;

/**
 * Usage: ExchangeOnlineHelperService DIRECTORY_PORT HELPER_PORT SEED_FILE starts the directory stand-in
 * (GraphDirectoryStandIn) and the helper-service stand-in on one seed, with these handlers registered. The seed's
 * "exchange" entry:
 * <pre>
 * "exchange": { "credentials": {"user": "admin@x", "password": "..."},   the Exchange admin the helper signs in as
 *               "domain": "example.com",                               of new distribution groups' addresses
 *               "directoryGroups": "/v1.0/groups",                     where the directory keeps groups
 *               "mailboxes": [ {"ExternalDirectoryObjectId", "Identity", "UserPrincipalName", "PrimarySmtpAddress", ...} ],
 *               "permissions": [ {"mailbox", "user" (an Identity), "rights": [...], "recipient": true for SendAs} ],
 *               "distributionGroups": [] }
 * </pre>
 * Mailboxes are found by ExternalDirectoryObjectId (the directory object id), as Get-EXOMailbox
 * -ExternalDirectoryObjectId finds them; recipients named in commands by any of their identities.
 */
public class ExchangeOnlineHelperService {

    public static final String EXCHANGE_SERVICE = "AzureADConnector";
    public static final String SCRIPT_SERVICE = "ScriptExecutor";
    private static final String ID = "ExternalDirectoryObjectId";
    private static final String UPN = "UserPrincipalName";
    private static final String MANAGED_BY = "ManagedBy";
    private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .disableHtmlEscaping().create();

    private final RestDirectoryStandIn _directory;
    private final Map<String, Object> _credentials;
    private final String _domain;
    private final String _groupsPath;
    private final List<Map<String, Object>> _mailboxes;
    private final List<Map<String, Object>> _permissions;
    private final List<Map<String, Object>> _groups;
    private final List<String> _ruleRuns = new ArrayList<String>();

    public static void main(String[] args) throws Exception {
        Path seed = Paths.get(args[2]);
        RestDirectoryStandIn directory = new GraphDirectoryStandIn(Integer.parseInt(args[0]), seed);
        HelperServiceStandIn helper = new HelperServiceStandIn(Integer.parseInt(args[1]), seed);
        new ExchangeOnlineHelperService(directory, seed).registerOn(helper);
        System.out.println("REST directory stand-in listening on http://127.0.0.1:" + directory.getPort()
                + ", helper service with Exchange Online on 127.0.0.1:" + helper.getPort());
    }

    /** Reads the "exchange" entry of the seed; the directory (may be null) gets the distribution groups. */
    @SuppressWarnings("unchecked")
    public ExchangeOnlineHelperService(RestDirectoryStandIn directory, Path seed) throws java.io.IOException {
        Map<String, Object> exchange = (Map<String, Object>) GSON.fromJson(Files.readString(seed), Map.class).get("exchange");
        _directory = directory;
        _credentials = (Map<String, Object>) exchange.get("credentials");
        _domain = String.valueOf(exchange.get("domain"));
        _groupsPath = String.valueOf(exchange.getOrDefault("directoryGroups", "/v1.0/groups"));
        _mailboxes = (List<Map<String, Object>>) exchange.get("mailboxes");
        _permissions = (List<Map<String, Object>>) exchange.get("permissions");
        _groups = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> group : (List<Map<String, Object>>) exchange.get("distributionGroups")) {
            addGroup(group);
        }
        if (_directory != null) {
            _directory.action("/$ref", this::ownerReference);
        }
    }

    public void registerOn(HelperServiceStandIn helper) {
        helper.register(EXCHANGE_SERVICE, (Handler) this::exchange);
        helper.register(SCRIPT_SERVICE, (Handler) this::scripts);
    }

    /** The connector gives the helper service's credentials as IQServiceUser and IQServicePassword (not encoded). */
    private interface Handler extends HelperServiceStandIn.ServiceHandler {
        @Override
        default boolean givesCredentials(String user, String password, Map<String, Object> args, Map<String, Object> app) {
            return user.equals(app.get("IQServiceUser")) && password.equals(app.get("IQServicePassword"));
        }
    }

    /** The native rules run so far: "runBeforeScript RULE Op identity", in order. */
    public synchronized List<String> ruleRuns() {
        return new ArrayList<String>(_ruleRuns);
    }

    // ---- ScriptExecutor ----

    private synchronized void scripts(RpcRequest request, Set<String> secrets, Map<String, Object> result) {
        Map<String, Object> args = request.getArguments();
        if ("testConfiguration".equals(request.getMethod())) {
            return;
        }
        String key = "runBeforeScript".equals(request.getMethod()) ? "preScript"
                : "runAfterScript".equals(request.getMethod()) ? "postScript" : null;
        if (key == null) {
            throw new IllegalArgumentException("Unsupported call " + SCRIPT_SERVICE + "/" + request.getMethod());
        }
        Rule rule = (Rule) args.get(key);
        ProvisioningPlan.AbstractRequest req = (ProvisioningPlan.AbstractRequest) args.get("Request");
        if (rule == null || req == null) {
            throw new IllegalArgumentException(request.getMethod() + " needs a " + key + " rule and a Request");
        }
        String run = request.getMethod() + " " + rule.getName() + " " + req.getOp() + " " + req.getNativeIdentity();
        _ruleRuns.add(run);
        // no script ran, so the request comes back unchanged: no "updated_request"
        System.out.println("Helper service: ran rule " + run);
    }

    // ---- AzureADConnector (Exchange Online) ----

    @SuppressWarnings("unchecked")
    private synchronized void exchange(RpcRequest request, Set<String> secrets, Map<String, Object> result) {
        Map<String, Object> app = (Map<String, Object>) request.getArguments().get("Application");
        if (app == null || !String.valueOf(_credentials.get("user")).equalsIgnoreCase(String.valueOf(app.get("exchangeUser")))
                || !String.valueOf(_credentials.get("password")).equals(HelperServiceStandIn.decode(app.get("exchangeUserPassword")))) {
            throw new IllegalArgumentException("Connecting to Exchange Online failed: the user name or password is incorrect");
        }
        if (request.getRequestId() == null) {
            // a new Exchange Online session, which later calls name by its id
            request.setRequestId(UUID.randomUUID().toString());
        }
        List<String> attributes = csv(app.get("exoAttributes"));
        switch (request.getMethod()) {
            case "testConfiguration":
                break;
            case "getObject": {
                Map<String, Object> mailbox = mailboxById(String.valueOf(app.get("nativeIdentity")));
                result.put("userObject", userObject(mailbox, attributes, Boolean.TRUE.equals(app.get("fetchSharedMailBoxMembership"))));
                break;
            }
            case "iterateObjects": {
                List<Object> found = new ArrayList<Object>();
                boolean groups = "group".equals(app.get("objectType"));
                for (Object id : (List<Object>) app.getOrDefault("objectIdList", new ArrayList<Object>())) {
                    for (Map<String, Object> o : groups ? _groups : _mailboxes) {
                        if (String.valueOf(id).equalsIgnoreCase(String.valueOf(o.get(ID)))) {
                            found.add(groups ? groupView(o, attributes) : select(o, attributes));
                        }
                    }
                }
                result.put("exoAttributesMap", new ArrayList<String>(Collections.singletonList(GSON.toJson(found))));
                if (Boolean.TRUE.equals(app.get("fetchSharedMailBoxMembership")) && Boolean.TRUE.equals(app.get("isFirstPage"))) {
                    result.put("SharedMailboxMembership", membership(null));
                }
                break;
            }
            case "provision": {
                Map<String, Object> statuses = new LinkedHashMap<String, Object>();
                for (Map.Entry<String, String> command : ((Map<String, String>) app.get("scriptList")).entrySet()) {
                    try {
                        Object output = new Shell(command.getValue()).run();
                        statuses.put(command.getKey(), "success");
                        if (Boolean.TRUE.equals(app.get("appendOutput")) && output != null) {
                            statuses.put(command.getKey() + "output", String.valueOf(output));
                        }
                    } catch (RuntimeException e) {
                        statuses.put(command.getKey(), e.getMessage());
                    }
                }
                result.put("provisioningResult", statuses);
                if ("account".equals(app.get("objectType")) && app.get("nativeIdentity") != null) {
                    result.put("userObject", userObject(mailboxById(String.valueOf(app.get("nativeIdentity"))), attributes,
                            Boolean.TRUE.equals(app.get("fetchSharedMailBoxMembership"))));
                }
                break;
            }
            default:
                throw new IllegalArgumentException("Unsupported call " + EXCHANGE_SERVICE + "/" + request.getMethod());
        }
    }

    private Map<String, Object> userObject(Map<String, Object> mailbox, List<String> attributes, boolean membership) {
        Map<String, Object> user = new LinkedHashMap<String, Object>();
        user.put("exoAttributesMap", new ArrayList<String>(Collections.singletonList(GSON.toJson(select(mailbox, attributes)))));
        if (membership) {
            user.put("SharedMailboxMembership", membership(String.valueOf(mailbox.get("Identity"))));
        }
        return user;
    }

    /** The mailbox permissions of one user (an Identity), or of all: [{"name": user's UPN, "mail": mailbox address, "role"}]. */
    private String membership(String user) {
        List<Map<String, Object>> entries = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> p : _permissions) {
            if (user == null || user.equalsIgnoreCase(String.valueOf(p.get("user")))) {
                Map<String, Object> entry = new LinkedHashMap<String, Object>();
                entry.put("name", recipient(String.valueOf(p.get("user"))).get(UPN));
                entry.put("mail", recipient(String.valueOf(p.get("mailbox"))).get("PrimarySmtpAddress"));
                entry.put("role", String.join(",", HelperServiceStandIn.strings(p.get("rights"))));
                entries.add(entry);
            }
        }
        return GSON.toJson(entries);
    }

    /** A distribution group as aggregation reads it: the attributes asked for, its id and its managers' UPNs (as a pipeline's array). */
    private Map<String, Object> groupView(Map<String, Object> group, List<String> attributes) {
        Map<String, Object> view = select(group, attributes);
        view.put(ID, group.get(ID));
        view.put(MANAGED_BY, pipelineArray(upns(group.get(MANAGED_BY))));
        return view;
    }

    // ---- the data ----

    private Map<String, Object> mailboxById(String id) {
        for (Map<String, Object> m : _mailboxes) {
            if (id.equalsIgnoreCase(String.valueOf(m.get(ID)))) {
                return m;
            }
        }
        throw notFound(id);
    }

    /** A mailbox by any of its identities. */
    private Map<String, Object> recipient(String identity) {
        Map<String, Object> found = find(_mailboxes, identity, ID, "Identity", "Alias", UPN, "PrimarySmtpAddress");
        if (found == null) {
            throw notFound(identity);
        }
        return found;
    }

    private Map<String, Object> group(String identity) {
        Map<String, Object> found = find(_groups, identity, ID, "Name", "Alias", "PrimarySmtpAddress");
        if (found == null) {
            throw notFound(identity);
        }
        return found;
    }

    private static Map<String, Object> find(List<Map<String, Object>> objects, String identity, String... fields) {
        for (Map<String, Object> o : objects) {
            for (String field : fields) {
                if (identity.equalsIgnoreCase(String.valueOf(o.get(field)))) {
                    return o;
                }
            }
        }
        return null;
    }

    private static IllegalArgumentException notFound(String identity) {
        return new IllegalArgumentException("The operation couldn't be performed because object '" + identity + "' couldn't be found.");
    }

    /** A copy holding the named attributes (and the UPN of a mailbox). */
    private static Map<String, Object> select(Map<String, Object> o, List<String> attributes) {
        Map<String, Object> copy = new LinkedHashMap<String, Object>();
        for (String a : attributes) {
            copy.put(a, o.get(a) instanceof Collection ? new ArrayList<Object>((Collection<?>) o.get(a)) : o.get(a));
        }
        if (o.containsKey(UPN)) {
            copy.put(UPN, o.get(UPN));
        }
        return copy;
    }

    /** Adds a distribution group, and the directory's view of it: a mail-enabled group it will not change. */
    private void addGroup(Map<String, Object> group) {
        _groups.add(group);
        if (_directory != null) {
            Map<String, Object> view = new LinkedHashMap<String, Object>();
            view.put("id", group.get(ID));
            view.put("displayName", group.get("DisplayName"));
            view.put("mailNickname", group.get("Alias"));
            view.put("mail", group.get("PrimarySmtpAddress"));
            view.put("groupTypes", new ArrayList<Object>());
            view.put("mailEnabled", true);
            view.put("securityEnabled", "MailUniversalSecurityGroup".equals(group.get("RecipientTypeDetails")));
            synchronized (_directory) {
                _directory.put(_groupsPath, view);
                _directory.action(_groupsPath + "/" + group.get(ID), r -> "GET".equals(r.method) ? _directory.storeCall(r) : refusal());
            }
            syncGroup(group);
        }
    }

    private static RestDirectoryStandIn.Response refusal() {
        return RestDirectoryStandIn.error(400, "Request_BadRequest", "Cannot Update a mail-enabled security groups and or distribution list.");
    }

    /** The directory refuses to add or remove a distribution group's owners ($ref), as it refuses the group itself. */
    private RestDirectoryStandIn.Response ownerReference(RestDirectoryStandIn.Request r) throws Exception {
        String[] parts = r.path.startsWith(_groupsPath + "/") ? r.path.substring(_groupsPath.length() + 1).split("/") : new String[0];
        boolean distributionGroup = parts.length > 1 && _directory.actions.containsKey(_groupsPath + "/" + parts[0]);
        return distributionGroup && "owners".equals(parts[1]) && !"GET".equals(r.method) ? refusal() : _directory.storeCall(r);
    }

    /** The directory's view shows the group's name, and its managers as its owners. */
    private void syncGroup(Map<String, Object> group) {
        if (_directory != null) {
            synchronized (_directory) {
                RestDirectoryStandIn.Ref view = new RestDirectoryStandIn.Ref(_groupsPath, String.valueOf(group.get(ID)));
                _directory.object(_groupsPath, view.id).put("displayName", group.get("DisplayName"));
                for (RestDirectoryStandIn.Ref owner : new ArrayList<RestDirectoryStandIn.Ref>(_directory.linkSet(view, "owners", true))) {
                    _directory.link(view, "owners", owner, false);
                }
                for (String manager : HelperServiceStandIn.strings(group.get(MANAGED_BY))) {
                    _directory.link(view, "owners", _directory.resolve("users(" + recipient(manager).get(ID) + ")"), true);
                }
            }
        }
    }

    private void removeGroup(Map<String, Object> group) {
        _groups.remove(group);
        if (_directory != null) {
            synchronized (_directory) {
                _directory.actions.remove(_groupsPath + "/" + group.get(ID));
                RestDirectoryStandIn.Request delete = new RestDirectoryStandIn.Request();
                delete.method = "DELETE";
                delete.path = _groupsPath + "/" + group.get(ID);
                try {
                    _directory.storeCall(delete);
                } catch (Exception e) {
                    throw new IllegalStateException("The directory did not remove the group: " + e.getMessage(), e);
                }
            }
        }
    }

    private List<Object> upns(Object identities) {
        List<Object> upns = new ArrayList<Object>();
        for (String identity : HelperServiceStandIn.strings(identities)) {
            upns.add(recipient(identity).get(UPN));
        }
        return upns;
    }

    private static List<String> csv(Object value) {
        List<String> list = new ArrayList<String>();
        for (String part : value == null ? new String[0] : String.valueOf(value).split(",")) {
            if (!part.trim().isEmpty()) {
                list.add(part.trim());
            }
        }
        return list;
    }

    // ---- the cmdlets ----

    @SuppressWarnings("unchecked")
    private Object cmdlet(String name, Object input, List<Object> positional, Map<String, Object> params) {
        String first = positional.isEmpty() ? null : String.valueOf(positional.get(0));
        switch (name.toLowerCase()) {
            case "get-exomailbox":
                // Get-EXOMailbox is read here only with -ExternalDirectoryObjectId; the real
                // cmdlet also finds mailboxes by -Identity and other parameters, which this stub
                // ignores.
                return mailboxById(String.valueOf(params.get(ID)));
            case "set-mailbox":
                apply(recipient(String.valueOf(params.get("Identity"))), params);
                return null;
            case "add-mailboxpermission":
            case "remove-mailboxpermission":
            case "add-recipientpermission":
            case "remove-recipientpermission": {
                boolean recipientPermission = name.toLowerCase().contains("recipient");
                Map<String, Object> mailbox = recipient(first != null ? first : String.valueOf(params.get("Identity")));
                Map<String, Object> user = recipient(String.valueOf(params.get(recipientPermission ? "Trustee" : "User")));
                permission(mailbox, user, HelperServiceStandIn.strings(params.get("AccessRights")), recipientPermission, name.toLowerCase().startsWith("add"));
                return null;
            }
            case "new-distributiongroup": {
                String groupName = String.valueOf(params.get("Name"));
                if (find(_groups, groupName, "Name") != null) {
                    throw new IllegalArgumentException("The name \"" + groupName + "\" is already being used. Please try another name.");
                }
                Map<String, Object> group = new LinkedHashMap<String, Object>();
                group.put(ID, UUID.randomUUID().toString());
                group.put("Name", groupName);
                group.put("DisplayName", groupName);
                String alias = params.containsKey("Alias") ? String.valueOf(params.get("Alias")) : groupName.replaceAll("\\W", "");
                group.put("Alias", alias);
                group.put("PrimarySmtpAddress", alias + "@" + _domain);
                group.put("RecipientTypeDetails", "Security".equalsIgnoreCase(String.valueOf(params.get("Type")))
                        ? "MailUniversalSecurityGroup" : "MailUniversalDistributionGroup");
                group.put("Members", new ArrayList<Object>());
                Map<String, Object> rest = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
                rest.putAll(params);
                rest.keySet().removeAll(Arrays.asList("Name", "Alias", "Type", "CopyOwnerToMember", "Confirm"));
                apply(group, rest);
                if (Boolean.TRUE.equals(params.get("CopyOwnerToMember"))) {
                    ((List<Object>) group.get("Members")).addAll(HelperServiceStandIn.strings(group.get(MANAGED_BY)));
                }
                addGroup(group);
                return group;
            }
            case "set-distributiongroup": {
                Map<String, Object> group = group(String.valueOf(params.get("Identity")));
                apply(group, params);
                syncGroup(group);
                return null;
            }
            case "get-distributiongroup":
                return group(String.valueOf(params.get("Identity")));
            case "remove-distributiongroup":
                removeGroup(group(String.valueOf(params.get("Identity"))));
                return null;
            case "add-distributiongroupmember":
            case "remove-distributiongroupmember": {
                List<Object> members = (List<Object>) group(String.valueOf(params.get("Identity"))).get("Members");
                String member = String.valueOf(recipient(String.valueOf(params.get("Member"))).get("Identity"));
                if (name.toLowerCase().startsWith("add")) {
                    if (members.contains(member)) {
                        throw new IllegalArgumentException("The recipient \"" + member + "\" is already a member of the group.");
                    }
                    members.add(member);
                } else if (!members.remove(member)) {
                    throw new IllegalArgumentException("The recipient \"" + member + "\" isn't a member of the group.");
                }
                return null;
            }
            case "select":
            case "select-object":
                return selectObject(input, positional.size() == 1 && positional.get(0) instanceof List ? (List<Object>) positional.get(0) : positional);
            case "convertto-json":
                // GSON writes compact JSON of any depth, while PowerShell's ConvertTo-Json indents
                // its output and, by default, cuts objects deeper than two levels to their string
                // form.
                return GSON.toJson(input);
            default:
                throw new IllegalArgumentException("The term '" + name + "' is not recognized as the name of a cmdlet.");
        }
    }

    /** Sets the parameters other than the command's own on an object; @{add=..;remove=..} changes a list. */
    @SuppressWarnings("unchecked")
    private void apply(Map<String, Object> object, Map<String, Object> params) {
        // Every parameter other than these three is set as a property, even one the real cmdlet
        // does not have. Exchange's cmdlets reject an unknown parameter name with a "parameter
        // cannot be found" error.
        for (Map.Entry<String, Object> p : params.entrySet()) {
            if (p.getKey().matches("(?i)Identity|Confirm|BypassSecurityGroupManagerCheck")) {
                continue;
            }
            Object value = p.getValue();
            if (value instanceof Map) {
                // keys in any case; a manager is matched by any of its identities, as it is stored
                List<String> values = HelperServiceStandIn.strings(object.get(p.getKey()));
                for (Map.Entry<String, Object> change : ((Map<String, Object>) value).entrySet()) {
                    for (String v : HelperServiceStandIn.strings(change.getValue())) {
                        String stored = MANAGED_BY.equalsIgnoreCase(p.getKey()) ? String.valueOf(recipient(v).get("Identity")) : v;
                        if ("remove".equalsIgnoreCase(change.getKey())) {
                            values.remove(stored);
                        } else if ("add".equalsIgnoreCase(change.getKey()) && !values.contains(stored)) {
                            values.add(stored);
                        }
                    }
                }
                value = values;
            }
            if (MANAGED_BY.equalsIgnoreCase(p.getKey())) {
                List<Object> managers = new ArrayList<Object>();
                for (String manager : HelperServiceStandIn.strings(value)) {
                    managers.add(recipient(manager).get("Identity"));
                }
                value = managers;
            }
            // parameter names ignore case: an existing property keeps its spelling
            String name = p.getKey();
            for (String existing : object.keySet()) {
                name = existing.equalsIgnoreCase(name) ? existing : name;
            }
            object.put(name, value);
        }
    }

    private void permission(Map<String, Object> mailbox, Map<String, Object> user, List<String> rights, boolean recipient, boolean add) {
        for (String right : rights) {
            Map<String, Object> existing = null;
            for (Map<String, Object> p : _permissions) {
                if (recipient(String.valueOf(p.get("mailbox"))) == mailbox && recipient(String.valueOf(p.get("user"))) == user
                        && HelperServiceStandIn.strings(p.get("rights")).contains(right)) {
                    existing = p;
                }
            }
            if (add && existing == null) {
                Map<String, Object> p = new LinkedHashMap<String, Object>();
                p.put("mailbox", mailbox.get("PrimarySmtpAddress"));
                p.put("user", user.get("Identity"));
                p.put("rights", new ArrayList<Object>(Collections.singletonList(right)));
                if (recipient) {
                    p.put("recipient", true);
                }
                _permissions.add(p);
            } else if (!add && existing == null) {
                throw new IllegalArgumentException("Can't remove the access control entry on the object \"" + mailbox.get("Identity")
                        + "\" for the user \"" + user.get("Identity") + "\" because the ACE doesn't exist on the object.");
            } else if (!add) {
                List<String> left = HelperServiceStandIn.strings(existing.get("rights"));
                left.remove(right);
                if (left.isEmpty()) {
                    _permissions.remove(existing);
                } else {
                    existing.put("rights", left);
                }
            }
        }
    }

    /**
     * Select-Object: named properties, and calculated ones @{n=NAME; e={...}}, whose script block
     * this stand-in reads only as far as "each value's UserPrincipalName" when it names that. A
     * calculated list comes out as {"value": [...], "Count": n}, as a pipeline's array converts to JSON.
     */
    @SuppressWarnings("unchecked")
    private Object selectObject(Object input, List<Object> properties) {
        Map<String, Object> object = (Map<String, Object>) input;
        Map<String, Object> selected = new LinkedHashMap<String, Object>();
        for (Object property : properties) {
            if (property instanceof Map) {
                Map<String, Object> calculated = (Map<String, Object>) property;
                String name = String.valueOf(calculated.containsKey("n") ? calculated.get("n") : calculated.get("Name"));
                Object value = object.get(name);
                if (String.valueOf(calculated.get("e")).contains(UPN)) {
                    value = upns(value);
                }
                selected.put(name, pipelineArray(value));
            } else {
                selected.put(String.valueOf(property), object.get(String.valueOf(property)));
            }
        }
        return selected;
    }

    /** A pipeline's array as ConvertTo-Json writes it: {"value": [...], "Count": n}. */
    private static Map<String, Object> pipelineArray(Object values) {
        Map<String, Object> array = new LinkedHashMap<String, Object>();
        array.put("value", values);
        array.put("Count", HelperServiceStandIn.strings(values).size());
        return array;
    }

    /** Reads one command line: pipelines, cmdlet calls, -Param value and -Param:value, quoted strings, lists, @{} and (...). */
    private final class Shell {
        private final String s;
        private int i;

        Shell(String s) {
            this.s = s;
        }

        Object run() {
            // A ';' between statements stops the pipeline, and the check below then throws, where
            // PowerShell would go on to run the next statement.
            Object value = pipeline();
            skip();
            if (i < s.length()) {
                throw new IllegalArgumentException("Unexpected token '" + s.substring(i) + "' in " + s);
            }
            return value;
        }

        private Object pipeline() {
            Object value = element(null);
            skip();
            while (peek() == '|') {
                i++;
                // The whole previous result goes on as one input object, where PowerShell would
                // send a collection through the pipeline item by item.
                value = element(value);
                skip();
            }
            return value;
        }

        private Object element(Object input) {
            skip();
            if (peek() == '(') {
                return primary();
            }
            String name = word();
            List<Object> positional = new ArrayList<Object>();
            Map<String, Object> params = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
            while (true) {
                skip();
                char c = peek();
                if (c == 0 || c == '|' || c == ')' || c == '}' || c == ';') {
                    break;
                }
                if (c == '-' && Character.isLetter(peekAt(1))) {
                    i++;
                    String param = word();
                    if (peek() == ':') {
                        i++;
                        params.put(param, value());
                    } else {
                        skip();
                        char n = peek();
                        boolean isSwitch = n == 0 || n == '|' || n == ')' || (n == '-' && Character.isLetter(peekAt(1)));
                        params.put(param, isSwitch ? Boolean.TRUE : value());
                    }
                } else {
                    positional.add(value());
                }
            }
            return cmdlet(name, input, positional, params);
        }

        private Object value() {
            Object first = primary();
            skip();
            if (peek() != ',') {
                return first;
            }
            List<Object> list = new ArrayList<Object>(Collections.singletonList(first));
            while (peek() == ',') {
                i++;
                list.add(primary());
                skip();
            }
            return list;
        }

        @SuppressWarnings("unchecked")
        private Object primary() {
            skip();
            char c = peek();
            if (c == '"' || c == '\'') {
                return quoted(c);
            }
            if (c == '$') {
                // Only $true and $false have values here; any other variable reads as null, where
                // PowerShell would give that variable's value.
                i++;
                String w = word();
                return "true".equalsIgnoreCase(w) ? Boolean.TRUE : "false".equalsIgnoreCase(w) ? Boolean.FALSE : null;
            }
            if (c == '@' && peekAt(1) == '{') {
                i += 2;
                Map<String, Object> table = new LinkedHashMap<String, Object>();
                while (true) {
                    skip();
                    if (peek() == '}') {
                        i++;
                        return table;
                    }
                    String key = word();
                    skip();
                    expect('=');
                    skip();
                    table.put(key, peek() == '{' ? primary() : value());
                    skip();
                    if (peek() == ';') {
                        i++;
                    }
                }
            }
            if (c == '{') {
                int start = i;
                int depth = 0;
                do {
                    depth += s.charAt(i) == '{' ? 1 : s.charAt(i) == '}' ? -1 : 0;
                    i++;
                } while (depth > 0 && i < s.length());
                // a script block, kept as its text, unevaluated
                return s.substring(start, i);
            }
            if (c == '(') {
                i++;
                Object value = pipeline();
                skip();
                expect(')');
                while (peek() == '.') {
                    i++;
                    String property = word();
                    value = value instanceof Map ? ((Map<String, Object>) value).get(property) : null;
                }
                return value;
            }
            int start = i;
            while (i < s.length() && " \t,|);}".indexOf(s.charAt(i)) < 0) {
                i++;
            }
            return s.substring(start, i);
        }

        /** "..." with backtick escapes, or '...' with doubled quotes (and their typographic forms). */
        private String quoted(char quote) {
            // Double-quoted text is taken literally: $name and $(...) inside it are not expanded
            // as PowerShell would expand them, and a doubled "" ends the string instead of
            // standing for one quote.
            String quotes = quote == '"' ? "\"\u201C\u201D\u201E" : "'\u2018\u2019\u201A\u201B";
            StringBuilder text = new StringBuilder();
            i++;
            while (i < s.length()) {
                char c = s.charAt(i++);
                if (quote == '"' && c == '`' && i < s.length()) {
                    text.append(s.charAt(i++));
                } else if (quotes.indexOf(c) >= 0) {
                    if (quote == '\'' && i < s.length() && quotes.indexOf(s.charAt(i)) >= 0) {
                        text.append(s.charAt(i++));
                    } else {
                        return text.toString();
                    }
                } else {
                    text.append(c);
                }
            }
            throw new IllegalArgumentException("The string is missing the terminator: " + quote);
        }

        private String word() {
            int start = i;
            while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '-' || s.charAt(i) == '_')) {
                i++;
            }
            if (start == i) {
                throw new IllegalArgumentException("Unexpected token '" + s.substring(i) + "' in " + s);
            }
            return s.substring(start, i);
        }

        private void expect(char c) {
            if (peek() != c) {
                throw new IllegalArgumentException("Missing '" + c + "' in " + s);
            }
            i++;
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        private char peek() {
            return peekAt(0);
        }

        private char peekAt(int offset) {
            return i + offset < s.length() ? s.charAt(i + offset) : 0;
        }
    }
}
