/*
 * Copies attributes from a resource-forest "shadow" account onto an account object and narrows
 * account container searches in resource-forest domains. processShadowAccountAttibutes drives the
 * flow: getShadowAccountAttributes picks a domain list through getResourceForestDomainList,
 * prepares a context with getLdapContextForDomain and setRequestControl, and runs
 * searchExchangeAttributes on the account's SIDs. The shadow's memberOf is merged either through
 * filterShadowAccountMemberOf, when isShadowMembershipFilterPresent finds a filter for the
 * shadow's domain, or through processMemberOfList. Contexts are cached per domain DN in
 * _contextMap, and a retry after ServiceUnavailableException replaces the cached entry. Domain
 * lists are cached per account domain in _accountDomainToResourceForestMap.
 * isGroupNativeIdentityGUID, set once in the constructor, decides whether groups are reported by
 * objectGUID or by DN.
 */
package branobex.connector.activedirectory;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import connector.common.logging.ConnectorTracingAspect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.JoinPoint.StaticPart;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

import branobex.connector.ADLDAPConnector;
import branobex.connector.ConnectorException;
import branobex.connector.LDAPConnector;
import branobex.object.Application;
import branobex.object.Attributes;
import branobex.object.ResourceObject;
import branobex.object.Schema;

/**
 * Holds one connector instance plus two per-instance caches, so results depend on the order of
 * earlier calls on the same object: the first lookup for a domain decides what later lookups
 * reuse.
 */
public class ResourceForestUtil {
    /**
     * Assigned in the second static block; the log lambdas in the methods below pass their
     * messages to it.
     */
    private static ConnectorLogger _log;
    /**
     * Supplies the configuration, schemas, search controls, searches and context creation that
     * every lookup in this class relies on.
     */
    private ADLDAPConnector _connectorInstance;
    /**
     * False by default; the constructor sets it from the group schema. When true, the extended DN
     * control is added to contexts and groups are reported by objectGUID instead of DN.
     */
    private boolean isGroupNativeIdentityGUID;
    /**
     * Created lazily by getResourceForestDomainList and keyed by the account's domain DN exactly
     * as ADUtil returned it. A HashMap key is case-sensitive, so two spellings of one domain are
     * stored as two entries.
     */
    private Map<String, List<DomainConfig>> _accountDomainToResourceForestMap;
    /**
     * Contexts by domain DN. They are supplied through setContextMap, and getLdapContextForDomain
     * adds any context it creates.
     */
    private Map<String, LdapContext> _contextMap;
    /**
     * An empty String[] passed to List.toArray only to fix the array type; toArray allocates a new
     * array whenever the list is not empty.
     */
    protected static String[] EMPTY_ARRAY;
    /**
     * Created first in the second static block and returned by localAspectOf. Every trace call in
     * this class goes through it.
     */
    private static transient ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
    /**
     * The ajc$tjp_ fields each describe one traced method, constructor, lambda or the static
     * initializer. They are all assigned in the first static block and read when Factory.makeJP
     * builds a join point.
     */
    private static StaticPart ajc$tjp_0;
    private static StaticPart ajc$tjp_1;
    private static StaticPart ajc$tjp_10;
    private static StaticPart ajc$tjp_11;
    private static StaticPart ajc$tjp_12;
    private static StaticPart ajc$tjp_13;
    private static StaticPart ajc$tjp_14;
    private static StaticPart ajc$tjp_15;
    private static StaticPart ajc$tjp_16;
    private static StaticPart ajc$tjp_17;
    private static StaticPart ajc$tjp_18;
    private static StaticPart ajc$tjp_19;
    private static StaticPart ajc$tjp_2;
    private static StaticPart ajc$tjp_20;
    private static StaticPart ajc$tjp_21;
    private static StaticPart ajc$tjp_22;
    private static StaticPart ajc$tjp_23;
    private static StaticPart ajc$tjp_24;
    private static StaticPart ajc$tjp_25;
    private static StaticPart ajc$tjp_26;
    private static StaticPart ajc$tjp_27;
    private static StaticPart ajc$tjp_28;
    private static StaticPart ajc$tjp_29;
    private static StaticPart ajc$tjp_3;
    private static StaticPart ajc$tjp_30;
    private static StaticPart ajc$tjp_31;
    private static StaticPart ajc$tjp_32;
    private static StaticPart ajc$tjp_33;
    private static StaticPart ajc$tjp_4;
    private static StaticPart ajc$tjp_5;
    private static StaticPart ajc$tjp_6;
    private static StaticPart ajc$tjp_7;
    private static StaticPart ajc$tjp_8;
    private static StaticPart ajc$tjp_9;

    /**
     * Stores the connector and checks the "group" schema once. The result of that check applies to
     * every later lookup on this instance.
     */
    public ResourceForestUtil(ADLDAPConnector connectorInstance) {
        JoinPoint makeJP = Factory.makeJP(ajc$tjp_0, this, this, connectorInstance);
        try {
            // Entry, exit and throw are reported to the tracing aspect around the body. The same
            // wrapping recurs in the methods and log lambdas below, where the catch rethrows the
            // original Throwable unchanged after reporting it.
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(makeJP);
            this.isGroupNativeIdentityGUID = false;
            // A fresh map per instance, so instances share no contexts unless setContextMap
            // installs a common map.
            this._contextMap = new HashMap();
            this._connectorInstance = connectorInstance;
            // With a null connector the schema check is skipped and the flag stays false.
            if (this._connectorInstance != null) {
                // Any exception while reading the group schema is caught and dropped, so
                // construction does not fail on it and the flag keeps its false default.
                try {
                    Schema groupSchema = this._connectorInstance.getSchema("group");
                    if (null != groupSchema && ADUtil.isNativeIdentityGUID(groupSchema)) {
                        this.isGroupNativeIdentityGUID = true;
                    }
                } catch (Exception e) {
                }
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(makeJP);
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(makeJP, th);
            throw th;
        }
    }

    /**
     * Passes null shadow attributes, which makes the four-argument overload search the resource
     * forest itself.
     */
    public void processShadowAccountAttibutes(String identity, Schema schema, ResourceObject obj) {
        JoinPoint makeJP = Factory.makeJP(ajc$tjp_1, this, this, new Object[]{identity, schema, obj});
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(makeJP);
            processShadowAccountAttibutes(identity, schema, obj, null);
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(makeJP, (Object) null);
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(makeJP, th);
            throw th;
        }
    }

