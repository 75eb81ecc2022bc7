// Stand-in for the connectors' shared library: the tracing aspect (one instance per traced class)
// whose advice the woven classes call by hand; writes entry, exit and exception lines at trace level.
package connector.common.logging;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.reflect.CodeSignature;
import org.aspectj.lang.reflect.MethodSignature;

public class ConnectorTracingAspect {

    /** Name of the class this instance traces. */
    private final String className;

    private volatile ConnectorLogger logger;

    private ConnectorTracingAspect(String className) {
        this.className = className;
    }

    /** Creates the aspect instance for one traced class, named by its binary name. */
    public static ConnectorTracingAspect ajc$createAspectInstance(String className) {
        return new ConnectorTracingAspect(className);
    }

    /** Called once the traced class is initialised: names the logger after that class. */
    public void initLogger(JoinPoint.StaticPart staticPart) {
        String name = className;
        if (staticPart != null && staticPart.getSignature() != null
                && staticPart.getSignature().getDeclaringTypeName() != null) {
            name = staticPart.getSignature().getDeclaringTypeName();
        }
        logger = ConnectorLogger.getLogger(name);
    }

    private ConnectorLogger logger() {
        ConnectorLogger current = logger;
        if (current == null) {
            current = ConnectorLogger.getLogger(className);
            logger = current;
        }
        return current;
    }

    public void traceMethodEntry(JoinPoint joinPoint) {
        if (traced(joinPoint)) {
            logger().trace(() -> "Entering " + describe(joinPoint) + "(" + arguments(joinPoint) + ")");
        }
    }

    public void traceMethodExit(JoinPoint joinPoint, Object result) {
        if (traced(joinPoint)) {
            logger().trace(() -> {
                Signature signature = joinPoint.getSignature();
                if (signature instanceof MethodSignature
                        && ((MethodSignature) signature).getReturnType() == Void.TYPE) {
                    return "Exiting " + describe(joinPoint);
                }
                String value = hasSensitiveReturn(signature) ? LogContext.maskValue() : render(result);
                return "Exiting " + describe(joinPoint) + " returning " + value;
            });
        }
    }

    public void traceMethodThrow(JoinPoint joinPoint, Throwable thrown) {
        if (traced(joinPoint)) {
            logger().trace(() -> "Exception in " + describe(joinPoint) + ": " + render(thrown));
        }
    }

    public void traceConstructorEntry(JoinPoint joinPoint) {
        if (traced(joinPoint)) {
            logger().trace(() -> "Entering constructor " + describe(joinPoint) + "(" + arguments(joinPoint) + ")");
        }
    }

    public void traceConstructorExit(JoinPoint joinPoint) {
        if (traced(joinPoint)) {
            logger().trace(() -> "Exiting constructor " + describe(joinPoint));
        }
    }

    public void traceConstructorThrow(JoinPoint joinPoint, Throwable thrown) {
        if (traced(joinPoint)) {
            logger().trace(() -> "Exception in constructor " + describe(joinPoint) + ": " + render(thrown));
        }
    }

    /** False when trace level is off or the declaring class is marked @Untraced. */
    private boolean traced(JoinPoint joinPoint) {
        if (joinPoint == null || !logger().isTraceEnabled()) {
            return false;
        }
        Signature signature = joinPoint.getSignature();
        Class<?> type = signature == null ? null : signature.getDeclaringType();
        return type == null || !type.isAnnotationPresent(Untraced.class);
    }

    private static String describe(JoinPoint joinPoint) {
        Signature signature = joinPoint.getSignature();
        if (signature == null) {
            return String.valueOf(joinPoint);
        }
        String type = signature.getDeclaringTypeName();
        if (signature instanceof MethodSignature) {
            return type + "." + signature.getName();
        }
        return type;
    }

    /** The arguments as name=value pairs; @Redact parameters and registered sensitive values masked. */
    private static String arguments(JoinPoint joinPoint) {
        Object[] args = joinPoint.getArgs();
        if (args == null || args.length == 0) {
            return "";
        }
        String[] names = null;
        Signature signature = joinPoint.getSignature();
        if (signature instanceof CodeSignature) {
            names = ((CodeSignature) signature).getParameterNames();
        }
        Annotation[][] annotations = parameterAnnotations(signature);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                out.append(", ");
            }
            if (names != null && i < names.length && names[i] != null && !names[i].isEmpty()) {
                out.append(names[i]).append('=');
            }
            boolean redact = false;
            if (annotations != null && i < annotations.length) {
                for (Annotation annotation : annotations[i]) {
                    redact |= annotation instanceof Redact;
                }
            }
            out.append(redact ? LogContext.maskValue() : render(args[i]));
        }
        return out.toString();
    }

    private static Annotation[][] parameterAnnotations(Signature signature) {
        Method method = method(signature);
        return method == null ? null : method.getParameterAnnotations();
    }

    private static boolean hasSensitiveReturn(Signature signature) {
        Method method = method(signature);
        return method != null && method.isAnnotationPresent(SensitiveTraceReturn.class);
    }

    private static Method method(Signature signature) {
        if (signature instanceof MethodSignature) {
            try {
                return ((MethodSignature) signature).getMethod();
            } catch (RuntimeException e) {
                return null;
            }
        }
        return null;
    }

    private static String render(Object value) {
        String text;
        try {
            if (value instanceof Object[]) {
                text = Arrays.deepToString((Object[]) value);
            } else if (value instanceof byte[]) {
                text = "byte[" + ((byte[]) value).length + "]";
            } else if (value instanceof char[]) {
                text = LogContext.maskValue();
            } else {
                text = String.valueOf(value);
            }
        } catch (RuntimeException e) {
            text = value.getClass().getName();
        }
        return LogContext.mask(text);
    }
}
