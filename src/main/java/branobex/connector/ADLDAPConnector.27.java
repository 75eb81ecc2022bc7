package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import branobex.connector.activedirectory.ADUtil;
import branobex.connector.activedirectory.Constants;
import branobex.object.Attributes;
import branobex.object.ProvisioningPlan;
import branobex.object.RpcResponse;
import branobex.tools.GeneralException;

/**
 * Adds Active Directory handling on top of LDAPConnector: memberOf values are rewritten to group
 * DNs, special request arguments become attribute requests, and accountExpires is converted both
 * ways between the raw number and a date string.
 */
public class ADLDAPConnector extends LDAPConnector {
  private static ConnectorLogger _log;

  // Attribute for Account Expires used in creating Date Format
  public static String ATTR_ACCOUNT_EXPIRES;

  Map<String, Object> _memberOfMapping;

  /**
   * Copies per-attribute results from the "returnRequest" in the response onto the original
   * attribute requests. Nothing is copied when the response has no such request or it has no
   * attribute requests. Attributes named in excludeAttributesFromProvisioning (case-insensitive)
   * get no result.
   */
  private void setAttributeLevelResult(ProvisioningPlan.AbstractRequest objectReq, RpcResponse response, boolean throwError, String defaultError) throws GeneralException, ConnectorException {

    ProvisioningPlan.AbstractRequest objectReqResponse = null;
    if (response.getResultAttributes() != null) {
      objectReqResponse = (ProvisioningPlan.AbstractRequest) response.getResultAttributes().get("returnRequest");
    }

    List attrReqs = objectReq.getAttributeRequests();
    if ((attrReqs != null) && (objectReqResponse != null)) {
      List<ProvisioningPlan.AttributeRequest> attrReqsResponse = objectReqResponse.getAttributeRequests();

      if ((attrReqsResponse != null) && (attrReqsResponse.size() > 0)) {
        ListIterator itrAttrReqsResponse = attrReqsResponse.listIterator();
        ListIterator itrAttrReqs = attrReqs.listIterator();

        List excludeAttributesFromProvisioning = (List)Util.safeIterable(getAttributes().getList("excludeAttributesFromProvisioning"));

        // Both lists are walked in step, so the original list must have at least as many entries
        // as the response list.
        while (itrAttrReqsResponse.hasNext()) {
          ProvisioningPlan.AttributeRequest attrReqResp = (ProvisioningPlan.AttributeRequest)itrAttrReqsResponse.next();
          ProvisioningPlan.AttributeRequest attrReq = (ProvisioningPlan.AttributeRequest)itrAttrReqs.next();

          if (isEqualAttrReq(attrReqResp, attrReq)) {
            ProvisioningPlan.AttributeRequest attributeRequest = attrReq;
            ProvisioningPlan.AttributeRequest attributeRequestResponse = attrReqResp;
            boolean excludeAttr = excludeAttributesFromProvisioning.stream().anyMatch((attr) -> attributeRequestResponse.getName().toLowerCase().equals(((String) attr).toLowerCase()));

            if(!excludeAttr) {
              setAttrReqResult(attributeRequestResponse, attributeRequest, response, throwError, defaultError);
            }
          } else {
            // When the entries at the same position differ, the original list is searched from the
            // end, and only the last equal request gets the result.
            for (int i = attrReqs.size() - 1; i >= 0; i--) {
              ProvisioningPlan.AttributeRequest temp = (ProvisioningPlan.AttributeRequest) attrReqs.get(i);
              if (isEqualAttrReq(attrReqResp, temp)) {
                ProvisioningPlan.AttributeRequest tempAttributeRequest = temp;
                boolean excludeAttrTemp = excludeAttributesFromProvisioning.stream().anyMatch((attr) -> attrReqResp.getName().toLowerCase().equals(((String) attr).toLowerCase()));

                if(!excludeAttrTemp) {
                  setAttrReqResult(attrReqResp, tempAttributeRequest, response, throwError, defaultError);
                }

                break;
              }
            }
          }
        }
      }
    }
  }