    /**
     * Adds shadow-account values to obj's attributes when obj has an objectSid. Keys taken from
     * shadowAttrs are removed from it as they are handled, and every key left in it is then copied
     * over the account's values. A caller passing its own shadowAttrs therefore gets that map back
     * changed.
     */
    public void processShadowAccountAttibutes(String identity, Schema schema, ResourceObject obj, Attributes<String, Object> shadowAttrs) {
        JoinPoint makeJP = Factory.makeJP(ajc$tjp_2, this, this, new Object[]{identity, schema, obj, shadowAttrs});
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(makeJP);
            Attributes objAttributes = obj.getAttributes();
            // An account without objectSid gets no shadow lookup and no call to
            // processROForDNTypeAttrs.
            if (null != objAttributes.get("objectSid")) {
                _log.debug(() -> {
                    JoinPoint makeJP2 = Factory.makeJP(ajc$tjp_32, null, null, identity);
                    try {
                        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(makeJP2);
                        String message = new StringBuilder().insert(0, "Processing shadow account attributes for: ").append(identity).toString();
                        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(makeJP2, message);
                        return message;
                    } catch (Throwable th) {
                        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(makeJP2, th);
                        throw th;
                    }
                });
                // The master SID comes first and the sIDHistory values follow. For example,
                // objectSid S1 with history [S2, S3] gives [S1, S2, S3], which becomes three
                // msExchMasterAccountSid clauses in the search filter.
                String masterAccountSID = objAttributes.get("objectSid").toString();
                List<String> sidsInlifeTime = new ArrayList<>();
                sidsInlifeTime.add(masterAccountSID);
                if (!Util.isEmpty(obj.getStringList("sIDHistory"))) {
                    sidsInlifeTime.addAll(obj.getStringList("sIDHistory"));
                }
                // A caller that already holds the shadow attributes skips the directory search. A
                // null result from the search leaves the account unchanged apart from the final
                // GUID processing.
                if (shadowAttrs == null) {
                    shadowAttrs = getShadowAccountAttributes(identity, sidsInlifeTime, schema);
                }
                if (null != shadowAttrs) {
                    String shadowAccountDN = (String) shadowAttrs.get("distinguishedName");
                    // The DN is written only when the schema defines shadowAccountDN. Otherwise
                    // the local variable keeps the raw value that isShadowMembershipFilterPresent
                    // receives below.
                    if (Util.isNotNullOrEmpty(shadowAccountDN) && schema.getAttributeDefinition("shadowAccountDN") != null) {
                        if (this.isGroupNativeIdentityGUID) {
                            // In GUID mode the value read back may include extended parts.
                            // ExtendedDN parses it, and its dn field is stored in place of the raw
                            // string.
                            ExtendedDN ext = new ExtendedDN(shadowAccountDN);
                            shadowAccountDN = ext.dn;
                        }
                        objAttributes.put("shadowAccountDN", shadowAccountDN);
                    }
                    // distinguishedName is removed even when this branch is skipped, so the copy
                    // loop below never puts the shadow's DN onto the account.
                    shadowAttrs.remove("distinguishedName");
                    // objectguid is removed only when it is copied to shadowAccountGuid. Otherwise
                    // it stays in shadowAttrs and the copy loop writes it to the account under its
                    // own name.
                    String shadowAccountObjectGuid = (String) shadowAttrs.get("objectguid");
                    if (Util.isNotNullOrEmpty(shadowAccountObjectGuid) && schema.getAttributeDefinition("shadowAccountGuid") != null) {
                        objAttributes.put("shadowAccountGuid", shadowAccountObjectGuid);
                        shadowAttrs.remove("objectguid");
                    }
                    // Without a memberOf definition in the schema no merging happens, and a
                    // memberOf left in shadowAttrs is copied by the loop below over the account's
                    // own value.
                    if (schema.getAttributeDefinition("memberOf") != null) {
                        // The account's current groups are the base list; a new empty list is used
                        // when the account has none, so shadow groups are appended rather than
                        // replacing them.
                        List<String> userMemberOfVal = (List) objAttributes.get("memberOf");
                        if (null == userMemberOfVal) {
                            userMemberOfVal = new ArrayList<>();
                        }
                        // A domain config is returned only when the shadow's domain has a
                        // shadowAccountMembershipFilter. In that case group membership comes from
                        // a fresh group search instead of the shadow's memberOf values.
                        DomainConfig dc = isShadowMembershipFilterPresent(shadowAccountDN);
                        if (null != dc) {
                            List<String> groupList = filterShadowAccountMemberOf(shadowAccountDN, dc);
                            // The shadow's memberOf key is removed even when the filtered search
                            // finds no groups, so the copy loop below never writes it over the
                            // account's memberOf.
                            shadowAttrs.remove("memberOf");
                            // The account's memberOf is replaced only when the filtered search
                            // found groups. Otherwise the account keeps its original value, or
                            // stays without one.
                            if (!Util.isEmpty(groupList)) {
                                userMemberOfVal.addAll(groupList);
                                objAttributes.put("memberOf", userMemberOfVal);
                            }
                        } else {
                            // No filter is configured, so the shadow's own memberOf values are
                            // parsed and appended.
                            processMemberOfList(objAttributes, shadowAttrs, userMemberOfVal);
                        }
                    }
                    // Whatever is left, such as msExch attributes and binary values, overwrites
                    // account attributes with the same name.
                    for (String attrName : shadowAttrs.keySet()) {
                        objAttributes.put(attrName, shadowAttrs.get(attrName));
                    }
                }
                // Runs for every account with an objectSid in GUID mode, whether or not a shadow
                // account was found.
                if (this.isGroupNativeIdentityGUID) {
                    this._connectorInstance.processROForDNTypeAttrs(obj);
                }
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(makeJP, (Object) null);
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(makeJP, th);
            throw th;
        }
    }

    /**
     * Appends the shadow's memberOf values to userMemberOfVal, as GUIDs in GUID mode or as plain
     * DNs otherwise. It then stores the list on the account and removes memberOf from shadowAttrs
     * so the caller's copy loop cannot overwrite the merged value.
     */
    private void processMemberOfList(Attributes<String, Object> attributes, Attributes<String, Object> shadowAttrs, List<String> userMemberOfVal) {
        JoinPoint makeJP = Factory.makeJP(ajc$tjp_3, this, this, new Object[]{attributes, shadowAttrs, userMemberOfVal});
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(makeJP);
            List<String> memberOf = (List) shadowAttrs.get("memberOf");
            // When Util.isEmpty reports the shadow list empty, nothing is appended and memberOf is
            // not removed here, so the caller's copy loop handles whatever value the key holds.
            if (!Util.isEmpty(memberOf)) {
                // Every value is parsed into an ExtendedDN first, and the parsed list is then
                // converted in a second pass.
                List<ExtendedDN> extendedDNList = new ArrayList<>();
                Iterator memberIterator = Util.safeIterable(memberOf).iterator();
                while (memberIterator.hasNext()) {
                    extendedDNList.add(new ExtendedDN((String) memberIterator.next()));
                }
                for (ExtendedDN edn : extendedDNList) {
                    if (this.isGroupNativeIdentityGUID) {
                        userMemberOfVal.add(edn.getObjectGUID());
                    } else {
                        userMemberOfVal.add(edn.getDn());
                    }
                }
                attributes.put("memberOf", userMemberOfVal);
                shadowAttrs.remove("memberOf");
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(makeJP, (Object) null);
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(makeJP, th);
            throw th;
        }
    }

