/*
 * Holds one service principal record whose fields are bound to JSON keys through Gson's
 * @SerializedName, and exposes each value through getters and setters that only read or write the
 * field. Every constructor, getter and setter reports to one ConnectorTracingAspect instance: it
 * builds a join point from a static descriptor, calls the entry hook, does its read or write, then
 * calls the exit hook with the result, or calls the throw hook and rethrows. The static
 * initializer fills the descriptors, creates the aspect instance and then initialises its logger,
 * in that order, before any method can trace. Gson's reflective binding writes fields directly, so
 * setter traces appear only when code calls the setters.
 */
package branobex.connector.azuread.model.v1;

import com.google.gson.annotations.SerializedName;

import connector.common.logging.ConnectorTracingAspect;

import java.util.List;
import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

/**
 * A mutable bean with no validation: no setter checks its argument, so null, empty strings and
 * lists with duplicate or empty entries are stored exactly as given, and getters hand back the
 * stored reference rather than a copy.
 */
public class AzureSPN {

    /**
     * The JSON key "id" lands in objectId, so the Java name and the key differ; renaming this
     * field is harmless for binding, but the annotation value must stay "id" or the identifier
     * silently stays null after parsing.
     */
    @SerializedName(value="id")
    private String objectId;
    /**
     * Shares its name with its JSON key "displayName", so the annotation only pins the key against
     * a field rename; a missing key leaves the field null.
     */
    @SerializedName(value="displayName")
    private String displayName;
    /**
     * Bound to "description"; there is no default, so an absent key in the JSON leaves this null
     * and getDescription returns null.
     */
    @SerializedName(value="description")
    private String description;
    /**
     * A primitive boolean, so an absent key leaves it false rather than null; callers cannot tell
     * "disabled" apart from "not sent" from this field alone.
     */
    @SerializedName(value="accountEnabled")
    private boolean accountEnabled;
    /**
     * Fields with the spn_ prefix map to unprefixed JSON keys: the key "appDisplayName" fills
     * spn_appDisplayName, and the prefix exists only on the Java side.
     */
    @SerializedName(value="appDisplayName")
    private String spn_appDisplayName;
    @SerializedName(value="appDescription")
    private String spn_appDescription;
    /**
     * Bound to "appId"; kept as an opaque string with no format check, unlike objectId, which is
     * bound to "id".
     */
    @SerializedName(value="appId")
    private String spn_appId;
    @SerializedName(value="applicationTemplateId")
    private String spn_applicationTemplateId;
    @SerializedName(value="appOwnerOrganizationId")
    private String spn_appOwnerOrganizationId;
    /**
     * The creation time is kept as the raw JSON string; nothing in this class parses it, so any
     * date handling belongs to the caller.
     */
    @SerializedName(value="createdDateTime")
    private String spn_createdDateTime;
    @SerializedName(value="homepage")
    private String spn_homepage;
    @SerializedName(value="loginUrl")
    private String spn_loginUrl;
    @SerializedName(value="logoutUrl")
    private String spn_logoutUrl;
    /**
     * Bound to "servicePrincipalType" and stored as a free string; there is no enum check, so any
     * value in the JSON is accepted.
     */
    @SerializedName(value="servicePrincipalType")
    private String spn_ServicePrincipalType;
    @SerializedName(value="signInAudience")
    private String spn_SignInAudience;
    /**
     * A list of plain strings from the "tags" array; null when the key is absent, empty when the
     * JSON array is empty.
     */
    @SerializedName(value="tags")
    private List<String> spn_tags;
    /**
     * Each owner is a raw JSON object held as a Map; with Gson's default handling of Object
     * values, nested JSON numbers become Double and nested objects become maps, so readers must
     * cast accordingly.
     */
    @SerializedName(value="owners")
    private List<Map<String, Object>> spn_Owners;
    /**
     * Password credential entries are kept as untyped maps, so their keys are whatever the JSON
     * carried; nothing here filters or inspects them.
     */
    @SerializedName(value="passwordCredentials")
    private List<Map<String, Object>> spn_PasswordCredentials;
    /**
     * Key credential entries, held the same untyped way as the password credentials above.
     */
    @SerializedName(value="keyCredentials")
    private List<Map<String, Object>> spn_keyCredentials;
    /**
     * App role entries as untyped maps; the order of the JSON array is kept in the list.
     */
    @SerializedName(value="appRoles")
    private List<Map<String, Object>> spn_appRoles;
    /**
     * The single tracing aspect instance for this class, returned by every localAspectOf call;
     * static and transient, so Gson neither reads nor writes it, and it is null until the static
     * initializer assigns it.
     */
    private static transient ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
    /**
     * Static join point descriptors, one per traced constructor, method and the static
     * initializer; each is set once in ajc$preClinit and reused for every call, while the per-call
     * JoinPoint adds the instance and arguments.
     */
    private static JoinPoint.StaticPart ajc$tjp_0;
    private static JoinPoint.StaticPart ajc$tjp_1;
    private static JoinPoint.StaticPart ajc$tjp_2;
    private static JoinPoint.StaticPart ajc$tjp_3;
    private static JoinPoint.StaticPart ajc$tjp_4;
    private static JoinPoint.StaticPart ajc$tjp_5;
    private static JoinPoint.StaticPart ajc$tjp_6;
    private static JoinPoint.StaticPart ajc$tjp_7;
    private static JoinPoint.StaticPart ajc$tjp_8;
    private static JoinPoint.StaticPart ajc$tjp_9;
    private static JoinPoint.StaticPart ajc$tjp_10;
    private static JoinPoint.StaticPart ajc$tjp_11;
    private static JoinPoint.StaticPart ajc$tjp_12;
    private static JoinPoint.StaticPart ajc$tjp_13;
    private static JoinPoint.StaticPart ajc$tjp_14;
    private static JoinPoint.StaticPart ajc$tjp_15;
    private static JoinPoint.StaticPart ajc$tjp_16;
    private static JoinPoint.StaticPart ajc$tjp_17;
    private static JoinPoint.StaticPart ajc$tjp_18;
    private static JoinPoint.StaticPart ajc$tjp_19;
    private static JoinPoint.StaticPart ajc$tjp_20;
    private static JoinPoint.StaticPart ajc$tjp_21;
    private static JoinPoint.StaticPart ajc$tjp_22;
    private static JoinPoint.StaticPart ajc$tjp_23;
    private static JoinPoint.StaticPart ajc$tjp_24;
    private static JoinPoint.StaticPart ajc$tjp_25;
    private static JoinPoint.StaticPart ajc$tjp_26;
    private static JoinPoint.StaticPart ajc$tjp_27;
    private static JoinPoint.StaticPart ajc$tjp_28;
    private static JoinPoint.StaticPart ajc$tjp_29;
    private static JoinPoint.StaticPart ajc$tjp_30;
    private static JoinPoint.StaticPart ajc$tjp_31;
    private static JoinPoint.StaticPart ajc$tjp_32;
    private static JoinPoint.StaticPart ajc$tjp_33;
    private static JoinPoint.StaticPart ajc$tjp_34;
    private static JoinPoint.StaticPart ajc$tjp_35;
    private static JoinPoint.StaticPart ajc$tjp_36;
    private static JoinPoint.StaticPart ajc$tjp_37;
    private static JoinPoint.StaticPart ajc$tjp_38;
    private static JoinPoint.StaticPart ajc$tjp_39;
    private static JoinPoint.StaticPart ajc$tjp_40;
    private static JoinPoint.StaticPart ajc$tjp_41;