  /**
   *  Replaces the value of the memberOF attribute request's value with the groups DN.
   * @param req The object to be updated post retrieval from the System.
   * @param entitlementValueMap The map containing the details like DN for a Group.
   * <pre>
   *     { guid1, { distinguishedName, DN for the group }}
   *     { guid2, { distinguishedName, DN for the group }}
   *     { guid3, { distinguishedName, DN for the group }}
   * </pre>
   * @throws Exception
   */
  private void updateEntitlementProvisioningAttrRequests(ProvisioningPlan.AbstractRequest req, Map<String, Object> entitlementValueMap) throws Exception {
    _log.debug(() -> get_requestID() + " Updating the entitlement provisioning requests with the groups DN. Metadata received " +
            "in the request: " +  entitlementValueMap);

    // Each memberOf request is removed and re-added at the end with its value replaced by a list
    // of DNs. A request whose value is null is removed and not added back.
    List<ProvisioningPlan.AttributeRequest> attrreqs = req.getAttributeRequests("memberOf");
    for (ProvisioningPlan.AttributeRequest attrreq : (Iterable<ProvisioningPlan.AttributeRequest>)Util.safeIterable(attrreqs)) {
      if(null != attrreq) {
        req.remove(attrreq);
        final Object valueObj = attrreq.getValue();
        if(null != valueObj) {
          List<String> groupDNs = new ArrayList<>();
          List<String> groupGUIDs = new ArrayList<>();

          //get all the memberOf values from the attribute request.
          //these can be either a single string value or a list of group guids.
          if (valueObj instanceof String) {
            groupGUIDs.add(Util.otos(valueObj));
          } else if (valueObj instanceof List) {
            groupGUIDs.addAll(Util.otol(valueObj));
          }

          for (String groupGUID : groupGUIDs) {
            // Metadata wins. The managed system is asked only when the GUID is missing from the
            // map or its distinguishedName is empty.
            boolean callFallBack = true;

            /* If map is there with all the groups GUID and contains the requested group GUID */
            if(entitlementValueMap.containsKey(groupGUID)) {
              Map<String, Object> m = Util.otom(entitlementValueMap.get(groupGUID));
              if(!Util.isEmpty(m) && m.containsKey("distinguishedName") && Util.isNotNullOrEmpty(Util.otos(m.get("distinguishedName")))) {
                final String dn = Util.otos(m.get("distinguishedName"));
                groupDNs.add(dn);
                _log.debug(() -> get_requestID() + " Received DN for guid: " + groupGUID + " from the metadata. DN is: " + dn);
                callFallBack = false;
              }
            }

            if(callFallBack) {
              _log.debug(() -> get_requestID() + " DN for the guid not present in metadata. Fetching the DN for: " + groupGUID + " from the managed system");

              String dn = null;

              try {
                // A value that is not an objectGUID is used as-is, as if it were already a DN.
                if (ADUtil.isObjectGUID(groupGUID)) {
                  dn = ADUtil.getDNFromObjectGUID(groupGUID, this);
                } else {
                  dn = groupGUID;
                }
              } catch (ObjectNotFoundException e) {
                // The lookup message, if any, comes first and the GUID is appended. The result is
                // rethrown, so one unresolved group stops the whole update.
                String errorMessage = (Util.isNullOrEmpty(e.getMessage()) ? "" : e.getMessage()) +
                        "Failed to figure the DN for the given group objects' objectGUID: " + groupGUID + ".";
                throw new Exception(errorMessage, e);
              }

              // An empty DN is skipped quietly, so the DN list can be shorter than the GUID list.
              if (Util.isNotNullOrEmpty(dn)) {
                String loggingDN = dn;
                _log.debug(() -> get_requestID() + " Received DN for guid: " + groupGUID + " from the managed system. DN is: " + loggingDN);
                groupDNs.add(dn);
              }
            }
          }

          if(null == _memberOfMapping) {
            _memberOfMapping = new HashMap<>();
          }

          // The key is the original value as a string (a whole list when the value was a list),
          // mapped to the resolved DNs.
          _memberOfMapping.put(Util.otos(valueObj), groupDNs);
          attrreq.setValue(groupDNs);
          req.add(attrreq);
        }
      }
    }
  }

