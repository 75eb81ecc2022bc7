// Stand-in for the Domino client API (lotus.domino): registers a new user, writing the Person
// document (name signed by a certifier of the data file) and the group memberships asked for.
package lotus.domino;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import standin.DominoDirectory;

/**
 * Only MinPasswordLength, UseCertificateAuthority, CertifierName, CertifierIDFile, ShortName,
 * GroupList, EnforceUniqueShortName, UpdateAddressBook, InternetAddress, MailSystem and
 * SynchInternetPassword are read from the settings, and the rest are stored but ignored, so no
 * mail database, roaming setup or expiration ever results.
 */
public class Registration {

    /** The settings made before registerNewUser, by setter name. */
    private final Map<String, Object> settings = new HashMap<String, Object>();

    public void setMailACLManager(String v) { settings.put("MailACLManager", v); }
    public void setMailOwnerAccess(int v) { settings.put("MailOwnerAccess", v); }
    public void setGroupList(Vector v) { settings.put("GroupList", v); }
    public void setMailQuotaSizeLimit(int v) { settings.put("MailQuotaSizeLimit", v); }
    public void setMailQuotaWarningThreshold(int v) { settings.put("MailQuotaWarningThreshold", v); }
    public void setShortName(String v) { settings.put("ShortName", v); }
    public void setStoreIDInMailfile(boolean v) { settings.put("StoreIDInMailfile", v); }
    public void setSynchInternetPassword(boolean v) { settings.put("SynchInternetPassword", v); }
    public void setPolicyName(String v) { settings.put("Policy", v); }
    public void setMailTemplateName(String v) { settings.put("MailTemplateName", v); }
    public void setMailSystem(int v) { settings.put("MailSystem", v); }
    public void setMailInternetAddress(String v) { settings.put("InternetAddress", v); }
    public void setEnforceUniqueShortName(boolean v) { settings.put("EnforceUniqueShortName", v); }
    public void setCreateMailDb(boolean v) { settings.put("CreateMailDb", v); }
    public void setStoreIDInAddressBook(boolean v) { settings.put("StoreIDInAddressBook", v); }
    public void setRegistrationLog(String v) { settings.put("RegistrationLog", v); }
    public void setExpiration(DateTime v) { settings.put("Expiration", v); }
    public void setRoamingUser(boolean v) { settings.put("RoamingUser", v); }
    public void setRoamingCleanupSetting(int v) { settings.put("RoamingCleanupSetting", v); }
    public void setRoamingCleanupPeriod(int v) { settings.put("RoamingCleanupPeriod", v); }
    public void setRoamingServer(String v) { settings.put("RoamingServer", v); }
    public void setRoamingSubdir(String v) { settings.put("RoamingSubdir", v); }
    public void setNorthAmerican(boolean v) { settings.put("NorthAmerican", v); }
    public void setMinPasswordLength(int v) { settings.put("MinPasswordLength", v); }
    public void setIDType(int v) { settings.put("IDType", v); }
    public void setUseCertificateAuthority(boolean v) { settings.put("UseCertificateAuthority", v); }
    public void setCertifierName(String v) { settings.put("CertifierName", v); }
    public void setCertifierIDFile(String v) { settings.put("CertifierIDFile", v); }
    public void setRegistrationServer(String v) { settings.put("RegistrationServer", v); }
    public void setMailReplicaServers(Vector v) { settings.put("MailReplicaServers", v); }
    public void setUpdateAddressBook(boolean v) { settings.put("UpdateAddressBook", v); }