    /**
     * The no-argument constructor Gson can use to create instances; it does no setup, so every
     * field starts at its Java default (null, or false for accountEnabled).
     */
    public AzureSPN() {
        // The instance is passed twice, as the executing object and as the target, so the aspect
        // can read either from the join point.
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_0, this, this);
        try {
            // Entry and exit hooks run back to back because the constructor body is empty; both
            // use the same join point so the aspect can pair them.
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(joinPoint);
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(joinPoint);
        } catch (Throwable throwable) {
            // Reached only if a tracing hook itself throws; the throw hook is told, then the same
            // throwable propagates so construction fails as before.
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(joinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * Returns the value bound from JSON "id"; null until Gson fills it or setObjectId runs.
     */
    public String getObjectId() {
        // Getters pass no arguments into the join point, unlike setters, which pass the new value.
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_1, this, this);
        try {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            // The field is copied into a local first so the exit hook receives exactly the value
            // that is returned, even if another thread writes the field between the two steps.
            String objectId = this.objectId;
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, objectId);
            return objectId;
        } catch (Throwable throwable) {
            // Catches any Throwable, including one from the entry or exit hook, reports it, and
            // rethrows it unchanged so callers see the original failure.
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * Stores the reference as given, null included; no trimming or format check is done.
     */
    public void setObjectId(String objectId) {
        JoinPoint.StaticPart staticPart = ajc$tjp_2;
        // The new value is captured in the join point before assignment, so the entry hook can log
        // what is about to be written.
        JoinPoint joinPoint = Factory.makeJP(staticPart, this, this, objectId);
        try {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            this.objectId = objectId;
            // Setters return nothing, so the exit hook always receives null as the result.
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, null);
        } catch (Throwable throwable) {
            // If the exit hook throws after the assignment, the field already holds the new value
            // even though the call ends with an exception.
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * Reads displayName through the same entry, read, exit sequence as getObjectId, using
     * descriptor ajc$tjp_3.
     */
    public String getDisplayName() {
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_3, this, this);
        try {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            String displayName = this.displayName;
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, displayName);
            return displayName;
        } catch (Throwable throwable) {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * Overwrites displayName with no check; uses descriptor ajc$tjp_4, which is built with the
     * parameter name "displayName".
     */
    public void setDisplayName(String displayName) {
        JoinPoint.StaticPart staticPart = ajc$tjp_4;
        JoinPoint joinPoint = Factory.makeJP(staticPart, this, this, displayName);
        try {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            this.displayName = displayName;
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, null);
        } catch (Throwable throwable) {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * Sits beside the displayName accessors but uses descriptors ajc$tjp_31 and ajc$tjp_32; the
     * pairing is by descriptor, not by position, so moving methods changes nothing.
     */
    public List<String> getSpn_tags() {
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_31, this, this);
        try {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            // The returned list is the stored object itself, so a caller that adds or removes tags
            // changes this instance's state without any setter trace.
            List<String> spn_tags = this.spn_tags;
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, spn_tags);
            return spn_tags;
        } catch (Throwable throwable) {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * Keeps the caller's list reference, so later changes the caller makes to that list show
     * through getSpn_tags.
     */
    public void setSpn_tags(List<String> spn_tags) {
        JoinPoint.StaticPart staticPart = ajc$tjp_32;
        JoinPoint joinPoint = Factory.makeJP(staticPart, this, this, spn_tags);
        try {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            this.spn_tags = spn_tags;
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, null);
        } catch (Throwable throwable) {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * Returns the "description" value; null when the JSON omitted it.
     */
    public String getDescription() {
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_5, this, this);
        try {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            String description = this.description;
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, description);
            return description;
        } catch (Throwable throwable) {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * Replaces description; passing null clears it.
     */
    public void setDescription(String description) {
        JoinPoint.StaticPart staticPart = ajc$tjp_6;
        JoinPoint joinPoint = Factory.makeJP(staticPart, this, this, description);
        try {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            this.description = description;
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, null);
        } catch (Throwable throwable) {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * Named isAccountEnabled, following the bean convention for a primitive boolean getter.
     */
    public boolean isAccountEnabled() {
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_7, this, this);
        try {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            boolean accountEnabled = this.accountEnabled;
            // The primitive is boxed through Conversions.booleanObject because the exit hook takes
            // an Object; for example false is passed as Boolean.FALSE.
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, Conversions.booleanObject(accountEnabled));
            return accountEnabled;
        } catch (Throwable throwable) {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * The only setter with a primitive argument, so its value cannot be null and is boxed before
     * going into the join point.
     */
    public void setAccountEnabled(boolean accountEnabled) {
        JoinPoint.StaticPart staticPart = ajc$tjp_8;
        // The explicit Object casts select the makeJP overload taking this, target and one
        // argument, the same shape the other setters use.
        JoinPoint joinPoint = Factory.makeJP(staticPart, (Object)this, (Object)this, Conversions.booleanObject(accountEnabled));
        try {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            this.accountEnabled = accountEnabled;
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, null);
        } catch (Throwable throwable) {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * Returns the value bound from "appDisplayName", which is separate from displayName bound from
     * "displayName".
     */
    public String getSpn_appDisplayName() {
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_9, this, this);
        try {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            String spn_appDisplayName = this.spn_appDisplayName;
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, spn_appDisplayName);
            return spn_appDisplayName;
        } catch (Throwable throwable) {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * Writes spn_appDisplayName only; displayName is left as it was.
     */
    public void setSpn_appDisplayName(String spn_appDisplayName) {
        JoinPoint.StaticPart staticPart = ajc$tjp_10;
        JoinPoint joinPoint = Factory.makeJP(staticPart, this, this, spn_appDisplayName);
        try {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            this.spn_appDisplayName = spn_appDisplayName;
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, null);
        } catch (Throwable throwable) {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * Returns the value bound from "appDescription", separate from the top-level description
     * field.
     */
    public String getSpn_appDescription() {
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_11, this, this);
        try {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            String spn_appDescription = this.spn_appDescription;
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, spn_appDescription);
            return spn_appDescription;
        } catch (Throwable throwable) {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * Writes spn_appDescription only; description is unaffected.
     */
    public void setSpn_appDescription(String spn_appDescription) {
        JoinPoint.StaticPart staticPart = ajc$tjp_12;
        JoinPoint joinPoint = Factory.makeJP(staticPart, this, this, spn_appDescription);
        try {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            this.spn_appDescription = spn_appDescription;
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, null);
        } catch (Throwable throwable) {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * Returns the value bound from "appId"; null when the JSON lacked it.
     */
    public String getSpn_appId() {
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_13, this, this);
        try {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            String spn_appId = this.spn_appId;
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, spn_appId);
            return spn_appId;
        } catch (Throwable throwable) {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * Stores the given appId string without checking its format.
     */
    public void setSpn_appId(String spn_appId) {
        JoinPoint.StaticPart staticPart = ajc$tjp_14;
        JoinPoint joinPoint = Factory.makeJP(staticPart, this, this, spn_appId);
        try {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            this.spn_appId = spn_appId;
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, null);
        } catch (Throwable throwable) {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * Returns the "applicationTemplateId" value; null when the JSON lacked it.
     */
    public String getSpn_applicationTemplateId() {
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_15, this, this);
        try {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            String spn_applicationTemplateId = this.spn_applicationTemplateId;
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, spn_applicationTemplateId);
            return spn_applicationTemplateId;
        } catch (Throwable throwable) {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * Overwrites spn_applicationTemplateId with the given value, null included.
     */
    public void setSpn_applicationTemplateId(String spn_applicationTemplateId) {
        JoinPoint.StaticPart staticPart = ajc$tjp_16;
        JoinPoint joinPoint = Factory.makeJP(staticPart, this, this, spn_applicationTemplateId);
        try {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            this.spn_applicationTemplateId = spn_applicationTemplateId;
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, null);
        } catch (Throwable throwable) {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * Returns the "appOwnerOrganizationId" value as a plain string.
     */
    public String getSpn_appOwnerOrganizationId() {
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_17, this, this);
        try {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            String spn_appOwnerOrganizationId = this.spn_appOwnerOrganizationId;
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, spn_appOwnerOrganizationId);
            return spn_appOwnerOrganizationId;
        } catch (Throwable throwable) {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * Stores the organization identifier as given; no comparison with any other field is made.
     */
    public void setSpn_appOwnerOrganizationId(String spn_appOwnerOrganizationId) {
        JoinPoint.StaticPart staticPart = ajc$tjp_18;
        JoinPoint joinPoint = Factory.makeJP(staticPart, this, this, spn_appOwnerOrganizationId);
        try {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            this.spn_appOwnerOrganizationId = spn_appOwnerOrganizationId;
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, null);
        } catch (Throwable throwable) {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * Returns the creation time exactly as it was received, since the field is a String.
     */
    public String getSpn_createdDateTime() {
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_19, this, this);
        try {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            String spn_createdDateTime = this.spn_createdDateTime;
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, spn_createdDateTime);
            return spn_createdDateTime;
        } catch (Throwable throwable) {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * Accepts any string, so a value in a different date format is stored without complaint.
     */
    public void setSpn_createdDateTime(String spn_createdDateTime) {
        JoinPoint.StaticPart staticPart = ajc$tjp_20;
        JoinPoint joinPoint = Factory.makeJP(staticPart, this, this, spn_createdDateTime);
        try {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            this.spn_createdDateTime = spn_createdDateTime;
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, null);
        } catch (Throwable throwable) {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * Returns the "homepage" value; no URL parsing happens here.
     */
    public String getSpn_homepage() {
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_21, this, this);
        try {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            String spn_homepage = this.spn_homepage;
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, spn_homepage);
            return spn_homepage;
        } catch (Throwable throwable) {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * Stores the homepage string as given, empty strings included.
     */
    public void setSpn_homepage(String spn_homepage) {
        JoinPoint.StaticPart staticPart = ajc$tjp_22;
        JoinPoint joinPoint = Factory.makeJP(staticPart, this, this, spn_homepage);
        try {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            this.spn_homepage = spn_homepage;
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, null);
        } catch (Throwable throwable) {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * Returns the "loginUrl" value unchanged.
     */
    public String getSpn_loginUrl() {
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_23, this, this);
        try {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            String spn_loginUrl = this.spn_loginUrl;
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, spn_loginUrl);
            return spn_loginUrl;
        } catch (Throwable throwable) {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * Overwrites the login URL without checking it.
     */
    public void setSpn_loginUrl(String spn_loginUrl) {
        JoinPoint.StaticPart staticPart = ajc$tjp_24;
        JoinPoint joinPoint = Factory.makeJP(staticPart, this, this, spn_loginUrl);
        try {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            this.spn_loginUrl = spn_loginUrl;
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, null);
        } catch (Throwable throwable) {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * Returns the "logoutUrl" value unchanged.
     */
    public String getSpn_logoutUrl() {
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_25, this, this);
        try {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            String spn_logoutUrl = this.spn_logoutUrl;
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, spn_logoutUrl);
            return spn_logoutUrl;
        } catch (Throwable throwable) {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * Overwrites the logout URL without checking it.
     */
    public void setSpn_logoutUrl(String spn_logoutUrl) {
        JoinPoint.StaticPart staticPart = ajc$tjp_26;
        JoinPoint joinPoint = Factory.makeJP(staticPart, this, this, spn_logoutUrl);
        try {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            this.spn_logoutUrl = spn_logoutUrl;
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, null);
        } catch (Throwable throwable) {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * Returns the "servicePrincipalType" string; callers compare it themselves.
     */
    public String getSpn_ServicePrincipalType() {
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_27, this, this);
        try {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            String spn_ServicePrincipalType = this.spn_ServicePrincipalType;
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, spn_ServicePrincipalType);
            return spn_ServicePrincipalType;
        } catch (Throwable throwable) {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * Any string is accepted; no enumeration limits the type value.
     */
    public void setSpn_ServicePrincipalType(String spn_ServicePrincipalType) {
        JoinPoint.StaticPart staticPart = ajc$tjp_28;
        JoinPoint joinPoint = Factory.makeJP(staticPart, this, this, spn_ServicePrincipalType);
        try {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            this.spn_ServicePrincipalType = spn_ServicePrincipalType;
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, null);
        } catch (Throwable throwable) {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * Returns the "signInAudience" string as received.
     */
    public String getSpn_SignInAudience() {
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_29, this, this);
        try {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            String spn_SignInAudience = this.spn_SignInAudience;
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, spn_SignInAudience);
            return spn_SignInAudience;
        } catch (Throwable throwable) {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * Stores the audience string with no check against known values.
     */
    public void setSpn_SignInAudience(String spn_SignInAudience) {
        JoinPoint.StaticPart staticPart = ajc$tjp_30;
        JoinPoint joinPoint = Factory.makeJP(staticPart, this, this, spn_SignInAudience);
        try {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            this.spn_SignInAudience = spn_SignInAudience;
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, null);
        } catch (Throwable throwable) {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * Returns the live app role list, so edits to it or its maps change this object directly.
     */
    public List<Map<String, Object>> getSpn_appRoles() {
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_33, this, this);
        try {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            List<Map<String, Object>> spn_appRoles = this.spn_appRoles;
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, spn_appRoles);
            return spn_appRoles;
        } catch (Throwable throwable) {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * Keeps the given list reference; a null argument leaves getSpn_appRoles returning null.
     */
    public void setSpn_appRoles(List<Map<String, Object>> spn_appRoles) {
        JoinPoint.StaticPart staticPart = ajc$tjp_34;
        JoinPoint joinPoint = Factory.makeJP(staticPart, this, this, spn_appRoles);
        try {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            this.spn_appRoles = spn_appRoles;
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, null);
        } catch (Throwable throwable) {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * Returns the live owners list of untyped maps; callers read entries by key.
     */
    public List<Map<String, Object>> getSpn_Owners() {
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_35, this, this);
        try {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            List<Map<String, Object>> spn_Owners = this.spn_Owners;
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, spn_Owners);
            return spn_Owners;
        } catch (Throwable throwable) {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * Replaces the owners list reference; the previous list is simply dropped.
     */
    public void setSpn_Owners(List<Map<String, Object>> spn_Owners) {
        JoinPoint.StaticPart staticPart = ajc$tjp_36;
        JoinPoint joinPoint = Factory.makeJP(staticPart, this, this, spn_Owners);
        try {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            this.spn_Owners = spn_Owners;
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, null);
        } catch (Throwable throwable) {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * Returns the live password credential list; its maps are exactly what the JSON contained.
     */
    public List<Map<String, Object>> getSpn_PasswordCredentials() {
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_37, this, this);
        try {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            List<Map<String, Object>> spn_PasswordCredentials = this.spn_PasswordCredentials;
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, spn_PasswordCredentials);
            return spn_PasswordCredentials;
        } catch (Throwable throwable) {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * Replaces the password credential list; the list and its maps reach the entry hook through
     * the join point arguments.
     */
    public void setSpn_PasswordCredentials(List<Map<String, Object>> spn_PasswordCredentials) {
        JoinPoint.StaticPart staticPart = ajc$tjp_38;
        JoinPoint joinPoint = Factory.makeJP(staticPart, this, this, spn_PasswordCredentials);
        try {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            this.spn_PasswordCredentials = spn_PasswordCredentials;
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, null);
        } catch (Throwable throwable) {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * Returns the live key credential list of untyped maps.
     */
    public List<Map<String, Object>> getSpn_keyCredentials() {
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_39, this, this);
        try {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            List<Map<String, Object>> spn_keyCredentials = this.spn_keyCredentials;
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, spn_keyCredentials);
            return spn_keyCredentials;
        } catch (Throwable throwable) {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }
    }

    /**
     * Replaces the key credential list with the given reference; uses descriptor ajc$tjp_40, the
     * last method descriptor.
     */
    public void setSpn_keyCredentials(List<Map<String, Object>> spn_keyCredentials) {
        JoinPoint.StaticPart staticPart = ajc$tjp_40;
        JoinPoint joinPoint = Factory.makeJP(staticPart, this, this, spn_keyCredentials);
        try {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            this.spn_keyCredentials = spn_keyCredentials;
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, null);
        } catch (Throwable throwable) {
            AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, throwable);
            throw throwable;
        }
    }

    static {
        // Descriptors must exist first, because initLogger below takes ajc$tjp_41 and every
        // constructor and method call reads its own descriptor.
        ajc$preClinit();
        // The aspect instance must be stored before the next step, since localAspectOf only
        // returns this field and would return null without it.
        ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("branobex.connector.azuread.model.v1.AzureSPN");
        // Hands the aspect the static-initializer descriptor, so its logger is set up once for
        // this class before any instance is built.
        AzureSPN.ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_41);
    }

    /**
     * Used by every traced member to reach the tracing aspect; it does no lookup, so it returns
     * whatever the static initializer stored, or null if that has not yet run.
     */
    public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
        return ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
    }

    /**
     * Builds the descriptor for every traced constructor, method and the static initializer; the
     * assignment order is alphabetical by name rather than by number, which is harmless because
     * each assignment is independent.
     */
    private static void ajc$preClinit() {
        // One factory tied to this class builds all descriptors, so they share the class and
        // source name.
        Factory factory = new Factory("AzureSPN.java", AzureSPN.class);
        // The constructor descriptor has empty parameter lists, matching the no-argument
        // constructor.
        ajc$tjp_0 = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "branobex.connector.azuread.model.v1.AzureSPN", "", "", ""), 8);
        // Getter descriptors list no parameter types or names and give the return type, here
        // java.lang.String.
        ajc$tjp_1 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getObjectId", "branobex.connector.azuread.model.v1.AzureSPN", "", "", "", "java.lang.String"), 71);
        // Setter descriptors name the single parameter and its type and return void; a new
        // property needs a new getter and setter descriptor pair added here and its own static
        // field above.
        ajc$tjp_10 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setSpn_appDisplayName", "branobex.connector.azuread.model.v1.AzureSPN", "java.lang.String", "spn_appDisplayName", "", "void"), 107);
        ajc$tjp_11 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getSpn_appDescription", "branobex.connector.azuread.model.v1.AzureSPN", "", "", "", "java.lang.String"), 111);
        ajc$tjp_12 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setSpn_appDescription", "branobex.connector.azuread.model.v1.AzureSPN", "java.lang.String", "spn_appDescription", "", "void"), 115);
        ajc$tjp_13 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getSpn_appId", "branobex.connector.azuread.model.v1.AzureSPN", "", "", "", "java.lang.String"), 119);
        ajc$tjp_14 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setSpn_appId", "branobex.connector.azuread.model.v1.AzureSPN", "java.lang.String", "spn_appId", "", "void"), 123);
        ajc$tjp_15 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getSpn_applicationTemplateId", "branobex.connector.azuread.model.v1.AzureSPN", "", "", "", "java.lang.String"), 127);
        ajc$tjp_16 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setSpn_applicationTemplateId", "branobex.connector.azuread.model.v1.AzureSPN", "java.lang.String", "spn_applicationTemplateId", "", "void"), 131);
        ajc$tjp_17 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getSpn_appOwnerOrganizationId", "branobex.connector.azuread.model.v1.AzureSPN", "", "", "", "java.lang.String"), 135);
        ajc$tjp_18 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setSpn_appOwnerOrganizationId", "branobex.connector.azuread.model.v1.AzureSPN", "java.lang.String", "spn_appOwnerOrganizationId", "", "void"), 139);
        ajc$tjp_19 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getSpn_createdDateTime", "branobex.connector.azuread.model.v1.AzureSPN", "", "", "", "java.lang.String"), 143);
        ajc$tjp_2 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setObjectId", "branobex.connector.azuread.model.v1.AzureSPN", "java.lang.String", "objectId", "", "void"), 75);
        ajc$tjp_20 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setSpn_createdDateTime", "branobex.connector.azuread.model.v1.AzureSPN", "java.lang.String", "spn_createdDateTime", "", "void"), 147);
        ajc$tjp_21 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getSpn_homepage", "branobex.connector.azuread.model.v1.AzureSPN", "", "", "", "java.lang.String"), 151);
        ajc$tjp_22 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setSpn_homepage", "branobex.connector.azuread.model.v1.AzureSPN", "java.lang.String", "spn_homepage", "", "void"), 155);
        ajc$tjp_23 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getSpn_loginUrl", "branobex.connector.azuread.model.v1.AzureSPN", "", "", "", "java.lang.String"), 159);
        ajc$tjp_24 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setSpn_loginUrl", "branobex.connector.azuread.model.v1.AzureSPN", "java.lang.String", "spn_loginUrl", "", "void"), 163);
        ajc$tjp_25 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getSpn_logoutUrl", "branobex.connector.azuread.model.v1.AzureSPN", "", "", "", "java.lang.String"), 167);
        ajc$tjp_26 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setSpn_logoutUrl", "branobex.connector.azuread.model.v1.AzureSPN", "java.lang.String", "spn_logoutUrl", "", "void"), 171);
        ajc$tjp_27 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getSpn_ServicePrincipalType", "branobex.connector.azuread.model.v1.AzureSPN", "", "", "", "java.lang.String"), 175);
        ajc$tjp_28 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setSpn_ServicePrincipalType", "branobex.connector.azuread.model.v1.AzureSPN", "java.lang.String", "spn_ServicePrincipalType", "", "void"), 179);
        ajc$tjp_29 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getSpn_SignInAudience", "branobex.connector.azuread.model.v1.AzureSPN", "", "", "", "java.lang.String"), 183);
        ajc$tjp_3 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getDisplayName", "branobex.connector.azuread.model.v1.AzureSPN", "", "", "", "java.lang.String"), 79);
        ajc$tjp_30 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setSpn_SignInAudience", "branobex.connector.azuread.model.v1.AzureSPN", "java.lang.String", "spn_SignInAudience", "", "void"), 187);
        // List-typed accessors are described with the raw java.util.List type, without the generic
        // arguments.
        ajc$tjp_31 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getSpn_tags", "branobex.connector.azuread.model.v1.AzureSPN", "", "", "", "java.util.List"), 191);
        ajc$tjp_32 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setSpn_tags", "branobex.connector.azuread.model.v1.AzureSPN", "java.util.List", "spn_tags", "", "void"), 195);
        ajc$tjp_33 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getSpn_appRoles", "branobex.connector.azuread.model.v1.AzureSPN", "", "", "", "java.util.List"), 199);
        ajc$tjp_34 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setSpn_appRoles", "branobex.connector.azuread.model.v1.AzureSPN", "java.util.List", "spn_appRoles", "", "void"), 203);
        ajc$tjp_35 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getSpn_Owners", "branobex.connector.azuread.model.v1.AzureSPN", "", "", "", "java.util.List"), 207);
        ajc$tjp_36 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setSpn_Owners", "branobex.connector.azuread.model.v1.AzureSPN", "java.util.List", "spn_Owners", "", "void"), 211);
        ajc$tjp_37 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getSpn_PasswordCredentials", "branobex.connector.azuread.model.v1.AzureSPN", "", "", "", "java.util.List"), 215);
        ajc$tjp_38 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setSpn_PasswordCredentials", "branobex.connector.azuread.model.v1.AzureSPN", "java.util.List", "spn_PasswordCredentials", "", "void"), 219);
        ajc$tjp_39 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getSpn_keyCredentials", "branobex.connector.azuread.model.v1.AzureSPN", "", "", "", "java.util.List"), 223);
        ajc$tjp_4 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setDisplayName", "branobex.connector.azuread.model.v1.AzureSPN", "java.lang.String", "displayName", "", "void"), 83);
        ajc$tjp_40 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setSpn_keyCredentials", "branobex.connector.azuread.model.v1.AzureSPN", "java.util.List", "spn_keyCredentials", "", "void"), 227);
        // The static-initializer descriptor is the one handed to initLogger rather than to a
        // per-call join point.
        ajc$tjp_41 = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "branobex.connector.azuread.model.v1.AzureSPN"), 0);
        ajc$tjp_5 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getDescription", "branobex.connector.azuread.model.v1.AzureSPN", "", "", "", "java.lang.String"), 87);
        ajc$tjp_6 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setDescription", "branobex.connector.azuread.model.v1.AzureSPN", "java.lang.String", "description", "", "void"), 91);
        // The boolean getter's descriptor gives the primitive return type boolean, matching
        // isAccountEnabled.
        ajc$tjp_7 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "isAccountEnabled", "branobex.connector.azuread.model.v1.AzureSPN", "", "", "", "boolean"), 95);
        // The boolean setter's descriptor names the parameter type boolean, while the join point
        // built in setAccountEnabled carries the boxed value.
        ajc$tjp_8 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setAccountEnabled", "branobex.connector.azuread.model.v1.AzureSPN", "boolean", "accountEnabled", "", "void"), 99);
        ajc$tjp_9 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getSpn_appDisplayName", "branobex.connector.azuread.model.v1.AzureSPN", "", "", "", "java.lang.String"), 103);
    }

}
