// Stand-in for the Windows helper service (a service that commands Windows machines): a loopback
// server answering the connectors' RPCService calls from accounts and groups held in memory,
// seeded from a JSON file. It runs no scripts and touches no Windows machine.
package standin;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import branobex.connector.RPCService;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.RpcRequest;
import branobex.object.RpcResponse;

/**
 * Seed file: one entry per helper-service name the connectors call (e.g. "NTConnector",
 * "SPServerConnector"):
 * <pre>
 * { "NTConnector": { "credentials": {"user": "admin", "password": "secret"},
 *                    "notFound": "The object %s could not be found",
 *                    "types": { "user":  {"identity": "UserName", "objects": [ {...} ]},
 *                               "group": {"identity": "GroupName", "objects": [ {...} ]} } } }
 * </pre>
 * An account object keeps its password under "password", never sent back. "Disabled" and
 * "Lockedout" hold the account states, mirrored into "userFlags" bits 0x2 and 0x10 when present.
 * An account's "groups" name groups of the same service, which must exist. Every call must carry
 * the service's credentials in its application ("user", "password"; authenticate sends the
 * password beside the application), or where the service's handler says; a service answered by a
 * handler has only its "credentials" entry here.
 */
public class HelperServiceStandIn implements Closeable {

    private static final String PASSWORD = "password";
    private static final String GROUPS = "groups";
    private static final String VERSION = "1.0 (stand-in)";
    private static final int UF_DISABLED = 0x2;
    private static final int UF_LOCKOUT = 0x10;

    private final ServerSocket _server;
    private final Map<String, Map<String, Object>> _services;
    private final Map<String, List<Map<String, Object>>> _pages = new ConcurrentHashMap<String, List<Map<String, Object>>>();
    private final Map<String, ServiceHandler> _handlers = new ConcurrentHashMap<String, ServiceHandler>();

    /** Answers the calls of one helper-service name from data kept elsewhere than the seed. */
    public interface ServiceHandler {
        void handle(RpcRequest request, Set<String> secrets, Map<String, Object> result);

        /**
         * Whether the call gives the service's credentials (the seed's): by default as the application's
         * "user" and "password" (authenticate sends the password beside the application).
         */
        default boolean givesCredentials(String user, String password, Map<String, Object> args, Map<String, Object> app) {
            return user.equals(app.get("user")) && password.equals(decode(app.containsKey(PASSWORD) ? app.get(PASSWORD) : args.get(PASSWORD)));
        }
    }

    public static void main(String[] args) throws Exception {
        HelperServiceStandIn service = new HelperServiceStandIn(Integer.parseInt(args[0]), Paths.get(args[1]));
        for (int i = 2; i < args.length; i++) { // SERVICE_NAME=HANDLER_CLASS
            String[] pair = args[i].split("=", 2);
            service.register(pair[0], (ServiceHandler) Class.forName(pair[1]).getConstructor().newInstance());
        }
        System.out.println("Helper service stand-in listening on 127.0.0.1:" + service.getPort());
    }