  /**
   * Method will process the account requests which are confirmed as special attributes ,  and add them to the existing attribute requests.
   * @param req
   */
  private void setSpecialAttstoAttrReq(ProvisioningPlan.AbstractRequest req) {
    Attributes<String, Object> accountRequestAtts = req.getArguments();
    List<ProvisioningPlan.AttributeRequest> attributeRequestList = new ArrayList<ProvisioningPlan.AttributeRequest>();
    //Checking if there are any special attributes present in the account request
    if (!Util.isEmpty(accountRequestAtts)) {
      for (Map.Entry<String, Object> entry : Util.safeIterable(accountRequestAtts.entrySet())) {
        String spclAttrKeyFromAcntReq = entry.getKey();
        // Keys are matched in lower case. Matching arguments become Add requests placed before the
        // existing attribute requests. The list is replaced only if at least one argument matched.
        if (Constants.ACCOUNT_REQUEST_SPECIAL_ATTRIBUTES.contains(spclAttrKeyFromAcntReq.toLowerCase())) {
          ProvisioningPlan.AttributeRequest attributeRequestObj = new ProvisioningPlan.AttributeRequest(spclAttrKeyFromAcntReq, ProvisioningPlan.Operation.Add, entry.getValue());
          attributeRequestList.add(attributeRequestObj);
        }
      }
      if(!Util.isEmpty(attributeRequestList)) {
        _log.debug(() -> get_requestID() + " Processing special attribute requests detected in the original request");
        //if there were special attributes then we add the existing attributes to the list and reset the attributes requests
        List<ProvisioningPlan.AttributeRequest> existingAttributesList = req.getAttributeRequests();
        if(!Util.isEmpty(existingAttributesList)) {
          attributeRequestList.addAll(existingAttributesList);
        }
        req.setAttributeRequests(attributeRequestList);
      }
    }
  }

  /**
   *
   * @param value
   * @param timeZone
   * @return the accountExpires value as String
   * @throws ConnectorException
   */
  private String handleAccountExpire(Object value, String timeZone) throws ConnectorException {
    String accountExpire;
    // An empty value or "never" (any case) maps to Long.MAX_VALUE, which Active Directory reads as
    // never expiring.
    if (Util.isNullOrEmpty(Util.otos(value)) || ("never".equals(Util.otos(value).toLowerCase()))) {
      accountExpire = "9223372036854775807";
    } else {

        // A value containing "M" is treated as a date string and converted with the time zone. Any
        // other value is passed through unchanged as a raw number.
        if(Util.otos(value).contains("M")) {
            accountExpire = ADUtil.convertDateToMSNano(Util.otos(value),timeZone);
        } else {
            if (null != timeZone && !(timeZone.toLowerCase().equals("epoch"))) {
                _log.debug(() -> get_requestID() + " Configured timeZone is not epoch and Account Expire in attribute request is in epoch !!!");
            }
            accountExpire = Util.otos(value);
        }
    }
    return accountExpire;
  }

  /**
   * Check for the date format for accountExpires in the Provisioning Request and set the same to the configured date format
   *
   * @param objectReq
   * @param timeZone
   */
  private void updateDateInRequest(ProvisioningPlan.AbstractRequest objectReq, String timeZone) {

    if (null != objectReq) {
      try {
        List<ProvisioningPlan.AttributeRequest> attrRequests = objectReq.getAttributeRequests();
        for (ProvisioningPlan.AttributeRequest attrRequest : Util.safeIterable(attrRequests)) {
          if ((null != attrRequest) && (ATTR_ACCOUNT_EXPIRES.equalsIgnoreCase(attrRequest.getName()))) {
            if (null != attrRequest.getValue()) {
              String value = attrRequest.getValue().toString();
              // Reverse of handleAccountExpire: Long.MAX_VALUE or 0 become "never", and other
              // numeric values become a date in the time zone.
              if(Util.isNotNullOrEmpty(value) && ("9223372036854775807".equals(value)|| "0".equals(value))){
                attrRequest.setValue("never");
              } else if(isValidExpiryTime(value)){
                attrRequest.setValue(ADUtil.convertMSNanoToDate(value, timeZone));
              }
            }
            // Only the first accountExpires request is converted.
            break;
          }
        }
      } catch (Exception ex) {
        _log.info(() -> get_requestID() + " Failed to set accountExpires in Date format in Provisioning Request");
      }
    }
  }

  /**
   * Method to validate Expiry time provided for accountExpiry
   *
   * @param value
   * @return boolean
   */
  private boolean isValidExpiryTime(String value) {
    boolean valid = false;
    // True only for a value that is non-empty, not a never-expires marker, has no "M", and parses
    // as a long. For example, "132000000000000000" is valid and "0" or "abc" is not.
    if(Util.isNotNullOrEmpty(value) && !"9223372036854775807".equals(value) && !"0".equals(value)) {

        if(!value.contains("M")) {
            try {
                Long.parseLong(value);
                valid = true;
            } catch (NumberFormatException nfe) {
                _log.warn(() -> get_requestID() + " Expiry Time provided can not be parsed in to Long :" + value);
            }
        }
    }
    return valid;
  }

}