    /**
     * Registers the user under the certifier (its ID file and password, or its name with the
     * certificate authority) and, with UpdateAddressBook, writes the Person document.
     */
    public boolean registerNewUser(String lastName, String idFile, String mailServer, String firstName,
            String middleInitial, String certPassword, String location, String comment, String mailFile,
            String forwardingAddress, String userPassword) throws NotesException {
        if (lastName == null || lastName.isEmpty()) {
            throw new NotesException(NotesException.NOT_FOUND, "A last name is required");
        }
        String password = userPassword == null ? "" : userPassword;
        if (password.length() < (Integer) settings.getOrDefault("MinPasswordLength", 0)) {
            throw new NotesException(NotesException.BAD_PASSWORD, "The password is shorter than " + settings.get("MinPasswordLength") + " characters");
        }
        // No ID file is written, and the idFile, location, comment and forwardingAddress arguments
        // are ignored, whereas the real call creates the user's ID file at idFile.
        return DominoDirectory.change(data -> {
            DominoDirectory.Certifier certifier = Boolean.TRUE.equals(settings.get("UseCertificateAuthority"))
                    ? DominoDirectory.certifierNamed(data, String.valueOf(settings.get("CertifierName")))
                    : DominoDirectory.certifier(data, String.valueOf(settings.get("CertifierIDFile")), certPassword);
            String common = (empty(firstName) ? "" : firstName + " ") + (empty(middleInitial) ? "" : middleInitial + " ") + lastName;
            String shortName = empty((String) settings.get("ShortName"))
                    ? ((empty(firstName) ? "" : firstName.substring(0, 1)) + lastName).toLowerCase(Locale.ROOT).replace(" ", "")
                    : (String) settings.get("ShortName");
            List<String> groups = new ArrayList<String>();
            if (settings.get("GroupList") != null) {
                groups.addAll((Vector<String>) settings.get("GroupList"));
            }
            if (certifier == null) {
                throw new NotesException(NotesException.SECURITY, "The certifier ID file or password is not valid");
            }
            String canonical = "CN=" + common + "/" + DominoDirectory.canonical(certifier.name);
            if (DominoDirectory.person(data, canonical) != null) {
                throw new NotesException(NotesException.EXISTS, "User " + canonical + " already exists");
            }
            if (Boolean.TRUE.equals(settings.get("EnforceUniqueShortName")) && DominoDirectory.person(data, shortName) != null) {
                throw new NotesException(NotesException.EXISTS, "Short name " + shortName + " is already in use");
            }
            for (String group : groups) {
                if (DominoDirectory.group(data, group) == null) {
                    throw new NotesException(NotesException.NOT_FOUND, "Group " + group + " not found");
                }
            }
            if (!Boolean.TRUE.equals(settings.get("UpdateAddressBook"))) {
                return true;
            }
            Map<String, List<String>> items = new LinkedHashMap<String, List<String>>();
            items.put("Form", Collections.singletonList("Person"));
            items.put("Type", Collections.singletonList("Person"));
            items.put("FullName", Arrays.asList(canonical, shortName));
            items.put("FirstName", Collections.singletonList(empty(firstName) ? "" : firstName));
            items.put("MiddleInitial", Collections.singletonList(empty(middleInitial) ? "" : middleInitial));
            items.put("LastName", Collections.singletonList(lastName));
            items.put("ShortName", Collections.singletonList(shortName));
            items.put("MailServer", Collections.singletonList(empty(mailServer) ? "" : DominoDirectory.canonical(mailServer)));
            items.put("MailFile", Collections.singletonList(empty(mailFile) ? "" : mailFile));
            items.put("InternetAddress", Collections.singletonList(String.valueOf(settings.getOrDefault("InternetAddress", ""))));
            items.put("MailSystem", Collections.singletonList(String.valueOf(settings.getOrDefault("MailSystem", 0))));
            items.put("HTTPPassword", Collections.singletonList(Boolean.TRUE.equals(settings.get("SynchInternetPassword")) ? password : ""));
            items.put("CheckPassword", Collections.singletonList("0"));
            DominoDirectory.add(data, items);
            for (String group : groups) {
                AdministrationProcess.addMember(DominoDirectory.group(data, group), canonical);
            }
            return true;
        });
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }
}
