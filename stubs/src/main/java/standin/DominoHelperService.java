// Stand-in for the Windows helper service's Domino part (service "LotusDominoConnector"): answers
// deltaAggregation with the note ids changed since a time, and provision with the password
// changes the Domino connector hands over, on the same data file as the lotus.domino stand-in.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import branobex.object.Attributes;
import branobex.object.ProvisioningPlan;
import branobex.object.RpcRequest;
import lotus.domino.NotesException;
import lotus.domino.NotesFactory;

/** Registered on HelperServiceStandIn as "LotusDominoConnector=standin.DominoHelperService". */
public class DominoHelperService implements HelperServiceStandIn.ServiceHandler {

    /** The connector gives the administrator's name and password (encoded) as adminName and password. */
    @Override
    public boolean givesCredentials(String user, String password, Map<String, Object> args, Map<String, Object> app) {
        return user.equals(app.get("adminName")) && password.equals(HelperServiceStandIn.decode(app.get("password")));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void handle(RpcRequest request, Set<String> secrets, Map<String, Object> result) {
        Map<String, Object> args = request.getArguments();
        Map<String, Object> app = (Map<String, Object>) args.get("Application");
        try {
            NotesFactory.createSession((String) app.get("hostName"), (String) app.get("adminName"),
                    HelperServiceStandIn.decode(app.get("password"))).recycle();
        } catch (NotesException e) {
            throw new IllegalArgumentException(e.text);
        }
        switch (request.getMethod()) {
            case "deltaAggregation":
                result.put("noteIDs", DominoDirectory.changedSince(DominoDirectory.read(), (String) app.get("date")));
                break;
            case "provision":
                changePassword((ProvisioningPlan.AbstractRequest) args.get("Request"));
                break;
            default:
                throw new IllegalArgumentException("Unsupported call LotusDominoConnector/" + request.getMethod());
        }
    }

    /**
     * An HTTP password change (checked against currentPassword when given) or a reset; with
     * preExpire or a reset the user must change the password at the next login.
     */
    private static void changePassword(ProvisioningPlan.AbstractRequest request) {
        ProvisioningPlan.AttributeRequest password = request.getAttributeRequest("password");
        boolean reset = "Yes".equals(value(request, "RESET_PASSWORD"));
        if (request.getAttributeRequest("Operation") != null || request.getAttributeRequest("IDFilePath") != null
                || password == null || !(reset || "Yes".equals(value(request, "HTTP_PASSWORD_CHANGE")))) {
            throw new IllegalArgumentException("Only HTTP password changes and resets are carried out here");
        }
        Attributes<String, Object> arguments = password.getArguments();
        Object current = arguments == null ? null : arguments.get("currentPassword");
        boolean preExpire = arguments != null && arguments.get("preExpire") != null;
        DominoDirectory.change(data -> {
            DominoDirectory.Doc person = DominoDirectory.person(data, request.getNativeIdentity());
            if (person == null) {
                throw new IllegalArgumentException("User " + request.getNativeIdentity() + " not found in the directory");
            }
            if (current != null && !person.first("HTTPPassword").equals(HelperServiceStandIn.decode(current))) {
                throw new IllegalArgumentException("The current password of " + request.getNativeIdentity() + " is not correct");
            }
            person.put("HTTPPassword", new ArrayList<String>(Collections.singletonList(HelperServiceStandIn.decode(password.getValue()))));
            person.put("HTTPPasswordForceChange", new ArrayList<String>(Collections.singletonList(reset || preExpire ? "1" : "0")));
            person.modified = System.currentTimeMillis();
            return null;
        });
    }

    private static Object value(ProvisioningPlan.AbstractRequest request, String name) {
        ProvisioningPlan.AttributeRequest attr = request.getAttributeRequest(name);
        // The connector sends the values of secret-looking names (such as RESET_PASSWORD) encoded.
        return attr == null || !attr.isSecret() ? attr == null ? null : attr.getValue() : HelperServiceStandIn.decode(attr.getValue());
    }
}