    /**
     * Looks for the shadow account in the resource-forest domains chosen for the account's domain,
     * one domain at a time. It returns the first hit's attributes with distinguishedName and
     * binary values added, or null when nothing is found or no resource forest is configured.
     * Exceptions are logged at error level and not thrown.
     */
    private Attributes<String, Object> getShadowAccountAttributes(String identity, List<String> sidsInlifeTime, Schema schema) {
        JoinPoint makeJP = Factory.makeJP(ajc$tjp_4, this, this, new Object[]{identity, sidsInlifeTime, schema});
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(makeJP);
            Attributes shadowAttributes = null;
            try {
                // Only msExch-style attributes known to the schema are requested.
                // getExchAttrsFromSchema builds a new list on each call, so changes made to it
                // here stay within this call.
                List<String> excangeAttrsToReturn = getExchAttrsFromSchema(schema);
                Map resourceForestDomainMap = this._connectorInstance.getADApplicationConfig().getResourceforestDomainMap();
                // Domain of the account itself; it selects the cached domain list and is compared
                // below to skip the account's own domain.
                String identityDomain = ADUtil.getDomainDNFromSearchDN(identity);
                // With no resource forest configured nothing is searched and the method returns
                // null.
                if (!Util.isEmpty(resourceForestDomainMap)) {
                    _log.debug(() -> {
                        JoinPoint makeJP2 = Factory.makeJP(ajc$tjp_31, null, null, identity);
                        try {
                            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(makeJP2);
                            String message = new StringBuilder().insert(0, "Getting shadow account details from the managed system for: ").append(identity).toString();
                            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(makeJP2, message);
                            return message;
                        } catch (Throwable th) {
                            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(makeJP2, th);
                            throw th;
                        }
                    });
                    // Gives the domains of one resource forest, chosen by
                    // getResourceForestDomainList and cached for this account domain on later
                    // calls.
                    List<DomainConfig> domainList = getResourceForestDomainList(identityDomain);
                    for (DomainConfig domain : Util.safeIterable(domainList)) {
                        String domainDN = domain.getDomainDN();
                        // The account's own domain is skipped; shadow accounts live in the resource forest
                        if (!Util.isNotNullOrEmpty(identityDomain) || !Util.isNotNullOrEmpty(domainDN) || !identityDomain.equalsIgnoreCase(domainDN)) {
                            // Reuses the cached context for the domain when there is one;
                            // setRequestControl then adds the extended DN control in GUID mode
                            // before the search.
                            LdapContext ctx = getLdapContextForDomain(domainDN);
                            setRequestControl(ctx);
                            // memberOf is left out of the returned attributes when this domain
                            // disables shadow account membership.
                            if (domain.getDisableShadowAccountMembership()) {
                                excangeAttrsToReturn.remove("memberOf");
                            }
                            _log.debug(() -> {
                                JoinPoint makeJP2 = Factory.makeJP(ajc$tjp_30, null, null, domainDN);
                                try {
                                    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(makeJP2);
                                    String message = new StringBuilder().insert(0, " Searching for shadow account details in the domain: ").append(domainDN).toString();
                                    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(makeJP2, message);
                                    return message;
                                } catch (Throwable th) {
                                    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(makeJP2, th);
                                    throw th;
                                }
                            });
                            // Returns the first entry whose msExchMasterAccountSid matches any of
                            // the account's SIDs, or null.
                            SearchResult searchResult = searchExchangeAttributes(sidsInlifeTime, domainDN, ctx, excangeAttrsToReturn);
                            // Only a hit with a non-empty name counts; otherwise the loop moves on
                            // to the next domain.
                            if (searchResult != null && Util.isNotNullOrEmpty(searchResult.getNameInNamespace())) {
                                shadowAttributes = this._connectorInstance.buildAttributesLDAPClass(searchResult.getNameInNamespace(), schema, searchResult.getAttributes());
                                if (shadowAttributes != null) {
                                    _log.debug(() -> {
                                        JoinPoint makeJP2 = Factory.makeJP(ajc$tjp_29, null, null, domainDN, identity);
                                        try {
                                            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(makeJP2);
                                            String message = new StringBuilder().insert(0, "Found shadow account details in the domain: ").append(domainDN).append(" for: ").append(identity).toString();
                                            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(makeJP2, message);
                                            return message;
                                        } catch (Throwable th) {
                                            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(makeJP2, th);
                                            throw th;
                                        }
                                    });
                                    // The full name of the search hit is stored as
                                    // distinguishedName. processShadowAccountAttibutes reads it as
                                    // the shadow DN and removes it before copying.
                                    shadowAttributes.put("distinguishedName", searchResult.getNameInNamespace());
                                    Attributes binaryAttributes = new Attributes();
                                    binaryAttributes = this._connectorInstance.processBinaryAttributes(searchResult.getAttributes());
                                    if (!Util.isEmpty(binaryAttributes) && !Util.isEmpty(shadowAttributes)) {
                                        // Binary values are merged last and replace any same-named
                                        // entries that buildAttributesLDAPClass produced.
                                        shadowAttributes.putAll(binaryAttributes);
                                    }
                                }
                                // The method returns at the first domain with a named hit, even
                                // when buildAttributesLDAPClass returned null, so later domains
                                // are not searched in that case.
                                Attributes resultAttributes = shadowAttributes;
                                Attributes exitAttributes = resultAttributes;
                                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(makeJP, exitAttributes);
                                return resultAttributes;
                            }
                        }
                    }
                }
            } catch (Exception exp) {
                // An exception thrown after shadowAttributes was assigned, for example in
                // processBinaryAttributes, still lets the partly built map be returned below.
                _log.error(() -> {
                    JoinPoint makeJP2 = Factory.makeJP(ajc$tjp_28, null, null);
                    try {
                        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(makeJP2);
                        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(makeJP2, "Exception occurred while aggregating shadow account attributes");
                        return "Exception occurred while aggregating shadow account attributes";
                    } catch (Throwable th) {
                        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(makeJP2, th);
                        throw th;
                    }
                }, exp);
            }
            Attributes resultAttributes2 = shadowAttributes;
            Attributes exitAttributes2 = resultAttributes2;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(makeJP, exitAttributes2);
            return resultAttributes2;
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(makeJP, th);
            throw th;
        }
    }

    /**
     * In GUID mode, adds the extended DN control to the context's request controls while keeping
     * the controls already there. Any exception is caught and dropped, so a failure here still
     * lets the search run without the control.
     */
    private void setRequestControl(LdapContext ctx) {
        JoinPoint makeJP = Factory.makeJP(ajc$tjp_5, this, this, ctx);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(makeJP);
            Schema groupSchema = null;
            try {
                if (this.isGroupNativeIdentityGUID) {
                    Control extendedDNControl = ExtendedDN.getExtendedDNControl();
                    List<Control> controlList = new ArrayList<>();
                    // Existing controls are copied first, so setRequestControls below replaces the
                    // array with the old controls plus the new one.
                    if (null != ctx.getRequestControls() && !Util.isEmpty(ctx.getRequestControls())) {
                        controlList.addAll(Arrays.asList(ctx.getRequestControls()));
                    }
                    // A context cached by an earlier call already carries the control.
                    if (controlList.stream().noneMatch(c -> extendedDNControl.getID().equals(c.getID()))) {
                        controlList.add(extendedDNControl);
                    }
                    // setRequestControls changes the shared context itself, so the control stays
                    // in place for later searches that reuse the cached context.
                    ctx.setRequestControls(controlList.toArray(new Control[controlList.size()]));
                }
            } catch (Exception e) {
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(makeJP, (Object) null);
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(makeJP, th);
            throw th;
        }
    }

    /**
     * Chooses the domain list of one resource forest for an account domain and caches it. With
     * several forests, the first exchange config whose account forests contain the account's
     * forest narrows the candidates to that config's exchange forest. For example, map {F1:[d1],
     * F2:[d2,d3]} with a config {exchangeForest F2, accountForests [A]} and an account in forest A
     * gives [d2,d3].
     */
    private List<DomainConfig> getResourceForestDomainList(String identityDomain) {
        JoinPoint makeJP = Factory.makeJP(ajc$tjp_6, this, this, identityDomain);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(makeJP);
            // A copy, so the pruning below leaves the configuration's own map untouched.
            Map<String, List<DomainConfig>> resourceForestDomainMap = new HashMap<>();
            List<DomainConfig> resourceForestDomainList = new ArrayList<>();
            // A cached list is returned without consulting the configuration again, so
            // configuration changes after the first call do not reach this instance.
            if (!Util.isEmpty(this._accountDomainToResourceForestMap) && this._accountDomainToResourceForestMap.containsKey(identityDomain)) {
                resourceForestDomainList = this._accountDomainToResourceForestMap.get(identityDomain);
            } else {
                if (!Util.isEmpty(this._connectorInstance.getADApplicationConfig().getResourceforestDomainMap())) {
                    resourceForestDomainMap.putAll(this._connectorInstance.getADApplicationConfig().getResourceforestDomainMap());
                }
                if (!Util.isEmpty(resourceForestDomainMap)) {
                    // With a single forest there is nothing to choose and that forest's list is
                    // used directly.
                    if (resourceForestDomainMap.size() > 1) {
                        String identityForest = this._connectorInstance.getADApplicationConfig().getForestNameFromSearchDN(identityDomain);
                        if (Util.isNotNullOrEmpty(identityForest)) {
                            Iterator exchangeConfigIterator = Util.safeIterable(this._connectorInstance.getADApplicationConfig().getExchangeConfigList()).iterator();
                            while (true) {
                                if (exchangeConfigIterator.hasNext()) {
                                    ExchangeConfig exconfObj = (ExchangeConfig) exchangeConfigIterator.next();
                                    if (exconfObj != null && Util.isNotNullOrEmpty(exconfObj.getExchangeForest())) {
                                        List<String> accountForest = exconfObj.getAccountForestList();
                                        if (!Util.isEmpty(accountForest) && accountForest.contains(identityForest)) {
                                            // When the matching config names an exchange forest
                                            // that is not a key of the map, the search stops
                                            // without pruning and the first map entry is used.
                                            if (resourceForestDomainMap.keySet().stream().noneMatch(key -> key.equalsIgnoreCase(exconfObj.getExchangeForest()))) {
                                                break;
                                            }
                                            // Keep only the exchange forest serving the account's forest
                                            resourceForestDomainMap.keySet().removeIf(key -> {
                                                JoinPoint makeJP2 = Factory.makeJP(ajc$tjp_27, null, null, exconfObj, key);
                                                try {
                                                    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(makeJP2);
                                                    boolean remove = !key.equalsIgnoreCase(exconfObj.getExchangeForest());
                                                    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(makeJP2, Conversions.booleanObject(remove));
                                                    return remove;
                                                } catch (Throwable th) {
                                                    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(makeJP2, th);
                                                    throw th;
                                                }
                                            });
                                            // Only the first matching exchange config is applied;
                                            // later configs are not examined.
                                            break;
                                        }
                                    }
                                } else {
                                    // No exchange config matched, so all forests stay as
                                    // candidates.
                                    break;
                                }
                            }
                        }
                    }
                    // The map is non-empty at this point. When no pruning happened and several
                    // forests remain, the entry taken is the one the HashMap iterates first, which
                    // follows key hashing and not configuration order.
                    Map.Entry firstEntry = resourceForestDomainMap.entrySet().iterator().next();
                    if (null != firstEntry) {
                        resourceForestDomainList = (List) firstEntry.getValue();
                        if (null == this._accountDomainToResourceForestMap) {
                            this._accountDomainToResourceForestMap = new HashMap();
                        }
                        // The cached value is the list object held in the configuration map, not a
                        // copy. An empty configuration map produces an empty list that is returned
                        // without being cached.
                        this._accountDomainToResourceForestMap.put(identityDomain, resourceForestDomainList);
                    }
                }
            }
            List<DomainConfig> returned = resourceForestDomainList;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(makeJP, resourceForestDomainList);
            return returned;
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(makeJP, th);
            throw th;
        }
    }

    /**
     * Collects schema attribute names that start with "msexch" ignoring case, or whose lowercase
     * form is in Constants.exchAttributes. For example, ["msExchMailboxGuid", "sAMAccountName"]
     * keeps msExchMailboxGuid and keeps sAMAccountName only if its lowercase form is in that set.
     * Names keep their original case in the result.
     */
    public List<String> getExchAttrsFromSchema(Schema schema) {
        JoinPoint makeJP = Factory.makeJP(ajc$tjp_7, this, this, schema);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(makeJP);
            List<String> attributesToReturn = new ArrayList<>();
            for (String attributeName : schema.getAttributeInternalOrNames()) {
                if (Util.isNotNullOrEmpty(attributeName) && (attributeName.toLowerCase().startsWith("msexch") || Constants.exchAttributes.contains(attributeName.toLowerCase()))) {
                    attributesToReturn.add(attributeName);
                }
            }
            List<String> returned = attributesToReturn;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(makeJP, attributesToReturn);
            return returned;
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(makeJP, th);
            throw th;
        }
    }

    /**
     * Uses a context from the map when one is registered for the domain DN. Otherwise a new
     * context is created and added to the map for later calls.
     */
    private LdapContext getLdapContextForDomain(String domainDN) throws ConnectorException {
        JoinPoint makeJP = Factory.makeJP(ajc$tjp_8, this, this, domainDN);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(makeJP);
            LdapContext ctx = null;
            // containsKey decides the cache hit, so a key mapped to null through setContextMap
            // returns null instead of creating a context.
            if (this._contextMap.containsKey(domainDN)) {
                ctx = this._contextMap.get(domainDN);
            } else {
                // A null context is not cached, so the next call for this domain tries to create
                // one again.
                ctx = this._connectorInstance.createContextForDN(domainDN);
                if (ctx != null) {
                    this._contextMap.put(domainDN, ctx);
                }
            }
            LdapContext returned = ctx;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(makeJP, ctx);
            return returned;
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(makeJP, th);
            throw th;
        }
    }

    /**
     * True when the application config exists and its resource-forest domain map is not empty;
     * updateResourceForestContainerFilter checks it before changing an iterator's filter.
     */
    public boolean isResourceForestConfigured() {
        JoinPoint makeJP = Factory.makeJP(ajc$tjp_9, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(makeJP);
            ADApplicationConfig appconfig = this._connectorInstance.getADApplicationConfig();
            boolean configured = null != appconfig && !Util.isEmpty(appconfig.getResourceforestDomainMap());
            boolean returned = configured;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(makeJP, Conversions.booleanObject(configured));
            return returned;
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(makeJP, th);
            throw th;
        }
    }

    /**
     * Searches one domain for the entry whose msExchMasterAccountSid equals any SID in the list,
     * using account search controls limited to exchAttrList. For example, SIDs [S1, S2] give the
     * filter
     * "(&(sAMAccountType=805306368)(msExchRecipientTypeDetails=2)(|(msExchMasterAccountSid=S1)(msExchMasterAccountSid=S2)))".
     * An empty SID list runs no search and returns null.
     */
    private SearchResult searchExchangeAttributes(List<String> sidsInlifeTime, String domainDN, LdapContext ctx, List<String> exchAttrList) throws ConnectorException, NamingException {
        JoinPoint makeJP = Factory.makeJP(ajc$tjp_10, this, this, new Object[]{sidsInlifeTime, domainDN, ctx, exchAttrList});
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(makeJP);
            SearchResult sr = null;
            SearchControls ctls = this._connectorInstance.getSearchControls("account", null);
            // Only the requested msExch-style attributes come back from the search, so the hit's
            // attribute set is limited to that list.
            ctls.setReturningAttributes(exchAttrList.toArray(EMPTY_ARRAY));
            NamingEnumeration entry = null;
            Name name = this._connectorInstance.getCompositeName(domainDN);
            String searchFilter = "";
            if (!Util.isEmpty(sidsInlifeTime)) {
                try {
                    List<String> sidFilter = new ArrayList<>();
                    Iterator<String> sidIterator = Util.safeIterable(sidsInlifeTime).iterator();
                    while (sidIterator.hasNext()) {
                        sidFilter.add(new StringBuilder().insert(0, "(msExchMasterAccountSid=").append(sidIterator.next()).append(")").toString());
                    }
                    // User mailbox accounts whose master account SID is any SID the account ever had
                    searchFilter = new StringBuilder().insert(0, "(&(sAMAccountType=805306368)(msExchRecipientTypeDetails=2)(|").append(String.join("", sidFilter)).append("))").toString();
                    // The loop stops at the first entry that has both attributes and a name. If
                    // none qualifies, sr keeps the last entry read, which may lack them, so the
                    // caller checks the name again.
                    entry = this._connectorInstance.performSearch(ctx, name, searchFilter, ctls);
                    while (true) {
                        if (!this._connectorInstance.hasMore(entry)) {
                            break;
                        }
                        sr = (SearchResult) entry.next();
                        if (null != sr && sr.getAttributes() != null && sr.getNameInNamespace() != null) {
                            break;
                        }
                    }
                } catch (ServiceUnavailableException ce) {
                    // On ServiceUnavailableException the cached context is closed, dropped and
                    // replaced by a fresh one, and the same search runs once more. If no new
                    // context can be made, the original exception is rethrown; a failure of the
                    // retried search propagates to the caller.
                    String urlFromCtx = this._connectorInstance.getURLFromContext(ctx);
                    _log.info(() -> {
                        JoinPoint makeJP2 = Factory.makeJP(ajc$tjp_26, this, this, new Object[]{domainDN, urlFromCtx, ce});
                        try {
                            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(makeJP2);
                            String message = new StringBuilder().insert(0, get_requestID()).append(" Caught ServiceUnavailableException while trying to read from : ").append(domainDN).append(" - ").append(urlFromCtx).append(" - ").append(ce.getMessage()).toString();
                            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(makeJP2, message);
                            return message;
                        } catch (Throwable th) {
                            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(makeJP2, th);
                            throw th;
                        }
                    });
                    // Retry once with a fresh connection
                    this._connectorInstance.closeContext(ctx);
                    this._contextMap.remove(domainDN);
                    ctx = null;
                    LdapContext ctxTemp = this._connectorInstance.createContextForDN(domainDN);
                    if (ctxTemp == null) {
                        throw ce;
                    }
                    ctx = ctxTemp;
                    // The new context replaces the old one in the shared map, so later lookups for
                    // this domain reuse it.
                    this._contextMap.put(domainDN, ctxTemp);
                    entry = this._connectorInstance.performSearch(ctx, name, searchFilter, ctls);
                    while (true) {
                        if (!this._connectorInstance.hasMore(entry)) {
                            // This message is logged only when the retried enumeration runs out; a
                            // qualifying entry found earlier breaks out of the loop before it.
                            _log.info(() -> {
                                JoinPoint makeJP2 = Factory.makeJP(ajc$tjp_25, this, this);
                                try {
                                    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(makeJP2);
                                    String message = new StringBuilder().insert(0, get_requestID()).append(" Successfully connected after retry.").toString();
                                    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(makeJP2, message);
                                    return message;
                                } catch (Throwable th) {
                                    ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(makeJP2, th);
                                    throw th;
                                }
                            });
                            break;
                        }
                        sr = (SearchResult) entry.next();
                        if (null != sr && sr.getAttributes() != null && sr.getNameInNamespace() != null) {
                            break;
                        }
                    }
                } finally {
                    // Runs after both the first attempt and the retry, closing whichever
                    // enumeration entry held last; close errors are only logged by
                    // closeEnumeration.
                    closeEnumeration(entry);
                    entry = null;
                }
            }
            SearchResult searchResult = sr;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(makeJP, searchResult);
            return searchResult;
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(makeJP, th);
            throw th;
        }
    }

    /**
     * Searches every domain of the shadow domain's forest for groups whose member is the shadow DN
     * and that also match the domain's configured membership filter. Returns GUIDs in GUID mode
     * when present, otherwise DNs, with no de-duplication across domains. An exception in one
     * domain stops the search and returns the groups gathered so far.
     */
    private List<String> filterShadowAccountMemberOf(String shadowAccountDN, DomainConfig shadowDomainConfig) {
        JoinPoint makeJP = Factory.makeJP(ajc$tjp_11, this, this, shadowAccountDN, shadowDomainConfig);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(makeJP);
            List<String> groupList = new ArrayList<>();
            String shadowMembershipFilter = shadowDomainConfig.getShadowAccountMembershipFilter();
            String shadowAccountForestName = shadowDomainConfig.getForestName();
            List<DomainConfig> resourceForestDomainList = null;
            try {
                new ArrayList();
                // The domain list is read from the configuration for the shadow domain's forest
                // name, not from the per-account cache used by getShadowAccountAttributes.
                if (Util.isNotNullOrEmpty(shadowAccountForestName) && !Util.isEmpty(this._connectorInstance.getADApplicationConfig().getResourceforestDomainMap())) {
                    resourceForestDomainList = (List) this._connectorInstance.getADApplicationConfig().getResourceforestDomainMap().get(shadowAccountForestName);
                }
                Iterator domainIterator = Util.safeIterable(resourceForestDomainList).iterator();
                while (domainIterator.hasNext()) {
                    DomainConfig domain = (DomainConfig) domainIterator.next();
                    String domainDN = domain.getDomainDN();
                    LdapContext ctx = getLdapContextForDomain(domainDN);
                    setRequestControl(ctx);
                    SearchResult sr = null;
                    // Group search controls are reused with only distinguishedName requested; the
                    // group DN is taken from the result name, not from the returned attribute.
                    SearchControls ctls = this._connectorInstance.getSearchControls("group", null);
                    ctls.setReturningAttributes(new String[]{"distinguishedName"});
                    // Scope value 2 is SearchControls.SUBTREE_SCOPE, so groups anywhere under the
                    // domain DN match.
                    ctls.setSearchScope(2);
                    NamingEnumeration entry = null;
                    Name name = this._connectorInstance.getCompositeName(domainDN);
                    // The shadow DN is escaped before it goes into the filter so characters in it
                    // cannot change the filter's structure.
                    String escapedShadowAccountDN = this._connectorInstance.escapeDN(shadowAccountDN);
                    // The configured filter is wrapped in one pair of parentheses, so it is
                    // expected without its own outer pair. For example, filter "cn=App*" gives
                    // "(&(objectCategory=group)(member=<escaped DN>)(cn=App*))".
                    String searchFilter = new StringBuilder().insert(0, "(&(objectCategory=group)(member=").append(escapedShadowAccountDN).append(")(").append(shadowMembershipFilter).append("))").toString();
                    try {
                        entry = this._connectorInstance.performSearch(ctx, name, searchFilter, ctls);
                        while (this._connectorInstance.hasMore(entry)) {
                            sr = (SearchResult) entry.next();
                            if (null != sr && sr.getNameInNamespace() != null) {
                                ExtendedDN extendedDN = new ExtendedDN(sr.getNameInNamespace());
                                String dn = extendedDN.getDn();
                                String groupObjectGUID = extendedDN.getObjectGUID();
                                // A group whose parsed name has no GUID falls back to its DN even
                                // in GUID mode, so one list can mix both forms.
                                if (this.isGroupNativeIdentityGUID && Util.isNotNullOrEmpty(groupObjectGUID)) {
                                    groupList.add(groupObjectGUID);
                                } else {
                                    groupList.add(dn);
                                }
                            }
                        }
                    } catch (ServiceUnavailableException ce) {
                        // Same single retry as in searchExchangeAttributes: close and drop the
                        // cached context, create a new one, rethrow the original exception if that
                        // fails, and otherwise cache it and search again.
                        String urlFromCtx = this._connectorInstance.getURLFromContext(ctx);
                        _log.debug(() -> {
                            JoinPoint makeJP2 = Factory.makeJP(ajc$tjp_24, this, this, new Object[]{domainDN, urlFromCtx, ce});
                            try {
                                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(makeJP2);
                                String message = new StringBuilder().insert(0, get_requestID()).append(" Caught ServiceUnavailableException while trying to read from : ").append(domainDN).append(" - ").append(urlFromCtx).append(" - ").append(ce.getMessage()).toString();
                                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(makeJP2, message);
                                return message;
                            } catch (Throwable th) {
                                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(makeJP2, th);
                                throw th;
                            }
                        });
                        // Retry once with a fresh connection
                        this._connectorInstance.closeContext(ctx);
                        this._contextMap.remove(domainDN);
                        ctx = null;
                        LdapContext ctxTemp = this._connectorInstance.createContextForDN(domainDN);
                        if (ctxTemp == null) {
                            throw ce;
                        }
                        ctx = ctxTemp;
                        this._contextMap.put(domainDN, ctxTemp);
                        entry = this._connectorInstance.performSearch(ctx, name, searchFilter, ctls);
                        while (this._connectorInstance.hasMore(entry)) {
                            sr = (SearchResult) entry.next();
                            if (null != sr && sr.getNameInNamespace() != null) {
                                ExtendedDN extendedDN2 = new ExtendedDN(sr.getNameInNamespace());
                                String dn2 = extendedDN2.getDn();
                                String groupObjectGUID2 = extendedDN2.getObjectGUID();
                                if (this.isGroupNativeIdentityGUID && Util.isNotNullOrEmpty(groupObjectGUID2)) {
                                    groupList.add(groupObjectGUID2);
                                } else {
                                    groupList.add(dn2);
                                }
                            }
                        }
                        _log.debug(() -> {
                            JoinPoint makeJP2 = Factory.makeJP(ajc$tjp_23, this, this);
                            try {
                                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(makeJP2);
                                String message = new StringBuilder().insert(0, get_requestID()).append(" Successfully connected after retry.").toString();
                                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(makeJP2, message);
                                return message;
                            } catch (Throwable th) {
                                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(makeJP2, th);
                                throw th;
                            }
                        });
                    } finally {
                        closeEnumeration(entry);
                        entry = null;
                    }
                }
            } catch (Exception exp) {
                // Logged at debug level only. The caller receives a partial or empty list and,
                // when it is empty, leaves the account's memberOf unchanged.
                _log.debug(() -> {
                    JoinPoint makeJP2 = Factory.makeJP(ajc$tjp_22, null, null, shadowAccountDN);
                    try {
                        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(makeJP2);
                        String message = new StringBuilder().insert(0, "Exception occurred while aggregating shadow account membership using shadowAccountMembershipFilter for the shadow account : ").append(shadowAccountDN).toString();
                        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(makeJP2, message);
                        return message;
                    } catch (Throwable th) {
                        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(makeJP2, th);
                        throw th;
                    }
                });
            }
            List<String> returned = groupList;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(makeJP, groupList);
            return returned;
        } catch (Throwable th2) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(makeJP, th2);
            throw th2;
        }
    }

    /**
     * Looks up the configuration of the shadow account's domain and returns it only when its
     * shadowAccountMembershipFilter is non-empty; otherwise returns null. The non-null result
     * selects filterShadowAccountMemberOf in the caller.
     */
    private DomainConfig isShadowMembershipFilterPresent(String shadowAccountDN) {
        JoinPoint makeJP = Factory.makeJP(ajc$tjp_12, this, this, shadowAccountDN);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(makeJP);
            DomainConfig shadowDomainConfig = null;
            String identityDomain = ADUtil.getDomainDNFromSearchDN(shadowAccountDN);
            DomainConfig shadowAccountDomainConfig = this._connectorInstance.getADApplicationConfig().getDomainConfigFromDomainDN(identityDomain);
            if (null != shadowAccountDomainConfig && Util.isNotNullOrEmpty(shadowAccountDomainConfig.getShadowAccountMembershipFilter())) {
                shadowDomainConfig = shadowAccountDomainConfig;
            }
            DomainConfig domainConfig = shadowDomainConfig;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(makeJP, shadowDomainConfig);
            return domainConfig;
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(makeJP, th);
            throw th;
        }
    }

    /**
     * For an account iterator whose base DN lies in a resource-forest domain, combines its search
     * string with a clause that excludes entries whose msExchRecipientTypeDetails is 2. For
     * example, "objectClass=user" becomes
     * "(&(objectClass=user)((|(!(msExchRecipientTypeDetails=*))(!(msExchRecipientTypeDetails=2)))))",
     * and an empty search string becomes the bare clause. Each call wraps the current string
     * again.
     */
    public void updateResourceForestContainerFilter(LDAPConnector.ContainerIterator itr) {
        JoinPoint makeJP = Factory.makeJP(ajc$tjp_13, this, this, itr);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(makeJP);
            // Only "account" iterators with a non-empty base DN are changed, and only when a
            // resource forest is configured.
            if ("account".equals(itr.getObjectType()) && isResourceForestConfigured() && Util.isNotNullOrEmpty(itr._baseDn)) {
                Map<String, List<DomainConfig>> resourceForestDomainMap = this._connectorInstance.getADApplicationConfig().getResourceforestDomainMap();
                String containerDomain = ADUtil.getDomainDNFromSearchDN(itr._baseDn);
                Iterator forestIterator = Util.safeIterable(resourceForestDomainMap.keySet()).iterator();
                loop0: while (true) {
                    if (!forestIterator.hasNext()) {
                        break;
                    }
                    String forestName = (String) forestIterator.next();
                    Iterator<DomainConfig> domainIterator = resourceForestDomainMap.get(forestName).iterator();
                    while (true) {
                        if (!domainIterator.hasNext()) {
                            break;
                        }
                        DomainConfig dconf = domainIterator.next();
                        // Matching is case-insensitive on the domain DN derived from the base DN,
                        // so a container deep in a resource domain still matches its domain entry.
                        if (containerDomain.equalsIgnoreCase(dconf.getDomainDN())) {
                            // Exclude user mailboxes from accounts in resource forest containers
                            String searchString = itr._searchString;
                            String updatedFilter = "(|(!(msExchRecipientTypeDetails=*))(!(msExchRecipientTypeDetails=2)))";
                            if (Util.isNotNullOrEmpty(searchString)) {
                                updatedFilter = new StringBuilder().insert(0, "(&(").append(searchString).append(")(").append("(|(!(msExchRecipientTypeDetails=*))(!(msExchRecipientTypeDetails=2)))").append("))").toString();
                            }
                            itr._searchString = updatedFilter;
                            // Leaves both loops at the first matching domain, so the filter is
                            // changed at most once per call.
                            break loop0;
                        }
                    }
                }
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(makeJP, (Object) null);
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(makeJP, th);
            throw th;
        }
    }

    /**
     * Closes a non-null enumeration and turns any failure into a warning, so the finally blocks
     * that call it do not replace an exception already in flight.
     */
    void closeEnumeration(NamingEnumeration enumeration) {
        JoinPoint makeJP = Factory.makeJP(ajc$tjp_14, this, this, enumeration);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(makeJP);
            try {
                if (enumeration != null) {
                    enumeration.close();
                    enumeration = null;
                }
            } catch (Exception e) {
                _log.warn(() -> {
                    JoinPoint makeJP2 = Factory.makeJP(ajc$tjp_21, this, this, e);
                    try {
                        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(makeJP2);
                        String message = new StringBuilder().insert(0, get_requestID()).append(" ").append(e.getMessage()).append(e.getMessage()).toString();
                        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(makeJP2, message);
                        return message;
                    } catch (Throwable th) {
                        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(makeJP2, th);
                        throw th;
                    }
                });
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(makeJP, (Object) null);
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(makeJP, th);
            throw th;
        }
    }

    /**
     * Reads the flag from the connector instance; this class keeps no settings of its own.
     */
    public boolean getBooleanAttribute(String name) {
        JoinPoint makeJP = Factory.makeJP(ajc$tjp_15, this, this, name);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(makeJP);
            boolean booleanAttribute = this._connectorInstance.getBooleanAttribute(name);
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(makeJP, Conversions.booleanObject(booleanAttribute));
            return booleanAttribute;
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(makeJP, th);
            throw th;
        }
    }

    /**
     * Request ID of the connector, used as a prefix in the retry and close-failure log messages.
     */
    public int get_requestID() {
        JoinPoint makeJP = Factory.makeJP(ajc$tjp_16, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(makeJP);
            int requestId = this._connectorInstance.get_requestID();
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(makeJP, Conversions.intObject(requestId));
            return requestId;
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(makeJP, th);
            throw th;
        }
    }

    /**
     * Passes the connector's application through unchanged.
     */
    public Application getApplication() {
        JoinPoint makeJP = Factory.makeJP(ajc$tjp_17, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(makeJP);
            Application app = this._connectorInstance.getApplication();
            Application exitApp = app;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(makeJP, exitApp);
            return app;
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(makeJP, th);
            throw th;
        }
    }

    /**
     * Reads the named value from the connector instance and returns it as is.
     */
    public Object getAttribute(String name) {
        JoinPoint makeJP = Factory.makeJP(ajc$tjp_18, this, this, name);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(makeJP);
            Object value = this._connectorInstance.getAttribute(name);
            Object exitValue = value;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(makeJP, exitValue);
            return value;
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(makeJP, th);
            throw th;
        }
    }

    /**
     * Returns the live map, not a copy, so a caller sees contexts added here and can close or
     * share them.
     */
    public Map<String, LdapContext> getContextMap() {
        JoinPoint makeJP = Factory.makeJP(ajc$tjp_19, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(makeJP);
            Map map = this._contextMap;
            Map exitMap = map;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(makeJP, exitMap);
            return map;
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(makeJP, th);
            throw th;
        }
    }

    /**
     * Replaces the context cache used by later lookups and retries. The map must not be null,
     * because getLdapContextForDomain calls containsKey on it, and it must accept new entries,
     * since lookups and retries put contexts into it.
     */
    public void setContextMap(Map<String, LdapContext> _contextMap) {
        JoinPoint makeJP = Factory.makeJP(ajc$tjp_20, this, this, _contextMap);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(makeJP);
            this._contextMap = _contextMap;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(makeJP, (Object) null);
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(makeJP, th);
            throw th;
        }
    }

    static {
        // Builds the join-point descriptors stored in the ajc$tjp_ fields, each naming the class,
        // member, parameter types and names, and declared exceptions that the tracing aspect
        // reports.
        Factory factory = new Factory("ResourceForestUtil.java", ResourceForestUtil.class);
        ajc$tjp_0 = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "branobex.connector.activedirectory.ResourceForestUtil", "branobex.connector.ADLDAPConnector", "connectorInstance", ""), 45);
        ajc$tjp_1 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "processShadowAccountAttibutes", "branobex.connector.activedirectory.ResourceForestUtil", "java.lang.String:branobex.object.Schema:branobex.object.ResourceObject", "identity:schema:obj", "", "void"), 77);
        ajc$tjp_10 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "searchExchangeAttributes", "branobex.connector.activedirectory.ResourceForestUtil", "java.util.List:java.lang.String:javax.naming.ldap.LdapContext:java.util.List", "sidsInlifeTime:domainDN:ctx:exchAttrList", "branobex.connector.ConnectorException:javax.naming.NamingException", "javax.naming.directory.SearchResult"), 333);
        ajc$tjp_11 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "filterShadowAccountMemberOf", "branobex.connector.activedirectory.ResourceForestUtil", "java.lang.String:branobex.connector.activedirectory.DomainConfig", "shadowAccountDN:shadowDomainConfig", "", "java.util.List"), 402);
        ajc$tjp_12 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "isShadowMembershipFilterPresent", "branobex.connector.activedirectory.ResourceForestUtil", "java.lang.String", "shadowAccountDN", "", "branobex.connector.activedirectory.DomainConfig"), 502);
        ajc$tjp_13 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "updateResourceForestContainerFilter", "branobex.connector.activedirectory.ResourceForestUtil", "branobex.connector.LDAPConnector$ContainerIterator", "itr", "", "void"), 528);
        ajc$tjp_14 = factory.makeSJP("method-execution", factory.makeMethodSig("0", "closeEnumeration", "branobex.connector.activedirectory.ResourceForestUtil", "javax.naming.NamingEnumeration", "enumeration", "", "void"), 558);
        ajc$tjp_15 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getBooleanAttribute", "branobex.connector.activedirectory.ResourceForestUtil", "java.lang.String", "name", "", "boolean"), 576);
        ajc$tjp_16 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "get_requestID", "branobex.connector.activedirectory.ResourceForestUtil", "", "", "", "int"), 585);
        ajc$tjp_17 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getApplication", "branobex.connector.activedirectory.ResourceForestUtil", "", "", "", "branobex.object.Application"), 594);
        ajc$tjp_18 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getAttribute", "branobex.connector.activedirectory.ResourceForestUtil", "java.lang.String", "name", "", "java.lang.Object"), 605);
        ajc$tjp_19 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getContextMap", "branobex.connector.activedirectory.ResourceForestUtil", "", "", "", "java.util.Map"), 609);
        ajc$tjp_2 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "processShadowAccountAttibutes", "branobex.connector.activedirectory.ResourceForestUtil", "java.lang.String:branobex.object.Schema:branobex.object.ResourceObject:branobex.object.Attributes", "identity:schema:obj:shadowAttrs", "", "void"), 92);
        ajc$tjp_20 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "setContextMap", "branobex.connector.activedirectory.ResourceForestUtil", "java.util.Map", "_contextMap", "", "void"), 613);
        ajc$tjp_21 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$closeEnumeration$11", "branobex.connector.activedirectory.ResourceForestUtil", "java.lang.Exception", "e", "", "java.lang.Object"), 563);
        ajc$tjp_22 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$filterShadowAccountMemberOf$10", "branobex.connector.activedirectory.ResourceForestUtil", "java.lang.String", "shadowAccountDN", "", "java.lang.Object"), 489);
        ajc$tjp_23 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$filterShadowAccountMemberOf$9", "branobex.connector.activedirectory.ResourceForestUtil", "", "", "", "java.lang.Object"), 481);
        ajc$tjp_24 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$filterShadowAccountMemberOf$8", "branobex.connector.activedirectory.ResourceForestUtil", "java.lang.String:java.lang.String:javax.naming.ServiceUnavailableException", "domainDN:urlFromCtx:ce", "", "java.lang.Object"), 453);
        ajc$tjp_25 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$searchExchangeAttributes$7", "branobex.connector.activedirectory.ResourceForestUtil", "", "", "", "java.lang.Object"), 380);
        ajc$tjp_26 = factory.makeSJP("method-execution", factory.makeMethodSig("1002", "lambda$searchExchangeAttributes$6", "branobex.connector.activedirectory.ResourceForestUtil", "java.lang.String:java.lang.String:javax.naming.ServiceUnavailableException", "domainDN:urlFromCtx:ce", "", "java.lang.Object"), 360);
        ajc$tjp_27 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$getResourceForestDomainList$5", "branobex.connector.activedirectory.ResourceForestUtil", "branobex.connector.activedirectory.ExchangeConfig:java.lang.String", "exconfObj:key", "", "boolean"), 274);
        ajc$tjp_28 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$getShadowAccountAttributes$4", "branobex.connector.activedirectory.ResourceForestUtil", "", "", "", "java.lang.Object"), 229);
        ajc$tjp_29 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$getShadowAccountAttributes$3", "branobex.connector.activedirectory.ResourceForestUtil", "java.lang.String:java.lang.String", "domainDN:identity", "", "java.lang.Object"), 217);
        ajc$tjp_3 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "processMemberOfList", "branobex.connector.activedirectory.ResourceForestUtil", "branobex.object.Attributes:branobex.object.Attributes:java.util.List", "attributes:shadowAttrs:userMemberOfVal", "", "void"), 157);
        ajc$tjp_30 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$getShadowAccountAttributes$2", "branobex.connector.activedirectory.ResourceForestUtil", "java.lang.String", "domainDN", "", "java.lang.Object"), 209);
        ajc$tjp_31 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$getShadowAccountAttributes$1", "branobex.connector.activedirectory.ResourceForestUtil", "java.lang.String", "identity", "", "java.lang.Object"), 190);
        ajc$tjp_32 = factory.makeSJP("method-execution", factory.makeMethodSig("100a", "lambda$processShadowAccountAttibutes$0", "branobex.connector.activedirectory.ResourceForestUtil", "java.lang.String", "identity", "", "java.lang.Object"), 95);
        // Describes the static initializer and is passed to initLogger at the end of the second
        // static block.
        ajc$tjp_33 = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "branobex.connector.activedirectory.ResourceForestUtil"), 38);
        ajc$tjp_4 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getShadowAccountAttributes", "branobex.connector.activedirectory.ResourceForestUtil", "java.lang.String:java.util.List:branobex.object.Schema", "identity:sidsInlifeTime:schema", "", "branobex.object.Attributes"), 180);
        ajc$tjp_5 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "setRequestControl", "branobex.connector.activedirectory.ResourceForestUtil", "javax.naming.ldap.LdapContext", "ctx", "", "void"), 238);
        ajc$tjp_6 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getResourceForestDomainList", "branobex.connector.activedirectory.ResourceForestUtil", "java.lang.String", "identityDomain", "", "java.util.List"), 258);
        ajc$tjp_7 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getExchAttrsFromSchema", "branobex.connector.activedirectory.ResourceForestUtil", "branobex.object.Schema", "schema", "", "java.util.List"), 303);
        ajc$tjp_8 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getLdapContextForDomain", "branobex.connector.activedirectory.ResourceForestUtil", "java.lang.String", "domainDN", "branobex.connector.ConnectorException", "javax.naming.ldap.LdapContext"), 314);
        ajc$tjp_9 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "isResourceForestConfigured", "branobex.connector.activedirectory.ResourceForestUtil", "", "", "", "boolean"), 324);
    }

    static {
        // The aspect instance is created before the logger, so localAspectOf returns a usable
        // instance for every later trace call.
        ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("branobex.connector.activedirectory.ResourceForestUtil");
        try {
            _log = ConnectorLogger.getLogger(ResourceForestUtil.class);
            EMPTY_ARRAY = new String[0];
        } catch (Throwable th) {
            // An ExceptionInInitializerError is rethrown unchanged; any other Throwable first lets
            // the aspect run initLogger and is then rethrown.
            if (th instanceof ExceptionInInitializerError) {
                throw (ExceptionInInitializerError) th;
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_33);
            throw th;
        }
        // On success the aspect's initLogger runs once with the static-initializer descriptor.
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(ajc$tjp_33);
    }

    /**
     * Returns the single aspect instance created in the static block; all trace calls in this
     * class go through it.
     */
    public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
        return ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
    }
}
