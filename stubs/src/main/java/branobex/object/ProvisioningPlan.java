// Stand-in for the identity-management host's API: a provisioning plan (account and object requests, each with its attribute requests).
package branobex.object;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ProvisioningPlan implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Text that stands in for a secret value in a logging copy. */
    private static final String MASK = "********";

    /** What an attribute request does to the attribute's values. */
    public enum Operation { Set, Add, Remove }

    /** What a request does to the object. */
    public enum ObjectOperation { Create, Modify, Delete, Disable, Enable, Unlock }

    private String nativeIdentity;
    private List<AccountRequest> accountRequests = new ArrayList<AccountRequest>();
    private List<ObjectRequest> objectRequests = new ArrayList<ObjectRequest>();

    public ProvisioningPlan() {
    }

    /** The identity the plan is for: the one set, else the first request's native identity. */
    public String getNativeIdentity() {
        if (nativeIdentity != null) {
            return nativeIdentity;
        }
        for (AbstractRequest req : getAllRequests()) {
            if (req.getNativeIdentity() != null) {
                return req.getNativeIdentity();
            }
        }
        return null;
    }

    public void setNativeIdentity(String nativeIdentity) {
        this.nativeIdentity = nativeIdentity;
    }

    public List<AccountRequest> getAccountRequests() {
        return accountRequests;
    }

    public void setAccountRequests(List<AccountRequest> accountRequests) {
        this.accountRequests = accountRequests != null ? accountRequests : new ArrayList<AccountRequest>();
    }

    public List<ObjectRequest> getObjectRequests() {
        return objectRequests;
    }

    public void setObjectRequests(List<ObjectRequest> objectRequests) {
        this.objectRequests = objectRequests != null ? objectRequests : new ArrayList<ObjectRequest>();
    }

    /** Adds an account request or an object request to the list it belongs to. */
    public void add(AbstractRequest request) {
        if (request instanceof AccountRequest) {
            accountRequests.add((AccountRequest) request);
        } else if (request instanceof ObjectRequest) {
            objectRequests.add((ObjectRequest) request);
        }
    }

    /** The account requests, then the object requests. */
    public List<AbstractRequest> getAllRequests() {
        List<AbstractRequest> all = new ArrayList<AbstractRequest>(accountRequests);
        all.addAll(objectRequests);
        return all;
    }

    /** Whether an attribute of this name holds a secret (a password or other secret value). */
    public static boolean isSecret(String name) {
        if (name == null) {
            return false;
        }
        String n = name.toLowerCase(Locale.ROOT);
        return n.contains("password") || n.contains("secret");
    }

    /** A copy of the plan fit for logging: secret attribute values and arguments are masked. */
    public static ProvisioningPlan getLoggingPlan(ProvisioningPlan plan) {
        if (plan == null) {
            return null;
        }
        ProvisioningPlan copy = new ProvisioningPlan();
        copy.nativeIdentity = plan.nativeIdentity;
        for (AbstractRequest req : plan.getAllRequests()) {
            AbstractRequest c = req.cloneRequest();
            for (AttributeRequest attr : c.getAttributeRequests()) {
                if (attr.isSecret() && attr.getValue() != null) {
                    attr.setValue(MASK);
                }
                maskSecrets(attr.getArguments());
            }
            maskSecrets(c.getArguments());
            copy.add(c);
        }
        return copy;
    }

    private static void maskSecrets(Map<String, Object> args) {
        if (args != null) {
            for (Map.Entry<String, Object> e : args.entrySet()) {
                if (isSecret(e.getKey()) && e.getValue() != null) {
                    e.setValue(MASK);
                }
            }
        }
    }

    public String toXml() {
        StringBuilder sb = new StringBuilder("<ProvisioningPlan");
        if (nativeIdentity != null) {
            sb.append(" nativeIdentity=\"").append(Attributes.escape(nativeIdentity)).append('"');
        }
        sb.append('>');
        for (AbstractRequest req : getAllRequests()) {
            req.appendXml(sb);
        }
        sb.append("</ProvisioningPlan>");
        return sb.toString();
    }

    @Override
    public String toString() {
        return toXml();
    }

    /** A request on one object of an application: an account request or an object (group) request. */
    public abstract static class AbstractRequest implements Serializable {

        private static final long serialVersionUID = 1L;

        private String application;
        private String type;
        private String nativeIdentity;
        private ObjectOperation op;
        private String trackingId;
        private Attributes<String, Object> arguments;
        private List<AttributeRequest> attributeRequests = new ArrayList<AttributeRequest>();
        private ProvisioningResult result;

        protected AbstractRequest(String type) {
            this.type = type;
        }

        /** Name of the application the request is for. */
        public String getApplication() {
            return application;
        }

        public void setApplication(String application) {
            this.application = application;
        }

        /** The schema object type of the object (for example "account" or "group"). */
        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public boolean isAccountRequest() {
            return this instanceof AccountRequest;
        }

        public boolean isGroupRequest() {
            return !isAccountRequest() && "group".equalsIgnoreCase(type);
        }

        public String getNativeIdentity() {
            return nativeIdentity;
        }

        public void setNativeIdentity(String nativeIdentity) {
            this.nativeIdentity = nativeIdentity;
        }

        public ObjectOperation getOp() {
            return op;
        }

        public void setOp(ObjectOperation op) {
            this.op = op;
        }

        public String getTrackingId() {
            return trackingId;
        }

        public void setTrackingId(String trackingId) {
            this.trackingId = trackingId;
        }

        public Attributes<String, Object> getArguments() {
            return arguments;
        }

        public void setArguments(Attributes<String, Object> arguments) {
            this.arguments = arguments;
        }

        public Object getArgument(String name) {
            return arguments != null ? arguments.get(name) : null;
        }

        public List<AttributeRequest> getAttributeRequests() {
            return attributeRequests;
        }

        public void setAttributeRequests(List<AttributeRequest> attributeRequests) {
            this.attributeRequests = attributeRequests != null ? attributeRequests : new ArrayList<AttributeRequest>();
        }

        /** The attribute requests for this attribute name. */
        public List<AttributeRequest> getAttributeRequests(String name) {
            List<AttributeRequest> found = new ArrayList<AttributeRequest>();
            for (AttributeRequest req : attributeRequests) {
                if (name != null && name.equals(req.getName())) {
                    found.add(req);
                }
            }
            return found;
        }

        /** The first attribute request for this attribute name; null when there is none. */
        public AttributeRequest getAttributeRequest(String name) {
            for (AttributeRequest req : attributeRequests) {
                if (name != null && name.equals(req.getName())) {
                    return req;
                }
            }
            return null;
        }

        public void add(AttributeRequest req) {
            if (req != null) {
                attributeRequests.add(req);
            }
        }

        public void addAll(List<AttributeRequest> reqs) {
            if (reqs != null) {
                for (AttributeRequest req : reqs) {
                    add(req);
                }
            }
        }

        public void remove(AttributeRequest req) {
            attributeRequests.remove(req);
        }

        /** True when the request carries no attribute requests. */
        public boolean isEmpty() {
            return attributeRequests.isEmpty();
        }

        public ProvisioningResult getResult() {
            return result;
        }

        public void setResult(ProvisioningResult result) {
            this.result = result;
        }

        /**
         * A copy of the request with copies of its arguments and attribute requests, so the
         * copy can be changed without touching this request. Values themselves are shared.
         */
        public AbstractRequest cloneRequest() {
            AbstractRequest copy = isAccountRequest() ? new AccountRequest() : new ObjectRequest();
            copy.application = application;
            copy.type = type;
            copy.nativeIdentity = nativeIdentity;
            copy.op = op;
            copy.trackingId = trackingId;
            copy.result = result;
            if (arguments != null) {
                copy.arguments = new Attributes<String, Object>();
                copy.arguments.putAll(arguments);
            }
            for (AttributeRequest req : attributeRequests) {
                copy.attributeRequests.add(req.copy());
            }
            return copy;
        }

        public String toXml() {
            StringBuilder sb = new StringBuilder();
            appendXml(sb);
            return sb.toString();
        }

        void appendXml(StringBuilder sb) {
            String tag = isAccountRequest() ? "AccountRequest" : "ObjectRequest";
            sb.append('<').append(tag);
            appendAttr(sb, "application", application);
            appendAttr(sb, "type", type);
            appendAttr(sb, "nativeIdentity", nativeIdentity);
            appendAttr(sb, "op", op);
            appendAttr(sb, "trackingId", trackingId);
            sb.append('>');
            if (arguments != null && !arguments.isEmpty()) {
                Attributes.appendXml(sb, "Arguments", arguments);
            }
            for (AttributeRequest req : attributeRequests) {
                req.appendXml(sb);
            }
            sb.append("</").append(tag).append('>');
        }
    }

    /** A request on an account. */
    public static class AccountRequest extends AbstractRequest {

        private static final long serialVersionUID = 1L;

        /** The account operation by its older name; each maps to the object operation of the same name. */
        public enum Operation { Create, Modify, Delete, Disable, Enable, Unlock }

        public AccountRequest() {
            super("account");
        }

        public void setOperation(Operation operation) {
            setOp(operation == null ? null : ObjectOperation.valueOf(operation.name()));
        }
    }

    /** A request on an object other than an account (a group or another schema object type). */
    public static class ObjectRequest extends AbstractRequest {

        private static final long serialVersionUID = 1L;

        public ObjectRequest() {
            super("group");
        }
    }

    /** A change to one attribute of the object. */
    public static class AttributeRequest implements Serializable {

        private static final long serialVersionUID = 1L;

        private String name;
        private Operation op = Operation.Set;
        private Object value;
        private String assignmentId;
        private Attributes<String, Object> arguments;
        private ProvisioningResult result;

        public AttributeRequest() {
        }

        public AttributeRequest(String name, Object value) {
            this(name, Operation.Set, value);
        }

        public AttributeRequest(String name, Operation op, Object value) {
            this.name = name;
            this.op = op;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Operation getOp() {
            return op;
        }

        public void setOp(Operation op) {
            this.op = op;
        }

        public Operation getOperation() {
            return op;
        }

        public void setOperation(Operation op) {
            this.op = op;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }

        /** Id of the role assignment that asked for this value, when there is one. */
        public String getAssignmentId() {
            return assignmentId;
        }

        public void setAssignmentId(String assignmentId) {
            this.assignmentId = assignmentId;
        }

        public Attributes<String, Object> getArguments() {
            return arguments;
        }

        public void setArguments(Attributes<String, Object> arguments) {
            this.arguments = arguments;
        }

        public Attributes<String, Object> getArgs() {
            return arguments;
        }

        /** Sets an argument of the request. */
        public void put(String name, Object value) {
            if (arguments == null) {
                arguments = new Attributes<String, Object>();
            }
            arguments.put(name, value);
        }

        /** Removes an argument of the request. */
        public void remove(String name) {
            if (arguments != null) {
                arguments.remove(name);
            }
        }

        /** An argument read as a boolean (true, or "true" in any case). */
        public boolean getBoolean(String name) {
            return arguments != null && arguments.getBoolean(name);
        }

        /** Whether the value is secret: by the attribute's name or a "secret" argument. */
        public boolean isSecret() {
            return ProvisioningPlan.isSecret(name) || getBoolean("secret");
        }

        public ProvisioningResult getResult() {
            return result;
        }

        public void setResult(ProvisioningResult result) {
            this.result = result;
        }

        AttributeRequest copy() {
            AttributeRequest c = new AttributeRequest(name, op, value);
            c.assignmentId = assignmentId;
            c.result = result;
            if (arguments != null) {
                c.arguments = new Attributes<String, Object>();
                c.arguments.putAll(arguments);
            }
            return c;
        }

        void appendXml(StringBuilder sb) {
            sb.append("<AttributeRequest");
            appendAttr(sb, "name", name);
            appendAttr(sb, "op", op);
            appendAttr(sb, "assignmentId", assignmentId);
            sb.append('>');
            Attributes.appendXml(sb, "Value", value);
            if (arguments != null && !arguments.isEmpty()) {
                Attributes.appendXml(sb, "Arguments", arguments);
            }
            sb.append("</AttributeRequest>");
        }

        @Override
        public String toString() {
            return name + " " + op + " " + value;
        }
    }

    private static void appendAttr(StringBuilder sb, String name, Object value) {
        if (value != null) {
            sb.append(' ').append(name).append("=\"").append(Attributes.escape(value.toString())).append('"');
        }
    }
}
