package branobex.connector;

import connector.common.Util;
import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchResult;

import branobex.connector.activedirectory.ExtendedDN;

public class ADLDAPConnector
  extends LDAPConnector
{

  private static ConnectorLogger _log;

  /**
   * Key of the DN in the attributes of a resolved foreign user
   **/
  public static String ATTR_DN;

  /**
   * Key of the objectGUID in the attributes of a resolved foreign user
   **/
  public static String ATTR_OBJECT_GUID;

  /**
   *
   * Iterator class to get object with its all attributes inside object.
   */
  public class DirSyncIterator extends AbstractObjectIterator<branobex.object.ResourceObject> {
    ArrayList<String> _accountContainerList;
    Map<ExtendedDN, List<ExtendedDN>> _addUsersMembershipList;
    Map<ExtendedDN, List<ExtendedDN>> _removeUsersMembershipList;
    boolean _isFspOnlyDomain;
    boolean _groupMembershipPreload;

    /**
     * Collects the members added to and removed from a group in a delta,
     * keyed by "membersAdded" and "membersRemoved".
     */
    private HashMap<String, List<ExtendedDN>> processDeltaGroupMembership(
      SearchResult groupObject, ExtendedDN grounEXTDn,
      boolean onlyFsps) {
      String groupDN = grounEXTDn.getDn();
      _log.debug(()->{ return get_requestID() + " Processing membership changes for the group : " + groupDN;
      });

      javax.naming.directory.Attributes attrs = groupObject.getAttributes();
      List<ExtendedDN> listOfAddedDn = new ArrayList<>();
      List<ExtendedDN> listOfRemovedDn = new ArrayList<>();
      // The value added under range=1-1 is read as members added to the group, and the value under
      // range=0-0 is read as members removed; each value is an extended DN string.
      Attribute membersAdded = attrs.get("member;range=1-1");
      Attribute membersRemoved = attrs.get("member;range=0-0");
      NamingEnumeration changes = null;
      boolean isResourceForestGroup = false;

      // Only a group whose DN is non-empty and lies in a resource forest is flagged. For such a
      // group, foreign members are resolved only when the application sets
      // supportFSPsFromResourceForest.
      if (Util.isNotNullOrEmpty(groupDN) && isObjectFromResourceForest(
        groupDN)) {
        isResourceForestGroup = true;
      }
      HashMap<String, List<ExtendedDN>> changedGroupMebMap = new HashMap<>();
      try {
        if (membersAdded != null) {
          changes =  membersAdded.getAll();
          if (changes != null) {
            while (changes.hasMore()) {
              Object val = changes.next();
              // The raw value is parsed as an extended DN, and from here on val holds its plain
              // DN. val is later set to null to mark a rejected member.
              ExtendedDN extDnMember = new ExtendedDN(val.toString());
              val = extDnMember.getDn();
              boolean isUserWithinScope = false;
              if (getUtility().isForeignUser(val.toString())) {
                // Checks if Settings has disableFspAggregation flag is set to false i.e. Foreign Membership can be processed or not.
                if (getUtility().isForeignMembershipLoadingEnabled()) {
                  // If foreign user belongs to a resource forest and supportFSPsFromResourceForest flag is not set to true,
                  // then we will not process it
                  if (!isResourceForestGroup || getApplication().getBooleanAttributeValue("supportFSPsFromResourceForest")) {
                    _log.debug(()->{ return get_requestID() + " Resolving User account for SID: "
                      + extDnMember.getDn();
                    });
                    Map userAttrs =
                      (Map) getUtility().resolveUserIdentifier(val);

                    if (Util.isEmpty(userAttrs)) {
                      _log.warn(()->{ return get_requestID()
                        + " Unable to resolve account for SID: "
                        + extDnMember.getDn();
                      });
                      val = null;
                    } else {
                      // The foreign member's DN and objectGUID are overwritten with those of the
                      // resolved account, so the lists hold the resolved account, not the foreign
                      // entry.
                      val = userAttrs.get(ATTR_DN);
                      extDnMember.setDn(val.toString());
                      extDnMember.setObjectGUID(
                        (String) userAttrs.get(ATTR_OBJECT_GUID));
                      // A resolved foreign member is accepted without the container scope check
                      // that local members must pass.
                      isUserWithinScope = true;
                    }
                  } else {
                    _log.diag(()->{ return get_requestID()
                      + "FSPs aggregation from the Resource Forest Domains are disabled by "
                      + "default, discarding interception";
                    });
                    val = null;
                  }
                } else {
                  _log.debug(()->{ return get_requestID() + " "
                    + "disableFspAggregation" + " is set to 'false' "
                    + "hence rejecting Foreign User having SID: "
                    + extDnMember.getDn();
                  });
                  val = null;
                }
              } else {
                // In an FSP-only domain, or when onlyFsps is requested, every non-foreign member
                // is rejected, whatever its container.
                if (_isFspOnlyDomain || onlyFsps) {
                  isUserWithinScope = false;
                } else {
                  isUserWithinScope = isWithinScope(val.toString(),
                    _accountContainerList);
                }
              }
              if (null != val && isUserWithinScope) {
                listOfAddedDn.add(extDnMember);
                _log.debug(()->{ return get_requestID()
                  + " Member added : " + extDnMember.getDn();
                });
              } else {
                if (val == null) {
                  _log.debug(()->{ return get_requestID()
                    + " Member addition rejected because  : null";
                  });
                } else {
                  _log.debug(()->{ return get_requestID()
                    + " Member addition rejected because  : out of scope";
                  });
                }

              }
            }
            // The key is put only after the whole enumeration is read. If the attribute is absent,
            // or reading it fails, "membersAdded" is missing from the map. If every member is
            // rejected, the key maps to an empty list.
            changedGroupMebMap.put("membersAdded", listOfAddedDn);
          }
        }
      } catch (NamingException e) {
        // The error is logged, not rethrown, so processing goes on with the removed members.
        // Members collected before the failure stay in listOfAddedDn and still reach the
        // membership map below.
        _log.error(()->{ return get_requestID()
          + " Error occurred while processing attribute member;range=1-1";
        },e);
      }
      try {
        if (membersRemoved != null) {
          changes = membersRemoved.getAll();
          if (changes != null) {
            while (changes.hasMore()) {
              Object val = changes.next();
              ExtendedDN extDnMember = new ExtendedDN(val.toString());
              val = extDnMember.getDn();
              boolean isUserWithinScope = false;
              // Removed members go through the same foreign-user, resource-forest and scope rules
              // as added ones. This keeps an add and a later remove of the same member consistent.
              if (getUtility().isForeignUser(val.toString())) {
                // Checks if Settings has disableFspAggregation flag is set to false i.e. Foreign Membership can be processed or not.
                if (getUtility().isForeignMembershipLoadingEnabled()) {
                  _log.debug(()->{ return get_requestID()
                    + " Resolving User account for SID: " + extDnMember.getDn();
                  });
                  // If foreign user belongs to a resource forest and supportFSPsFromResourceForest flag is not set to true,
                  // then we will not process it
                  if (!isResourceForestGroup || getApplication().getBooleanAttributeValue(
                      "supportFSPsFromResourceForest")) {
                    Map userAttrs =
                      (Map) getUtility()
                        .resolveUserIdentifier(val);

                    if (Util.isEmpty(userAttrs)) {
                      _log.warn(()->{ return get_requestID()
                        + " Unable to resolve account for SID: "
                        + extDnMember.getDn();
                      });
                      val = null;
                    } else {
                      val = userAttrs.get(ATTR_DN);
                      extDnMember.setDn(val.toString());
                      extDnMember.setObjectGUID(
                        (String) userAttrs.get(ATTR_OBJECT_GUID));
                      isUserWithinScope = true;
                    }
                  } else {
                    _log.diag(()->{ return get_requestID()
                      + "FSPs aggregation from the Resource Forest Domains are disabled "
                      + "by default, discarding interception";
                    });
                    val = null;
                  }
                } else {
                  _log.debug(()->{ return get_requestID() + " "
                    + "disableFspAggregation" + " is set to 'false' "
                    + "hence rejecting Foreign User having SID: "
                    + extDnMember.getDn();
                  });
                  val = null;
                }
              } else {
                if (_isFspOnlyDomain || onlyFsps) {
                  isUserWithinScope = false;
                } else {
                  isUserWithinScope = isWithinScope(val.toString(),
                    _accountContainerList);
                }
              }
              if (null != val && isUserWithinScope) {
                listOfRemovedDn.add(extDnMember);
                _log.debug(()->{ return get_requestID()
                  + " Member removed : " + extDnMember.getDn();
                });
              } else {
                if (val == null) {
                  _log.debug(()->{ return get_requestID()
                    + " Member addition rejected because  : null";
                  });
                } else {
                  _log.debug(()->{ return get_requestID()
                    + " Member addition rejected because  : out of scope";
                  });
                }
              }
            }
            // As with "membersAdded", this key is present only when the range=0-0 attribute was
            // read to the end.
            changedGroupMebMap.put("membersRemoved", listOfRemovedDn);
          }
        }
      } catch (NamingException e) {
        // A failure here is logged, and the members removed so far are still used below.
        _log.error(()->{ return get_requestID()
          + " Error occurred while processing attribute member;range=0-0";
        },e);
      }

      /***
       * Maintains a list of add and removes Members mapped in memory to be
       * updated with the users after all changes have been aggregated.
       * */
      if(_groupMembershipPreload) {
        // With preload on, the caller gets the per-group changes, and the per-member maps of this
        // iterator are left untouched.
        return changedGroupMebMap;
      }
      if (listOfAddedDn.isEmpty() ==  false) {
        for (ExtendedDN edn : Util
          .safeIterable(listOfAddedDn)) {
          // A member keeps one list that collects every group it was added to in this delta. For
          // example, a member added to groups G1 and G2 ends up mapped to [G1, G2].
          if (this._addUsersMembershipList
            .containsKey(edn)) {
            List<ExtendedDN> existingMemberOf =
              this._addUsersMembershipList
                .get(edn);
            if (existingMemberOf != null) {
              existingMemberOf.add(grounEXTDn);
            } else {
              existingMemberOf = new ArrayList<>();
              existingMemberOf.add(grounEXTDn);
            }
          } else {
            List<ExtendedDN> memberOfList =
              new ArrayList<ExtendedDN>();
            memberOfList.add(grounEXTDn);
            this._addUsersMembershipList.put(edn,
              memberOfList);
          }
        }
      }

      // Removals are tracked in their own map. A member can then appear in both maps when it was
      // added to one group and removed from another.
      if (listOfRemovedDn.isEmpty() == false) {
        for (ExtendedDN edn : Util
          .safeIterable(listOfRemovedDn)) {
          if (this._removeUsersMembershipList
            .containsKey(edn)) {
            List<ExtendedDN> existingMemberOf =
              this._removeUsersMembershipList
                .get(edn);
            if (existingMemberOf != null) {
              existingMemberOf.add(grounEXTDn);
            } else {
              existingMemberOf = new ArrayList<>();
              existingMemberOf.add(grounEXTDn);
            }
          } else {
            List<ExtendedDN> memberOfList =
              new ArrayList<ExtendedDN>();
            memberOfList.add(grounEXTDn);
            this._removeUsersMembershipList.put(edn,
              memberOfList);
          }
        }
      }

      return changedGroupMebMap;
    }
  }
}