    /** Starts listening on 127.0.0.1; port 0 takes a free port. */
    @SuppressWarnings("unchecked")
    public HelperServiceStandIn(int port, Path seed) throws IOException {
        Gson gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
        _services = gson.fromJson(Files.readString(seed), Map.class);
        _server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "helper-service-stand-in");
        acceptor.start();
    }

    /** Calls of this service name go to the handler from now on. */
    public void register(String serviceName, ServiceHandler handler) {
        _handlers.put(serviceName, handler);
    }

    public int getPort() {
        return _server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        _server.close();
    }

    private void accept() {
        while (!_server.isClosed()) {
            try {
                Socket socket = _server.accept();
                new Thread(() -> serve(socket)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void serve(Socket socket) {
        try (Socket s = socket;
             ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
             ObjectInputStream in = new ObjectInputStream(s.getInputStream())) {
            while (true) {
                Map<String, Object> envelope = (Map<String, Object>) in.readObject();
                RpcResponse response = new RpcResponse();
                try {
                    handle((RpcRequest) envelope.get(RPCService.ENVELOPE_REQUEST),
                           (Set<String>) envelope.get(RPCService.ENVELOPE_ENCRYPTED), response);
                } catch (RuntimeException e) {
                    response.setErrors(new ArrayList<String>(Collections.singletonList(e.getMessage())));
                }
                out.writeObject(response);
                out.reset();
                out.flush();
            }
        } catch (EOFException e) {
            // the client closed the connection
        } catch (IOException | ClassNotFoundException e) {
            System.err.println("Helper service stand-in: " + e);
        }
    }

    @SuppressWarnings("unchecked")
    private void handle(RpcRequest request, Set<String> secrets, RpcResponse response) {
        Map<String, Object> args = request.getArguments();
        Map<String, Object> app = (Map<String, Object>) args.get("Application");
        Map<String, Object> result = new HashMap<String, Object>();
        response.setResultAttributes(result);
        response.setRequestId(request.getRequestId());
        if ("getDependancyData".equals(request.getMethod())) {
            Map<String, Object> details = new HashMap<String, Object>();
            // This stub answers getDependancyData with a fixed version string and gives
            // highestDotNetVersion as "N/A" whatever the host, where the helper service itself
            // reports the values of its own installation.
            details.put("Version", VERSION);
            details.put("highestDotNetVersion", "N/A");
            result.put("IQService", details);
            return;
        }
        ServiceHandler handler = _handlers.get(request.getServiceName());
        Map<String, Object> service = _services.get(request.getServiceName());
        if (service == null) {
            throw new IllegalArgumentException("Unknown service " + request.getServiceName());
        }
        Map<String, Object> credentials = (Map<String, Object>) service.get("credentials");
        ServiceHandler check = handler != null ? handler : (r, s, m) -> { }; // a seeded service: the default check
        if (app == null || !check.givesCredentials((String) credentials.get("user"), (String) credentials.get(PASSWORD), args, app)) {
            throw new IllegalArgumentException("Either UserName or password is invalid OR the user doesn't have required access");
        }
        if (handler != null) {
            handler.handle(request, secrets, result);
            // a handler may give the call a request id (e.g. of a session it opened)
            response.setRequestId(request.getRequestId());
            return;
        }
        switch (request.getMethod()) {
            case "testConfiguration":
                break;
            case "getObject": {
                Object identity = args.containsKey("nativeIdentity") ? args.get("nativeIdentity") : args.get("NativeIdentity");
                result.put("object", visible(find(service, (String) app.get("objectType"), (String) identity), secrets));
                break;
            }
            case "iterateObjects":
                nextPage(service, app, request.getRequestId(), secrets, response);
                break;
            case "TerminateRequest":
                if (request.getRequestId() != null) {
                    _pages.remove(request.getRequestId());
                }
                break;
            case "authenticate": {
                Map<String, Object> account = find(service, "user", (String) args.get("nativeIdentity"));
                if (!String.valueOf(account.get(PASSWORD)).equals(decode(args.get("*password*")))) {
                    throw new IllegalArgumentException("Authentication failed for " + args.get("nativeIdentity") + ": bad password");
                }
                result.put("object", visible(account, secrets));
                break;
            }
            case "provision":
                provision(service, (ProvisioningPlan.AbstractRequest) args.get("Request"), secrets, result);
                break;
            default:
                throw new IllegalArgumentException("Unsupported call " + request.getServiceName() + "/" + request.getMethod());
        }
    }

    @SuppressWarnings("unchecked")
    private void nextPage(Map<String, Object> service, Map<String, Object> app, String requestId,
                          Set<String> secrets, RpcResponse response) {
        List<Map<String, Object>> remaining = requestId == null ? null : _pages.get(requestId);
        if (remaining == null) {
            remaining = new ArrayList<Map<String, Object>>();
            boolean skipDomainGroups = "true".equals(String.valueOf(app.get("skipDomainGroups")));
            for (Map<String, Object> object : objects(service, (String) app.get("objectType"))) {
                if (!(skipDomainGroups && Boolean.TRUE.equals(object.get("IsDomainGroup")))) {
                    remaining.add(visible(object, secrets));
                }
            }
            requestId = UUID.randomUUID().toString();
        }
        int pageSize = app.get("pageSize") == null ? 100 : Integer.parseInt(String.valueOf(app.get("pageSize")));
        List<Map<String, Object>> page = new ArrayList<Map<String, Object>>(remaining.subList(0, Math.min(pageSize, remaining.size())));
        remaining = new ArrayList<Map<String, Object>>(remaining.subList(page.size(), remaining.size()));
        response.getResultAttributes().put("objectList", page);
        response.setRequestId(requestId);
        response.setComplete(remaining.isEmpty());
        if (remaining.isEmpty()) {
            _pages.remove(requestId);
        } else {
            _pages.put(requestId, remaining);
        }
    }

    @SuppressWarnings("unchecked")
    private synchronized void provision(Map<String, Object> service, ProvisioningPlan.AbstractRequest request,
                                        Set<String> secrets, Map<String, Object> result) {
        String type = request.isAccountRequest() ? "user" : "group";
        Map<String, Object> object;
        if (request.getOp() == ProvisioningPlan.ObjectOperation.Create) {
            if (exists(service, type, request.getNativeIdentity())) {
                throw new IllegalArgumentException("The " + type + " " + request.getNativeIdentity() + " already exists.");
            }
            object = new LinkedHashMap<String, Object>();
            object.put(identityAttribute(service, type), request.getNativeIdentity());
            objects(service, type).add(object);
        } else {
            object = find(service, type, request.getNativeIdentity());
        }
        switch (request.getOp()) {
            case Delete:
                objects(service, type).remove(object);
                break;
            case Enable:
            case Disable:
                setFlag(object, "Disabled", UF_DISABLED, request.getOp() == ProvisioningPlan.ObjectOperation.Disable);
                break;
            case Unlock:
                setFlag(object, "Lockedout", UF_LOCKOUT, false);
                break;
            default:
                break;
        }
        for (ProvisioningPlan.AttributeRequest attr : request.getAttributeRequests()) {
            String name = secrets.contains(attr.getName()) ? PASSWORD : attr.getName();
            List<Object> values = new ArrayList<Object>(asList(object.get(name)));
            if (PASSWORD.equalsIgnoreCase(name)) {
                Object current = attr.getArguments() == null ? null : attr.getArguments().get("currentPassword");
                if (current != null && !decode(current).equals(object.get(PASSWORD))) {
                    throw new IllegalArgumentException("The current password of " + request.getNativeIdentity() + " is not correct");
                }
                object.put(PASSWORD, decode(attr.getValue()));
            } else if (attr.getOp() == ProvisioningPlan.Operation.Add) {
                for (Object value : asList(attr.getValue())) {
                    if (GROUPS.equals(name) && "user".equals(type) && !exists(service, "group", String.valueOf(value))) {
                        throw new IllegalArgumentException("The group " + value + " could not be found.");
                    }
                    if (!values.contains(value)) {
                        values.add(value);
                    }
                }
                object.put(name, values);
            } else if (attr.getOp() == ProvisioningPlan.Operation.Remove) {
                values.removeAll(asList(attr.getValue()));
                object.put(name, values);
            } else {
                object.put(name, attr.getValue());
            }
            ProvisioningResult attrResult = new ProvisioningResult();
            attrResult.setStatus(ProvisioningResult.STATUS_COMMITTED);
            attr.setResult(attrResult);
        }
        if (request.getOp() != ProvisioningPlan.ObjectOperation.Delete) {
            result.put("object", visible(object, secrets));
        }
        result.put("returnRequest", request);
    }

    private static void setFlag(Map<String, Object> object, String name, int bit, boolean on) {
        object.put(name, on);
        if (object.containsKey("userFlags")) {
            long flags = Long.parseLong(String.valueOf(object.get("userFlags")));
            object.put("userFlags", String.valueOf(on ? flags | bit : flags & ~bit));
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> objects(Map<String, Object> service, String type) {
        Map<String, Object> types = (Map<String, Object>) service.get("types");
        if (!types.containsKey(type)) {
            throw new IllegalArgumentException("Unknown object type " + type);
        }
        return (List<Map<String, Object>>) ((Map<String, Object>) types.get(type)).get("objects");
    }

    @SuppressWarnings("unchecked")
    private static String identityAttribute(Map<String, Object> service, String type) {
        return (String) ((Map<String, Object>) ((Map<String, Object>) service.get("types")).get(type)).get("identity");
    }

    private static boolean exists(Map<String, Object> service, String type, String identity) {
        for (Map<String, Object> object : objects(service, type)) {
            if (String.valueOf(object.get(identityAttribute(service, type))).equalsIgnoreCase(identity)) {
                return true;
            }
        }
        return false;
    }

    private static Map<String, Object> find(Map<String, Object> service, String type, String identity) {
        String identityAttribute = identityAttribute(service, type);
        for (Map<String, Object> object : objects(service, type)) {
            if (String.valueOf(object.get(identityAttribute)).equalsIgnoreCase(identity)) {
                return object;
            }
        }
        throw new IllegalArgumentException(String.format((String) service.get("notFound"), identity));
    }

    /** A copy of the object as the service sends it: no password, lists and maps copied. */
    private static Map<String, Object> visible(Map<String, Object> object, Set<String> secrets) {
        HashMap<String, Object> copy = new HashMap<String, Object>();
        for (Map.Entry<String, Object> e : object.entrySet()) {
            if (!PASSWORD.equals(e.getKey()) && !secrets.contains(e.getKey())) {
                copy.put(e.getKey(), e.getValue() instanceof Collection ? new ArrayList<Object>((Collection<?>) e.getValue()) : e.getValue());
            }
        }
        return copy;
    }

    private static List<Object> asList(Object value) {
        if (value == null) {
            return new ArrayList<Object>();
        }
        return value instanceof Collection ? new ArrayList<Object>((Collection<?>) value) : new ArrayList<Object>(Collections.singletonList(value));
    }

    /** A value as strings: each element of a collection, or the value alone (none for null). */
    static List<String> strings(Object value) {
        List<String> list = new ArrayList<String>();
        for (Object v : asList(value)) {
            list.add(String.valueOf(v));
        }
        return list;
    }

    /** A secret as the connector sent it (RPCService.encode). */
    static String decode(Object encoded) {
        return encoded == null ? null : new String(Base64.getDecoder().decode(String.valueOf(encoded)), StandardCharsets.UTF_8);
    }
}
