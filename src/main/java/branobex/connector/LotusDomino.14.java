package branobex.connector;

import connector.common.logging.ConnectorLogger;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import lotus.domino.AdministrationProcess;
import lotus.domino.DateTime;
import lotus.domino.NotesException;
import lotus.domino.Registration;
import lotus.domino.Session;

import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.tools.Util;

/**
 * Connector that registers Domino users through a Registration object and creates distribution
 * lists through AdminP, using the session and server held in these fields.
 */
public class LotusDomino extends AbstractIQserviceConnector {

	private String serverName;
	private Session session;
	/**
	 * Rebuilt on every create call. It holds the request attribute names that create consumed, in
	 * request order.
	 */
	private List<String> createAttributes;
	/**
	 * Set only when a FullName attribute is present. It is used in log and error messages.
	 */
	private String userFullName;
	private static ConnectorLogger log;
	
	/**
	 * This method provisions users or distribution lists to Domino 
	 * @param request
	 * @throws ConnectorException
	 */
	@SuppressWarnings("unchecked")
	private void create(AbstractRequest request) throws ConnectorException {
		
		// server on which we are going to create the object
		String server = "";
		// certifier ID file
		String certIDFile = "";
		// type of the ID: flat, hierarchical, certifier
		String idType = "";
		// minimum length of user password
		String minPasswordLen = "";
		// whether the ID file will be stored in north american format
		String northAmerican = "";
		//whether the new user is a roaming user
		String roamingUser = "";
		// the amount of time until ID expires
		String expirePeriod = "";
		// the file name to log registration results
		String registrationLog = "";
		// whether o store id in addressbook
		String storeIDinAddressbook = "";
		// whether to create mail db
		String createMailDb = "";
		// whether to store id in mail file
		String storeIDinMailFile = "";
		// path to store user ID files
		String idFilePath = "";
		// users last name
		String lastName = "";
		// mail server to create the mailfile on
		String mailServer = "";
		// first name of the user
		String firstName = "";
		// middle initial of the user
		String middleInitial = "";
		// user password to access id
		String certPassword = "";
		// mail file name
		String mailFile = "";
		// enforce unique short name
		String uniqueShortName = "";
		// internet email
		String mailInternetAddress = "";
		// mail system type (NOTES, POP, IMAP etc)
		String mailSystem = "";
		// user specific mail db template name
		String mailTemplateName = "";
		// name of the policy to apply to the person
		String policyName = "";
		// whether synch internet password
		String synchInternetPassword = "";
		// forwarding address
		String mailForwardingAddress = "";
		// password for the user ID file
		String userIDFilePassword = "";		
		// ACL manager for mail file
		String mailACLManager = "";
		// shortname to use for the new user
		String shortName = "";
		// type of access to give users mail file
		String mailOwnerAccess = "";
		// mail quota size limit
		String mailQuotaSizeLimit = "";
		// mail quota warning threshold
		String mailQuotaWarningThreshold = "";		
		// "Y" turns on the certificate authority process, which then requires certName.
		String isCAEnabled = "";
		// Required when UseCAProcess is "Y".
		String certName = "";
		// roaming user cleanup period
		String roamingCleanupPeriod = "";
		// One of the four cleanup names handled below. It is applied only for roaming users.
		String roamingCleanupSetting = "";
		// roaming server
		String roamingServer = "";
		// roaming directory
		String roamingSubdir = "";
		
		// Within these lists and throughout the method, an empty string means "not provided", and
		// the matching setter is skipped. Boolean flags take effect only on "Y" (or "N" for
		// northAmerican).
		List<String> mailReplica = new ArrayList<String>();
		Vector<String> mailReplicaServer = new Vector<String>();
		List<String> group = new ArrayList<String>();
		
		Registration reg = null;
		
		// names of the attributes used by this create request
		createAttributes = new ArrayList<String>();
			
		// NotesException is caught first so its text becomes the message. Everything else,
		// including the ConnectorExceptions thrown inside, is wrapped by the second catch.
		try {

			// Every value below is cast to String (except Groups and MailReplicaServer). A value
			// of another type throws ClassCastException, which the outer catch wraps. If the same
			// name appears twice, the later value wins.
			List<AttributeRequest> reqAttributes = request.getAttributeRequests();
						
			if(request.isGroupRequest()) {
				// this is a distribution list creation request
				String displayGroupName = "";
				AdministrationProcess ap;
							
				// A group request with no attributes is rejected before any Domino call is made.
				if(Util.size(reqAttributes)==0) {
					throw new Exception("ObjectRequest for ["+request.getApplication()+"] did not have any attribute requests.");
				} 
				
				// take the first list name from the attribute requests
				for (AttributeRequest attrRequest: reqAttributes) {
					// Only the first ListName is used. Names are matched case-insensitively here
					// and below.
					if(attrRequest.getName().equalsIgnoreCase("ListName")) {
	    				this.createAttributes.add(attrRequest.getName());
			    		displayGroupName = (String) attrRequest.getValue();
			    		break;
					}
				}
				
				// If no ListName attribute was given, nothing is created and the method returns
				// without error.
				if(!displayGroupName.equalsIgnoreCase("")) {
					//  create the Administration Process
					ap = this.session.createAdministrationProcess(this.serverName);
	
					log.debug(() -> {return "AdministrationProcess created successfully";});
					// add the group using AdminP
		            Vector vToAdd = new Vector();
		            // The only member passed is an empty string, so the list is requested without
		            // adding a real member.
		            vToAdd.add("");
		            ap.addGroupMembers(displayGroupName, vToAdd);
	                
	                log.debug(() -> {return "After Add Group";});
				}
				
			} else {
				// this is a user based request
				// saving the attribute values to pass to register new person.
				
				if(Util.size(reqAttributes)==0) {
					// A user request with no attributes is rejected before a Registration is
					// created.
					throw new Exception("AccountRequest for ["+request.getApplication()+"] did not have any attribute requests.");
				} 
				
				// get needed values from attribute requests
				for (AttributeRequest attrRequest: reqAttributes) {
					
					// Lotus specific attributes
					if(attrRequest.getName().equalsIgnoreCase("Groups")) {
						Object oGroup = attrRequest.getValue();
						if (oGroup instanceof List) {
							// A List value replaces any groups collected so far, and is used as-is
							// rather than copied. A single String is appended instead.
							group = (List<String>) oGroup;
						} else {
							group.add((String)oGroup);
						}
						// group may be reassigned above, so it is not effectively final. The
						// lambda needs this final copy.
						final List<String> dGroup = group;
						log.debug(() -> {return "group - " + dGroup; });
					}
					
					if(attrRequest.getName().equalsIgnoreCase("FullName")) {
						this.userFullName = (String) attrRequest.getValue();
	    				this.createAttributes.add(attrRequest.getName());
	    				final String dUser = this.userFullName;
	    				log.debug(() -> {return "userFullName - " + dUser;});
					}
					
					if(attrRequest.getName().equalsIgnoreCase("ServerName")) {
	    				this.createAttributes.add(attrRequest.getName());
	    				server = (String) attrRequest.getValue();
	    				final String dServer = server;
	    				log.debug(() -> {return "server - " + dServer;});
					}
	    			if(attrRequest.getName().equalsIgnoreCase("CertifierIDFile")) {
	    				this.createAttributes.add(attrRequest.getName());
	    				certIDFile = (String) attrRequest.getValue();
	    				final String displaycertIDFile = certIDFile;
	    				log.debug(() -> {return "certIDFile - " + displaycertIDFile;});
	    			}
					if(attrRequest.getName().equalsIgnoreCase("IDType")) {
	    				this.createAttributes.add(attrRequest.getName());
	    				idType = (String) attrRequest.getValue();
	    				final String displayidType = idType;
	    				log.debug(() -> {return "idType - " + displayidType;});
	    			}
					if(attrRequest.getName().equalsIgnoreCase("MinimumPasswordLength")) {
	    				this.createAttributes.add(attrRequest.getName());
	    				minPasswordLen = (String) attrRequest.getValue();
	    			}
					if(attrRequest.getName().equalsIgnoreCase("IDFileIsNorthAmerican")) {
	    				this.createAttributes.add(attrRequest.getName());
	    				northAmerican = (String) attrRequest.getValue();
	    			}
					if(attrRequest.getName().equalsIgnoreCase("RoamingUser")) {
	    				this.createAttributes.add(attrRequest.getName());
	    				roamingUser = (String) attrRequest.getValue();
	    			}
					if(attrRequest.getName().equalsIgnoreCase("ExpirationPeriod")) {
	    				this.createAttributes.add(attrRequest.getName());
	    				expirePeriod = (String) attrRequest.getValue();
	    			}
					if(attrRequest.getName().equalsIgnoreCase("RegistrationLog")) {
	    				this.createAttributes.add(attrRequest.getName());
	    				registrationLog = (String) attrRequest.getValue();
	    			}
					if(attrRequest.getName().equalsIgnoreCase("StoreIDInAddressbook")) {
	    				this.createAttributes.add(attrRequest.getName());
	    				storeIDinAddressbook = (String) attrRequest.getValue();
	    			}
					if(attrRequest.getName().equalsIgnoreCase("CreateMailDatabase")) {
	    				this.createAttributes.add(attrRequest.getName());
	    				createMailDb = (String) attrRequest.getValue();
	    			}
					if(attrRequest.getName().equalsIgnoreCase("IDFilePath")) {
	    				this.createAttributes.add(attrRequest.getName());
	    				idFilePath = (String) attrRequest.getValue();
	
	    			}
					if(attrRequest.getName().equalsIgnoreCase("LastName")) {
	    				this.createAttributes.add(attrRequest.getName());
	    				lastName = (String) attrRequest.getValue();
	    			}
					if(attrRequest.getName().equalsIgnoreCase("MailServer")) {
	    				this.createAttributes.add(attrRequest.getName());
	    				mailServer = (String) attrRequest.getValue();
	    			}
					if(attrRequest.getName().equalsIgnoreCase("MailReplicaServer")) {
	    				this.createAttributes.add(attrRequest.getName());
	    				Object oMailReplServer = attrRequest.getValue();
						if (oMailReplServer instanceof List) {
							// As with Groups, a List replaces earlier entries and a String is
							// appended. Any other value type is ignored but still counted in
							// createAttributes.
							mailReplica = (List<String>) attrRequest.getValue();				
						} else if (oMailReplServer instanceof String) {
							mailReplica.add((String) attrRequest.getValue());
						}
						// The Vector copy is rebuilt after every MailReplicaServer entry, so it
						// always reflects the latest mailReplica.
						mailReplicaServer =  new Vector<String>(mailReplica);
	    			}
					if(attrRequest.getName().equalsIgnoreCase("FirstName")) {
	    				this.createAttributes.add(attrRequest.getName());
	    				firstName = (String) attrRequest.getValue();
	    			}
	    			if(attrRequest.getName().equalsIgnoreCase("MiddleInitial")) {
	    				this.createAttributes.add(attrRequest.getName());
	    				middleInitial = (String) attrRequest.getValue();
	    			}
	    			if(attrRequest.getName().equalsIgnoreCase("CertifierPassword")) {
	    				this.createAttributes.add(attrRequest.getName());
	    				certPassword = (String) attrRequest.getValue();
	    			}
	    			if(attrRequest.getName().equalsIgnoreCase("MailFileName")) {
	    				this.createAttributes.add(attrRequest.getName());
	    				mailFile = (String) attrRequest.getValue();
	    			}
	    			if(attrRequest.getName().equalsIgnoreCase("EnforceUniqueShortName")) {
	    				this.createAttributes.add(attrRequest.getName());
	    				uniqueShortName = (String) attrRequest.getValue();
	    			}
	    			if(attrRequest.getName().equalsIgnoreCase("MailInternetAddress")) {
	    				this.createAttributes.add(attrRequest.getName());
	    				mailInternetAddress = (String) attrRequest.getValue();
	    			}
	    			if(attrRequest.getName().equalsIgnoreCase("MailSystem")) {
	    				this.createAttributes.add(attrRequest.getName());
	    				mailSystem = (String) attrRequest.getValue();
	    			}
	    			if(attrRequest.getName().equalsIgnoreCase("MailTemplateName")) {
	    				this.createAttributes.add(attrRequest.getName());
	    				mailTemplateName = (String) attrRequest.getValue();
	    			}
	    			// Both spellings of the policy attribute are accepted and set the same value.
	    			if(attrRequest.getName().equalsIgnoreCase("Policy") ||
	    					attrRequest.getName().equalsIgnoreCase("PolicyName")) {
	    				this.createAttributes.add(attrRequest.getName());
	    				policyName = (String) attrRequest.getValue();
	    			}
	    			if(attrRequest.getName().equalsIgnoreCase("SynchInternetPassword")) {
	    				this.createAttributes.add(attrRequest.getName());
	    				synchInternetPassword = (String) attrRequest.getValue();
	    			}
	    			if(attrRequest.getName().equalsIgnoreCase("StoreIDInMailFile")) {
	    				this.createAttributes.add(attrRequest.getName());
	    				storeIDinMailFile = (String) attrRequest.getValue();
	    			}
	    			if(attrRequest.getName().equalsIgnoreCase("UserIDFilePassword")) {
	    				this.createAttributes.add(attrRequest.getName());
	    				userIDFilePassword = (String) attrRequest.getValue();
	    			}
	    			if(attrRequest.getName().equalsIgnoreCase("MailForwardingAddress")) {
	    				this.createAttributes.add(attrRequest.getName());
	    				mailForwardingAddress = (String) attrRequest.getValue();
	    			}
	    			if(attrRequest.getName().equalsIgnoreCase("MailACLManager")) {
	    				this.createAttributes.add(attrRequest.getName());
	    				mailACLManager = (String) attrRequest.getValue();
	    			}
	    			if(attrRequest.getName().equalsIgnoreCase("MailOwnerAccess")) {
	    				this.createAttributes.add(attrRequest.getName());
	    				mailOwnerAccess = (String) attrRequest.getValue();
	    			}
					if(attrRequest.getName().equalsIgnoreCase("MailQuotaSizeLimit")) {
						this.createAttributes.add(attrRequest.getName());
						mailQuotaSizeLimit = (String) attrRequest.getValue();
					}
					if(attrRequest.getName().equalsIgnoreCase("MailQuotaWarningThreshold")) {
						this.createAttributes.add(attrRequest.getName());
						mailQuotaWarningThreshold = (String) attrRequest.getValue();
					}	
					if(attrRequest.getName().equalsIgnoreCase("ShortName")) {
	    				this.createAttributes.add(attrRequest.getName());
	    				shortName = (String) attrRequest.getValue();
	    			}
					if(attrRequest.getName().equalsIgnoreCase("UseCAProcess")) {
	    				this.createAttributes.add(attrRequest.getName());
	    				isCAEnabled = (String) attrRequest.getValue();
					}	
	    			if(attrRequest.getName().equalsIgnoreCase("CertifierName")) {
	    				this.createAttributes.add(attrRequest.getName());
	    				certName = (String) attrRequest.getValue();
	    			}
	    			if(attrRequest.getName().equalsIgnoreCase("RoamingCleanupPeriod")) {
	    				this.createAttributes.add(attrRequest.getName());
	    				roamingCleanupPeriod = (String) attrRequest.getValue();
	    			}
	    			if(attrRequest.getName().equalsIgnoreCase("RoamingCleanupSetting")) {
	    				this.createAttributes.add(attrRequest.getName());
	    				roamingCleanupSetting = (String) attrRequest.getValue();
	    			}
	    			if(attrRequest.getName().equalsIgnoreCase("RoamingServer")) {
	    				this.createAttributes.add(attrRequest.getName());
	    				roamingServer = (String) attrRequest.getValue();
	    			}
	    			if(attrRequest.getName().equalsIgnoreCase("RoamingSubdir")) {
	    				this.createAttributes.add(attrRequest.getName());
	    				roamingSubdir = (String) attrRequest.getValue();
	    			}
				}
		
				// create Registration object from the current session
				reg = this.session.createRegistration();
				
				// set the ACL manager of the mail file
				if(!mailACLManager.equalsIgnoreCase("")) {
					reg.setMailACLManager(mailACLManager);
				}
				
				// set the access level (manager 0, designer 1, editor 2)
				if(!mailOwnerAccess.equalsIgnoreCase("")) {
					// An unrecognized access name sets nothing, so the Registration default stays.
					if(mailOwnerAccess.equalsIgnoreCase("DESIGNER"))
						reg.setMailOwnerAccess(1);
				
					if(mailOwnerAccess.equalsIgnoreCase("MANAGER"))
						reg.setMailOwnerAccess(0);

					if(mailOwnerAccess.equalsIgnoreCase("EDITOR"))
						reg.setMailOwnerAccess(2);
				}
				
				// update the group list
				if(!group.isEmpty())
					reg.setGroupList(new Vector<String>(group));
					
				// set the mail quota size limit
				if(!mailQuotaSizeLimit.equalsIgnoreCase("")) {
					// parseInt accepts only an integer string, such as "100". Anything else throws
					// NumberFormatException, which becomes a ConnectorException.
					reg.setMailQuotaSizeLimit(Integer.parseInt(mailQuotaSizeLimit));
				}
				
				// set mail quota warning threshold
				if(!mailQuotaWarningThreshold.equalsIgnoreCase("")) {
					reg.setMailQuotaWarningThreshold(Integer.parseInt(mailQuotaWarningThreshold));
				}
	
				// set a short name for the person
				if(!shortName.equalsIgnoreCase("")) {
					reg.setShortName(shortName);
				}
				
				// set whether ID should be stored in mail file
				if(storeIDinMailFile.equalsIgnoreCase("Y")) {
					reg.setStoreIDInMailfile(true);
				}
				
				// set whether e-mail password needs to be sync to notes password
				if(synchInternetPassword.equalsIgnoreCase("Y")) 
					reg.setSynchInternetPassword(true);
				
				// set the policy name
				if(!policyName.equalsIgnoreCase(""))
					reg.setPolicyName(policyName);
				
				// set the mail template name
				if(!mailTemplateName.equalsIgnoreCase(""))
					reg.setMailTemplateName(mailTemplateName);
							
				// set the mailsystem
				if(!mailSystem.equalsIgnoreCase("")) {
					// Names are matched case-insensitively. An unrecognized name calls no setter,
					// while an empty value falls through to the else branch and gets NONE.
					if(mailSystem.equalsIgnoreCase("NOTES"))
						reg.setMailSystem(0);
					
					if(mailSystem.equalsIgnoreCase("POP"))
						reg.setMailSystem(1);

					if(mailSystem.equalsIgnoreCase("IMAP"))
						reg.setMailSystem(2);

					if(mailSystem.equalsIgnoreCase("INOTES"))
						reg.setMailSystem(3);

					if(mailSystem.equalsIgnoreCase("INTERNET"))
						reg.setMailSystem(4);
					
					if(mailSystem.equalsIgnoreCase("OTHER"))
						reg.setMailSystem(5);

					if(mailSystem.equalsIgnoreCase("NONE"))
						reg.setMailSystem(6);
		
				} else { // set mail system to NONE
					reg.setMailSystem(6);
				}
					
				// set the email address of the user
				if(!mailInternetAddress.equalsIgnoreCase(""))
					reg.setMailInternetAddress(mailInternetAddress);
								
				// enforce a unique short name or not
				if(uniqueShortName.equalsIgnoreCase("Y")) 
					reg.setEnforceUniqueShortName(true);
				
				// whether mail database should be created
				if(createMailDb.equalsIgnoreCase("Y"))
					reg.setCreateMailDb(true);

				// should user ID be stored in addressbook
				if(storeIDinAddressbook.equalsIgnoreCase("Y"))
					reg.setStoreIDInAddressBook(true);
				
				// whether to log the registration
				if(!registrationLog.equalsIgnoreCase(""))
					reg.setRegistrationLog(registrationLog);
				
				// set expire time until the given ID is valid 
				if(!expirePeriod.equalsIgnoreCase("")) {
					DateTime dt = session.createDateTime("Today");
					dt.setNow();
					// The expiration is now plus a whole number of years. For example, "2" on the
					// current date gives the same date two years later. A non-numeric value throws
					// NumberFormatException, which the outer catch wraps.
					dt.adjustYear(Integer.parseInt(expirePeriod));
					reg.setExpiration(dt);
				}
				
				// if this is a roaming user account then set roaming related properties of the user
				if(roamingUser.equalsIgnoreCase("Y")) {
					reg.setRoamingUser(true);
					
					// set the roaming cleanup settings
					if(!roamingCleanupSetting.equalsIgnoreCase("")) {
						// Any other text sets no cleanup setting, leaving the Registration
						// default.
						if(roamingCleanupSetting.equalsIgnoreCase("NEVER CLEANUP"))
							reg.setRoamingCleanupSetting(0);
						else if(roamingCleanupSetting.equalsIgnoreCase("CLEANUP EVERY N DAYS"))
							reg.setRoamingCleanupSetting(1);
						else if(roamingCleanupSetting.equalsIgnoreCase("CLEANUP AT SHUTDOWN"))
							reg.setRoamingCleanupSetting(2);
						else if(roamingCleanupSetting.equalsIgnoreCase("CLEANUP PROMPT"))
							reg.setRoamingCleanupSetting(3);
					}
					
					// set the roaming cleanup period, which means cleanup every n days
					if(!roamingCleanupPeriod.equalsIgnoreCase("")) {
						reg.setRoamingCleanupPeriod(Integer.parseInt(roamingCleanupPeriod));
						// A cleanup period always forces the cleanup setting to the every-N-days
						// value, overriding whatever RoamingCleanupSetting chose above, because
						// this call runs after it. For example, "CLEANUP AT SHUTDOWN" with period
						// "7" ends as every-7-days.
						reg.setRoamingCleanupSetting(1);
					}
				}
				
				//set the roaming server
				if(!roamingServer.equalsIgnoreCase(""))
					reg.setRoamingServer(roamingServer);
				
				// set the roaming sub directory
				if(!roamingSubdir.equalsIgnoreCase(""))
					reg.setRoamingSubdir(roamingSubdir);
				
				// store only in native format
				if(northAmerican.equalsIgnoreCase("N"))
					reg.setNorthAmerican(false);
				
				// set password minimum length
				if(!minPasswordLen.equalsIgnoreCase(""))
					reg.setMinPasswordLength(Integer.parseInt(minPasswordLen));
				
				// set ID file type
				if(!idType.equalsIgnoreCase("")) {
					// Unrecognized ID type names set nothing.
					if(idType.equalsIgnoreCase("FLAT"))
						reg.setIDType(171);
					if(idType.equalsIgnoreCase("HIERARCHICAL"))
						reg.setIDType(172);
					if(idType.equalsIgnoreCase("CERTIFIER"))
						reg.setIDType(173);
				}
				
				// whether to use CA (certificate authority) process
				if(isCAEnabled.equalsIgnoreCase("Y")) {
					reg.setUseCertificateAuthority(true);
					if(certName.equalsIgnoreCase("")) {
						log.debug(() -> {return "CA process needs Certifier Name to be provided";});
						// This is thrown inside the try, so the catch(Exception) below wraps it
						// again in a new ConnectorException. setUseCertificateAuthority(true) has
						// already been called by then.
						throw new ConnectorException("CA process needs Certifier Name to be provided");
					} else {
						reg.setCertifierName(certName);
					}
				}
				
				// set the certifier ID file
				if(!certIDFile.equalsIgnoreCase(""))
					reg.setCertifierIDFile(certIDFile);
				
				// which server we are registing this new user
				if(!server.equalsIgnoreCase("")) 
					reg.setRegistrationServer(server);
				
				// set mail replica servers
				if(mailReplicaServer.size()>0)
					reg.setMailReplicaServers(mailReplicaServer);
				
				// whether the created user should be added to addressbook
				reg.setUpdateAddressBook(true);
				
				// register the user
				if(!reg.registerNewUser(lastName, idFilePath, mailServer, firstName, middleInitial, certPassword,
												"", "", mailFile, mailForwardingAddress, userIDFilePassword)) {
					log.error(() -> {return "User Registration failed for user : "+this.userFullName;});
					// registerNewUser reports failure through its return value rather than an
					// exception, so a false result is turned into an exception here. Like the CA
					// check, it is then wrapped again by the outer catch.
					throw new ConnectorException("User Registration failed!");
				}
				log.info(() -> {return "User registered successfully.";});		
			}
			
		} catch (NotesException ne) {
			log.error(() -> {return "Notes Exception occurred while creating user "+this.userFullName+ne.text;});
		    // Only the Notes error text is passed on; the original exception is not attached.
		    throw new ConnectorException(ne.text);
		}catch (Exception e){
			log.error(() -> {return "Exception occurred while creating user : "+this.userFullName+e;});
			throw new ConnectorException(e);
	    }
	}

	
}
