package branobex.connector;

import java.util.HashMap;
import java.util.Map;

/**
 * Logging context of the connector call running on this thread: application, application type,
 * operation, object type and native identity. Each value stays until it is set again on the same
 * thread.
 */
public class LoggerUtil {

    public static final String opTestConfiguration = "TestConfiguration";
    public static final String opGetObject = "GetObject";
    public static final String opIterateObjects = "IterateObjects";

    private static final ThreadLocal<Map<String, String>> CONTEXT = ThreadLocal.withInitial(HashMap::new);

    public static void setApplication(String application) {
        CONTEXT.get().put("application", application);
    }

    public static void setAppType(String appType) {
        CONTEXT.get().put("appType", appType);
    }

    public static void setOperation(String operation) {
        CONTEXT.get().put("operation", operation);
    }

    public static void setObjectType(String objectType) {
        CONTEXT.get().put("objectType", objectType);
    }

    public static void setNativeIdentity(String nativeIdentity) {
        CONTEXT.get().put("nativeIdentity", nativeIdentity);
    }

    public static void unsetNativeIdentity() {
        CONTEXT.get().remove("nativeIdentity");
    }
}
