package branobex.connector;

import connector.common.logging.ConnectorLogger;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Vector;

import lotus.domino.AdministrationProcess;
import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.Name;
import lotus.domino.Session;

import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.ObjectOperation;
import branobex.object.ProvisioningResult;
import branobex.object.RpcRequest;
import branobex.object.RpcResponse;

public class LotusDomino extends AbstractIQserviceConnector
{

	private static ConnectorLogger log;

	private Session session;
	private String serverName;
	private Database database;
	private List<String> createAttributes;

	/**
	 * modify reassigns this before each full-text lookup; until then it still holds the query from
	 * an earlier request.
	 */
	private String formula;

	private DocumentCollection dc;

	/**
	 * Compared case-insensitively with "Y" and "N"; it must be non-null before modify runs a
	 * lookup.
	 */
	private String indxDb;

	/**
	 * Used as the native identity of delegated requests and as the user that rename, recertify,
	 * move and document lookup act on.
	 */
	private String userFullName;

	/**
	 * When true, lookups use database.search even if indxDb is "Y".
	 */
	boolean forceNonIndexDBSearch;

	/**
	 * Applies an account or group modify request. Account requests are either delegated to
	 * IQService, run as Domino administration requests, or written straight to the user's
	 * document; group requests are written to the group's document.
	 */
	@SuppressWarnings("unchecked")
	private void modify(AbstractRequest req) throws Exception
	{
		ProvisioningResult pr=new ProvisioningResult();

		ProvisioningPlan.AttributeRequest attrRequestOp;
		List<AttributeRequest> attrReq;
		if(req.isAccountRequest())
		{
			attrReq = req.getAttributeRequests();
			attrRequestOp = req.getAttributeRequest("Operation");

            // An "Operation" attribute request, whatever its value, sends the whole request to
            // IQService. AC_Operation and attribute edits are then not handled here.
            if(attrRequestOp != null){

            	log.debug(() -> {
                    return "if(attrRequestOp != null)";
                });
            	//we have a complex operation - delegate the whole request
            	//to IQService
                Map<String, Object> dataMap = new HashMap<String, Object>();

            	// Copy the request so we don't change the
                // request when we encrypt the passwords
            	AbstractRequest account = (AbstractRequest)getConnectorServices().deepCopy(req);

            	//fix userName --we should always use Full Name
            	account.setNativeIdentity(userFullName);

        		List<AttributeRequest> attrRequests = account.getAttributeRequests();
        		if (attrRequests != null && attrRequests.size() > 0)
        		{
        			ListIterator<AttributeRequest> iterator = attrRequests.listIterator();
        			while (iterator.hasNext())
        			{
        				AttributeRequest attrReqs = iterator.next();
                        if (attrReqs.getName().equalsIgnoreCase("IDFilePassword"))
            			{
            				log.debug(() -> {
                                return "Encrypting ID file password";
                            });

                            // Only the deep copy is changed; the caller's request keeps the plain
                            // value. The value must be non-null.
                            String encodedValue = RPCService.encode(attrReqs.getValue().toString());
                            attrReqs.setValue(encodedValue);
            			}
        			}
        		}

                dataMap.put("Request",account);

                // This is a copy, so encoding the password below does not change the connector's
                // own application attributes.
                Map<String,Object> application = new HashMap<String, Object>(getAttributes());

                if (application.get("password") != null) {
                    String encodedValue = RPCService.encode(application.get("password").toString());
                    application.put("password",encodedValue);
                }

                dataMap.put("Application",application);

            	log.debug(() -> {
                    return "Before getService();";
                });
            	RPCService service = getService();
            	log.debug(() -> {
                    return "After getService();";
                });
            	// The service name and the method name must match the handler on the IQService
            	// side.
            	RpcRequest request = new RpcRequest("LotusDominoConnector", "provision", dataMap);
            	log.debug(() -> {
                    return "Before service.execute(request);";
                });
            	RpcResponse response = service.execute(request);
            	log.debug(() -> {
                    return "After service.execute(request);";
                });
            	processResponse(response);
            	req.setResult(pr);
            } else if (attrReq != null){

                 log.debug(() -> {
                     return "Modify account";
                 });
                 // Values are matched case-sensitively. Any value other than the three below makes
                 // no change and raises no error.
                 AttributeRequest att = req.getAttributeRequest("AC_Operation");
                 if (att != null)
                 {
                     if (att.getValue().equals("Rename User"))
                     {
                         log.debug(() -> {
                             return "Inside Rename User";
                         });

                         String certifierFile 		= "";
                         String certifierPass 		= "";
                         String firstName 			= "*";
                         String lastName 			= "*";
                         String middleInitial 		= "*";
                         String orgUnit 			= "*";
                         // altCommonName is never read from the request and is always passed as
                         // "*". Other name parts keep "*" unless the request supplies them.
                         String altCommonName 		= "*";
                         String altOrgUnit 			= "*";
                         String altLanguage 		= "*";
                         boolean renameWindowsUser 	= false;

                         // If a name appears more than once, the last attribute request wins.
                         for(AttributeRequest attrRequest : attrReq)
                         {
                             if(attrRequest.getName().equalsIgnoreCase("AC_certifierFilePath"))
        	            	 {
                            	 certifierFile = (String)attrRequest.getValue();
                            	 String displaycertifierFile = certifierFile;
                            	 log.debug(() -> {
                                     return "certifierFile - " + displaycertifierFile;
                                 });
        	            	 }

                             if(attrRequest.getName().equalsIgnoreCase("AC_certifierPassword"))
        	            		certifierPass = (String)attrRequest.getValue();

                             if(attrRequest.getName().equalsIgnoreCase("AC_lastName"))
        	            	 {
                            	 lastName = (String)attrRequest.getValue();
                            	 String displaylastName = lastName;
                            	 log.debug(() -> {
                                     return "lastName - " + displaylastName;
                                 });
        	            	 }

                             if(attrRequest.getName().equalsIgnoreCase("AC_middleInitial"))
        	            	 {
                            	 middleInitial = (String)attrRequest.getValue();
                            	 String displaymiddleInitial = middleInitial;
                            	 log.debug(() -> {
                                     return "middleInitial - " + displaymiddleInitial;
                                 });
        	            	 }

                             if(attrRequest.getName().equalsIgnoreCase("AC_firstName"))
        	            	 {
                            	 firstName = (String)attrRequest.getValue();
                            	 String displayfirstName = firstName;
                            	 log.debug(() -> {
                                     return "firstName - " + displayfirstName;
                                 });
        	            	 }

                             if(attrRequest.getName().equalsIgnoreCase("AC_orgUnit"))
        	            		orgUnit = (String)attrRequest.getValue();

                             if(attrRequest.getName().equalsIgnoreCase("AC_altOrgUnit"))
        	            		altOrgUnit = (String)attrRequest.getValue();

                             if(attrRequest.getName().equalsIgnoreCase("AC_altLanguage"))
        	            		altLanguage = (String)attrRequest.getValue();

                             // Only "true", in any case, gives true; the value must be a String or
                             // the cast fails.
                             if(attrRequest.getName().equalsIgnoreCase("AC_renameWindowsUser"))
        	            		renameWindowsUser = Boolean.parseBoolean((String)attrRequest.getValue());
         	        	 }

                         // A null certifier file or password from the request throws here rather
                         // than reaching this check. Both must be non-empty before any
                         // administration process is created.
                         if(certifierFile.equalsIgnoreCase("") || certifierPass.equalsIgnoreCase(""))
                         {
                        	 log.debug(() -> {
                                 return "Certifier ID File or Password not specified";
                             });
                             throw new Exception("Certifier ID File or Password not specified");
                         }

                         AdministrationProcess adminProcess = session.createAdministrationProcess(this.serverName);
                         log.debug(() -> {
                             return "AdministrationProcess created successfully";
                         });
                         adminProcess.setCertifierFile(certifierFile);
                         adminProcess.setCertifierPassword(certifierPass);
                         String result = adminProcess.renameNotesUser(userFullName, lastName, firstName, middleInitial, orgUnit, altCommonName, altOrgUnit, altLanguage, renameWindowsUser);

                         //handle result (requestID) --implicitly it is success
                         if (!result.equalsIgnoreCase("0"))
                        	 log.info(() -> {
                                 return "User renamed successfully";
                             });
                     }
                     else if(att.getValue().equals("Recertify User"))
                     {
                         log.debug(() -> {
                             return "Inside Recertify User";
                         });

                         String certifierFile 	= "";
                         String certifierPass 	= "";

                         for(AttributeRequest attrRequest : attrReq)
                         {
                             if(attrRequest.getName().equalsIgnoreCase("AC_certifierFilePath"))
        	            	 {
                            	 certifierFile = (String)attrRequest.getValue();
                            	 String displaycertifierFile = certifierFile;
                            	 log.debug(() -> {
                                     return "certifierFile - " + displaycertifierFile;
                                 });
        	            	 }

                             if(attrRequest.getName().equalsIgnoreCase("AC_certifierPassword"))
        	            		certifierPass = (String)attrRequest.getValue();
         	        	 }

                         if(certifierFile.equalsIgnoreCase("") || certifierPass.equalsIgnoreCase(""))
                         {
                        	 log.debug(() -> {
                                 return "Certifier ID File or Password not specified";
                             });
                             throw new Exception("Certifier ID File or Password not specified");
                         }

                         AdministrationProcess adminProcess = session.createAdministrationProcess(this.serverName);
                         log.debug(() -> {
                             return "AdministrationProcess created successfully";
                         });
                         adminProcess.setCertifierFile(certifierFile);
                         adminProcess.setCertifierPassword(certifierPass);
                         String result = adminProcess.recertifyUser(userFullName);

                         if (!result.equalsIgnoreCase("0"))
                        	 log.info(() -> {
                                 return "User recertified successfully";
                             });
                     }
                     else if(att.getValue().equals("Move User"))
                     {
                         log.debug(() -> {
                             return "Inside Move User";
                         });

                         String currentCertifierFile 		= "";
                         String currentCertifierPassword 	= "";
                         String targetCertifierName 		= "";
                         String targetCertifierFilePath 	= "";
                         String targetCertifierPassword 	= "";

                         for(AttributeRequest attrRequest : attrReq)
                         {
                             if(attrRequest.getName().equalsIgnoreCase("AC_currentCertifierFilePath"))
        	            	 {
                            	 currentCertifierFile = (String)attrRequest.getValue();
                            	 String displaycurrentCertifierFile = currentCertifierFile;
                            	 log.debug(() -> {
                                     return "curentCertifierFile - " + displaycurrentCertifierFile;
                                 });
        	            	 }

                             if(attrRequest.getName().equalsIgnoreCase("AC_currentCertifierPassword"))
        	            		currentCertifierPassword = (String)attrRequest.getValue();

                             if(attrRequest.getName().equalsIgnoreCase("AC_targetCertifierName"))
        	            	 {
                            	 targetCertifierName = (String)attrRequest.getValue();
                            	 String displaytargetCertifierName = targetCertifierName;
                            	 log.debug(() -> {
                                     return "targetCertifierName - " + displaytargetCertifierName;
                                 });
        	            	 }

                             if(attrRequest.getName().equalsIgnoreCase("AC_targetCertifierFilePath"))
        	            	 {
                            	 targetCertifierFilePath = (String)attrRequest.getValue();
                            	 String displaytargetCertifierFilePath = targetCertifierFilePath;
                            	 log.debug(() -> {
                                     return "targetCertifierFilePath - " + displaytargetCertifierFilePath;
                                 });
        	            	 }

                             if(attrRequest.getName().equalsIgnoreCase("AC_targetCertifierPassword"))
        	            		targetCertifierPassword = (String)attrRequest.getValue();
         	        	 }

                         // All five values are required for either step of the move, so they are
                         // checked before the request step is posted.
                         if(currentCertifierFile.equalsIgnoreCase("") || currentCertifierPassword.equalsIgnoreCase("") || targetCertifierFilePath.equalsIgnoreCase("") || targetCertifierName.equalsIgnoreCase("") || targetCertifierPassword.equalsIgnoreCase(""))
                         {
                        	 log.error(() -> {
                                 return "Please specify Current/Target Certifier Path and Password and name of the Target Certifier";
                             });
                             throw new Exception("Please specify Current/Target Certifier Path and Password and name of the Target Certifier");
                         }

                         AdministrationProcess adminProcess = session.createAdministrationProcess(this.serverName);
                         log.debug(() -> {
                             return "AdministrationProcess created successfully";
                         });
                         adminProcess.setCertifierFile(currentCertifierFile);
                         adminProcess.setCertifierPassword(currentCertifierPassword);
                         // The move is certified with the certifier ID files set here, not through
                         // the certificate authority.
                         adminProcess.setUseCertificateAuthority(false);
                         // The move takes two steps: the request is posted under the current
                         // certifier and returns a note ID. "0" means no request was posted, so
                         // the completion step is never run.
                         String noteID = adminProcess.moveUserInHierarchyRequest(userFullName, targetCertifierName);
                         if(noteID.equalsIgnoreCase("0"))
                         {
                        	 log.debug(() -> {
                                 return "Move User in Hierarchy failed - Invalid NoteID";
                             });
                             throw new Exception("Move User in Hierarchy failed - Invalid NoteID");
                         }
                         else
                         {
                        	 // The completion step runs under the target certifier, so the same
                        	 // process is switched to the target file and password only after the
                        	 // request step has returned a note ID.
                        	 adminProcess.setCertifierFile(targetCertifierFilePath);
                        	 adminProcess.setCertifierPassword(targetCertifierPassword);
                        	 adminProcess.moveUserInHierarchyComplete(noteID);
                             log.debug(() -> {
                                 return "Move User in Hierarchy complete";
                             });
                         }
                     }
                 } //if AC_Operation is not given - modify regular simple attributes
                 else
                 {

                    	 //User FullName Attribute is tricky because of multiple formats found in FullName -
                    	 //the non-indexed search uses the canonicalized name
                 if(this.indxDb.equalsIgnoreCase("N") || forceNonIndexDBSearch)
                 {
                	 log.debug(() -> {
                         return "Before search";
                     });
                 	// The non-indexed search matches the canonical form, so an abbreviated
                 	// userFullName such as User One/Sales/Org is compared as CN=User
                 	// One/OU=Sales/O=Org.
                 	Name name = session.createName(userFullName);
                 	// Backslashes are escaped before quotes so the value stays one string literal
                 	// in the formula; the reverse order would double the backslash just added in
                 	// front of each quote. Example: a"b\c becomes "a\"b\\c".
                 	dc = database.search("FullName = \"" + String.valueOf(name.getCanonical()).replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
                 	log.debug(() -> {
                         return "After search";
                     });
                 }
                 else if(this.indxDb.equalsIgnoreCase("Y"))
                 {
            		// The full-text query uses userFullName as given rather than its canonical
            		// form, so this path only matches the format stored in FullName.
            		this.formula = "[FullName] = \"" + String.valueOf(userFullName).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        			log.debug(() -> {
                        return "Before getFTSearch";
                    });
        			dc = getFTSearch();
            		log.debug(() -> {
                        return "After getFTSearch";
                    });
                 }

                 Document doc = dc.getFirstDocument();
                 // If no document matches, nothing is changed and no error is raised.
                 if(doc != null)
                 {
					for(AttributeRequest attrRequest : attrReq)
				 	{
						String name = attrRequest.getName();
						if (null == name)
                            continue;
						// createAttributes must be non-null whenever the operation is Create.
						if ((req.getOp().equals(ObjectOperation.Create)) &&  createAttributes.contains(name))//on create, skip attributes that were already set at creation
						    continue;
						if ("Groups".equalsIgnoreCase(name)){ //skip groups
						    continue;
						}
						// The request's UserName attribute is stored in the document's FullName
						// item.
						if ("UserName".equalsIgnoreCase(name)) {
						    name = "FullName";
						}
						String op = attrRequest.getOp().toString();
						Object value = attrRequest.getValue();

						//we must get the current attribute value for when we're adding a multi-valued attribute
						@SuppressWarnings("rawtypes")
						Vector items = doc.getItemValue(name);

						if(value instanceof String)
						{
							// For a String value, only Add and Set change the item.
							if(op.equalsIgnoreCase("Add"))
							{
								items.add(value);
								doc.replaceItemValue(name, items);
							}
							else if(op.equalsIgnoreCase("Set"))
								doc.replaceItemValue(name, value);
						}
						if(value instanceof List)
						{
							List<?> listValue = (List<?>) value;
							@SuppressWarnings({ "unchecked", "rawtypes" })
							Vector vectorValue = new Vector(listValue);
							// on modify or create we always just override what's there. on add
							// just add from here
							if(op.equalsIgnoreCase("Add"))
							{
								// On Add the new values come first, then the current ones, and
								// duplicates are kept. Example: current [a, b], add [c, a] gives
								// [c, a, b, a].
								vectorValue.addAll(items);
							}
							doc.replaceItemValue(name, vectorValue);
						}

						//implicitly removing the attribute
						if(value == null)
							doc.replaceItemValue(name, "");

						// The document is saved after each attribute, so a failure partway through
						// leaves the earlier attributes saved.
						if(!doc.save())
						{
							log.error(() -> {
                                return "Failed to save document after updation";
                            });
							throw new ConnectorException("Failed to save document after updation");
						}
				 	}
				}
                 }
            }
	    }
	    else if(req.isGroupRequest())
	    {
           attrReq = req.getAttributeRequests();
           if (attrReq != null){

               log.debug(() -> {
                   return "Modify group";
               });

               if(this.indxDb.equalsIgnoreCase("N") || forceNonIndexDBSearch)
               {
              	 log.debug(() -> {
                     return "Before search";
                 });
             	// String.valueOf turns a null native identity into the literal text "null" rather
             	// than throwing.
             	dc = database.search("ListName = \"" + String.valueOf(req.getNativeIdentity()).replace("\\", "\\\\").replace("\"", "\\\"") + "\"");

             	log.debug(() -> {
                     return "After search";
                 });
             }
             else if(this.indxDb.equalsIgnoreCase("Y"))
             {
            	this.formula =  "[ListName] = \"" + String.valueOf(req.getNativeIdentity()).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";

            	log.debug(() -> {
                    return "Before getFTSearch";
                });

            	dc = getFTSearch();

            	log.debug(() -> {
                    return "After getFTSearch";
                });

             }
               Document doc = dc.getFirstDocument();
               if(doc != null)
               {
                   for(AttributeRequest attrRequest : attrReq)
                   {
                	   //skip attributes that we've already added
       				   if ((req.getOp().equals(ObjectOperation.Create)) &&  createAttributes.contains(attrRequest.getName()))//on create, skip attributes that were already set at creation
       					    continue;

                	   //if the attribute is a group type attribute use a number instead of a string
                	   if(attrRequest.getName().equalsIgnoreCase("GroupType"))
                	   {
                		   // Known labels are turned into their codes without regard to case; any
                		   // other value is written unchanged. The value must be a String.
                		   String value = (String)attrRequest.getValue();
                		   if(value.equalsIgnoreCase("Multi-purpose")) value = "0";
                		   if(value.equalsIgnoreCase("Mail only")) value = "1";
                		   if(value.equalsIgnoreCase("Access Control List only")) value = "2";
                		   if(value.equalsIgnoreCase("Deny List only")) value = "3";
                		   if(value.equalsIgnoreCase("Servers only")) value = "4";
                		   doc.replaceItemValue(attrRequest.getName(), value);
                		   if(!doc.save())
                            {
                                log.debug(() -> {
                                    return "Failed to save document after updation";
                                });
                                throw new ConnectorException("Failed to save document after updation");
                            }
                	   }
                	   else
                	   {
                	       // Group values are written as given, so every operation replaces the
                	       // item; nothing is merged with current values.
                	       doc.replaceItemValue(attrRequest.getName(), attrRequest.getValue());
                	   }

                        if(!doc.save())
                        {
                            log.error(() -> {
                                return "Failed to save document after updation";
                            });
                            throw new ConnectorException("Failed to save document after updation");
                        }
                   }
               }
            }
	   }
	}

}
