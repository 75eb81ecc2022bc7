package branobex.connector.azuread;

import connector.common.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import branobex.object.ProvisioningPlan;
import branobex.object.Schema;

public class ExchangeCommandBuilder {

    /**
     * Default constructor
     */
    public ExchangeCommandBuilder() {

    }


    /**
     * This method builds command to create a distribution group
     *
     * @param dataOptions Data options in provisioning plan
     * @return formed command in the form of a string
     */
    public static String buildCommandForDistributionGroupCreation(Map<String, Object> dataOptions) {

        StringBuilder commandBuilder = new StringBuilder("New-DistributionGroup");
        // "Name" takes precedence over "displayName". If neither key is present, no -Name is sent.
        if(dataOptions.containsKey("Name")) {
            commandBuilder.append(" -").append("Name").append(" ").append(getQoutedString((String) dataOptions.get("Name")));
        } else if(dataOptions.containsKey("displayName")) {
            commandBuilder.append(" -").append("Name").append(" ").append(getQoutedString((String) dataOptions.get("displayName")));
        }
        if(dataOptions.containsKey("mailNickname")) {
            commandBuilder.append(" -").append("Alias").append(" ").append(getQoutedString((String) dataOptions.get("mailNickname")));
        }

        //set type of the distribution group
        if("MailEnabledSecurity".equalsIgnoreCase((String)dataOptions.get("groupTypes"))) {
            commandBuilder.append(" -").append("Type").append(" ").append("\"Security\"");
        }

        // The value must be a Boolean when the key is present, because it is unboxed directly.
        if(dataOptions.containsKey("addOwnerAsMember") && (boolean)dataOptions.get("addOwnerAsMember")) {
            commandBuilder.append(" -").append("CopyOwnerToMember:$").append("true");
        }

        //Constructs command with Exchange specific attributes from the creation plan.
        List<ProvisioningPlan.AttributeRequest> additionalAttr = null;
        if(dataOptions.containsKey("exoGrpAttributes") && dataOptions.get("exoGrpAttributes") != null) {
            additionalAttr = (List<ProvisioningPlan.AttributeRequest>)dataOptions.get("exoGrpAttributes");
        }
        if (!Util.isEmpty(additionalAttr)) {
            additionalAttr.forEach(attrReq -> {
                if(attrReq.getValue() != null) {
                    // Boolean values use the colon form -Param:$true, so the flag is passed as an
                    // explicit value. Any other non-null value is cast to String.
                    if(attrReq.getValue() instanceof Boolean) {

                        //"EXO_" part of the name needs to removed before it can be used in the command
                        commandBuilder.append(" -" + attrReq.getName().substring("EXO_".length()) .trim());
                        commandBuilder.append((Boolean)attrReq.getValue() ? ":$true" : ":$false");
                    } else {

                        commandBuilder.append(" -").append(attrReq.getName().substring("EXO_".length()))
                                .append(" ").append(attrReq.getValue() instanceof String ? getQoutedString((String)attrReq.getValue()) : getQuotedCsv((List)attrReq.getValue()));
                    }
                }
            });
        }

        //Append owners of the distribution group
        List grpOwners = null;
        if(dataOptions.containsKey("owners") && dataOptions.get("owners") != null) {
            grpOwners = (List) dataOptions.get("owners");
        }
        if (!Util.isEmpty(grpOwners)) {
            commandBuilder.append(" -ManagedBy ");
            for (int i = 0; i < grpOwners.size(); i++) {
                // Each owner request holds either one String or a List. Requests are joined with
                // commas, giving for example -ManagedBy 'a','b','c'.
                Object attrValue = ((ProvisioningPlan.AttributeRequest) grpOwners.get(i)).getValue();
                String val = attrValue instanceof String ? getQoutedString((String) attrValue) : getQuotedCsv((List) attrValue);
                commandBuilder.append(val);
                if (i + 1 != grpOwners.size()) {
                    commandBuilder.append(",");
                }
            }
        }
        // Suppresses the confirmation prompt so the command can run without interaction.
        commandBuilder.append(" -Confirm:$false");
        // Return only the ExternalDirectoryObjectId of the created group
        commandBuilder.append(" | select ExternalDirectoryObjectId");

        // The pipeline is wrapped in parentheses and the property is read again, so the command
        // yields the bare id value rather than an object that has one property.
        return "( " + commandBuilder.toString() + " ).ExternalDirectoryObjectId";
    }

    /**
     * This method builds command to update a distribution group
     *
     * @param dataOptions Data options in provisioning plan
     * @param attrRequestMap Map containing action and attribute request mapping
     * @param schema Schema instance
     * @param nativeIdentifier identifier of the group provided by the target
     * @param makeOneRequestPerExchangeAttr flag to indicate if each attribute to be updated separately as an independent request
     * @return map of command keys to the formed commands
     */
    public static Map<String,String> buildCommandForDistributionGroupUpdate(Map<String, Object> dataOptions,
                                                                            Map<String, List<ProvisioningPlan.AttributeRequest>> attrRequestMap,
                                                                            Schema schema,
                                                                            String nativeIdentifier,
                                                                            boolean makeOneRequestPerExchangeAttr) {

        Map<String,String> commandList = new HashMap<String,String>();
        StringBuilder commandBuilder = new StringBuilder("Set-DistributionGroup -Identity " + getQoutedString(nativeIdentifier));
        // These attributes are handled by the owners step or apply only to creation, so
        // createUpdateCommand leaves them out of the command text.
        List<String> skipAttributeList = Arrays.asList(new String[]{"owners", "addOwnerAsMember",
                "groupTypes"});

        //"owners" are added first, either into the base command or as their own command in the list
        if(dataOptions.containsKey("owners")) {

            // When one request per attribute is off, this stays an empty builder and its "
            // -ManagedBy ..." text is appended to the shared base command.
            StringBuilder commandHolder = new StringBuilder();
            if(makeOneRequestPerExchangeAttr) {
                commandHolder = new StringBuilder("Set-DistributionGroup -Identity " + getQoutedString(nativeIdentifier));
            }

            List grpOwners = null;
            if(dataOptions.containsKey("owners") && dataOptions.get("owners") != null) {
                grpOwners = (List) dataOptions.get("owners");
            }
            // If "owners" is present but null or empty, neither a ManagedBy parameter nor an
            // "owners:SET" entry is produced.
            if (!Util.isEmpty(grpOwners)) {
                // Set values replace the managers; Add and Remove values go as an add/remove change of them
                Map<String, String> managedBy = new HashMap<String, String>();
                for (int i = 0; i < grpOwners.size(); i++) {
                    ProvisioningPlan.AttributeRequest owner = (ProvisioningPlan.AttributeRequest) grpOwners.get(i);
                    Object attrValue = owner.getValue();
                    String val = attrValue instanceof String ? getQoutedString((String) attrValue) : getQuotedCsv((List) attrValue);
                    String key = "ManagedBy:" + owner.getOperation();
                    managedBy.put(key, managedBy.containsKey(key) ? managedBy.get(key) + "," + val : val);
                }
                if (managedBy.containsKey("ManagedBy:Set")) {
                    commandHolder.append(" -ManagedBy ").append(managedBy.get("ManagedBy:Set"));
                } else {
                    Map<String, String> change = new HashMap<String, String>();
                    prepareMultivaluedAttributeCommand(managedBy, true, "", change);
                    commandHolder.append(change.get("ManagedBy"));
                }

                if(makeOneRequestPerExchangeAttr) {
                    // This key is uppercase "SET", unlike the "name:Op" keys built in
                    // createUpdateCommand.
                    commandList.put("owners" + ":SET", commandHolder.toString());
                } else {
                    commandBuilder.append(commandHolder);
                }
            }
        }
        // The attribute requests come from the "attrsRequestList" option. "owners" and the other attributes in
        // skipAttributeList are present there as well and are skipped, since they have been handled above.
        createUpdateCommand((List) dataOptions.get("attrsRequestList"), attrRequestMap, commandList,
                makeOneRequestPerExchangeAttr, schema, commandBuilder.toString(), skipAttributeList);

        return commandList;
    }


    /**
     * This method builds command to delete a distribution group
     *
     * @param identity identifier of the group
     * @return formed command in the form of a string
     */
    public static String buildCommandForDistributionGroupDeletion(String identity) {

        StringBuilder commandBuilder = new StringBuilder("Remove-DistributionGroup -Identity ");
        // Deletion is also sent with -Confirm:$false so it does not wait for a prompt.
        commandBuilder.append(getQoutedString(identity)).append(" -Confirm:$false");

        return commandBuilder.toString();
    }

    /**
     * Utility method to qoute a string value
     *
     * @param value String value that needs to qouted
     * @return qouted form of the string passed
     */
    private static String getQoutedString(String value) {
        String text = String.valueOf(value);
        StringBuilder quoted = new StringBuilder(text.length() + 2).append('\'');
        for (char c : text.toCharArray()) {
            // Each single quote, and each curly variant PowerShell also reads as a single quote,
            // is written twice so it stays literal inside the quoted string. For example O'Brien
            // becomes 'O''Brien'. A null value is passed through String.valueOf and so becomes
            // 'null'.
            if (c == '\'' || c == '\u2018' || c == '\u2019' || c == '\u201A' || c == '\u201B') {
                quoted.append(c);
            }
            quoted.append(c);
        }
        return quoted.append('\'').toString();
    }

    /**
     * Utility method to form a comma separated list of qouted values
     *
     * @param values values that need to be qouted
     * @return comma separated qouted values
     */
    private static String getQuotedCsv(List values) {
        StringBuilder csv = new StringBuilder();
        if (values != null) {
            for (Object value : values) {
                // Null elements are skipped and a null list yields "". For example ["a", null,
                // "b"] gives 'a','b'.
                if (value == null) {
                    continue;
                }
                if (csv.length() > 0) {
                    csv.append(",");
                }
                csv.append(getQoutedString(value.toString()));
            }
        }
        return csv.toString();
    }

    /**
     * This utility method is a special case to handle the multi-valued attributes, which are managed by delta
     * (add/remove) values
     *
     * @param multivaluedAttr attribute requests for multi-valued attributes
     * @param makeOneRequestPerExchangeAttr flag to indicate if each attribute to be updated separately as an independent request
     * @param baseCommand the command in the same form as when something needs to be added to base command
     * @param commandList command list that contains a single command for every request or the entire command for update operation based on flag
     */
    private static void prepareMultivaluedAttributeCommand(Map<String,String> multivaluedAttr, boolean makeOneRequestPerExchangeAttr,
                                                           String baseCommand, Map<String,String> commandList) {

        Set<String> keys = multivaluedAttr.keySet();
        Map<String,String> commandHolder = new HashMap<String,String>();

        for (String key : keys) {
            // Keys are always "name:Op" as built in createUpdateCommand, so index 1 exists.
            String[] mailboxData = key.split(":");
            String op = mailboxData[1];
            String attrName = mailboxData[0];

            // Both the ":Add" and ":Remove" keys of one attribute lead here, so this check keeps
            // each attribute from being built twice.
            if(commandHolder.containsKey(attrName)) {
                //already handled for this attribute
            } else {
                // Builds a PowerShell hashtable delta. For example, members:Add holding 'a','b'
                // and members:Remove holding 'c' give @{add='a','b';remove='c'}.
                StringBuilder strBuild = new StringBuilder("@{");
                if(multivaluedAttr.containsKey(attrName + ":Add")) {

                    strBuild.append("add=").append(multivaluedAttr.get(attrName + ":Add"));
                    if(multivaluedAttr.containsKey(attrName + ":Remove")) {
                        strBuild.append(";remove=").append(multivaluedAttr.get(attrName + ":Remove"));
                    }
                    strBuild.append("}");
                    commandHolder.put(attrName, strBuild.toString());
                } else if (multivaluedAttr.containsKey(attrName + ":Remove")) {
                    strBuild.append("remove=").append(multivaluedAttr.get(attrName + ":Remove")).append("}");
                    commandHolder.put(attrName, strBuild.toString());
                }
            }
        }

        if (makeOneRequestPerExchangeAttr) {

            // In per-request mode the delta command is stored under the bare attribute name, not
            // "name:Op", so Add and Remove for one attribute share a single command.
            for (String key : commandHolder.keySet()) {
                StringBuilder command = new StringBuilder(baseCommand);;
                //Add all the mulitvalued attributes here
                command.append(" -" + key).append(" " + commandHolder.get(key));
                commandList.put(key, command.toString());

            }
        } else {
            // commandHolder is a HashMap, so the order of the appended parameters is unspecified.
            StringBuilder finalCommand = new StringBuilder(commandList.get("update"));
            keys = commandHolder.keySet();
            for (String key : keys) {
                finalCommand.append(" -" + key).append(" " +commandHolder.get(key));
            }
            commandList.put("update", finalCommand.toString());
        }
    }


    /**
     * This method is a utility method used by other utility methods in this class to construct the Exchange command
     * from the attribute request
     *
     * @param attributeRequests Attribute request
     * @param attrRequestMap Map containing action and attribute request mapping
     * @param commandList command list that contains a single command for every request or the entire command for update operation based on flag
     * @param makeOneRequestPerExchangeAttr flag to indicate if each attribute to be updated separately as an independent request
     * @param schema Schema instance
     * @param baseCommand the command in the same form as when something needs to be added to base command
     * @param existingAttrList attributes that have been already included as part of the command hence need to be skipped
     */
    private static void createUpdateCommand(List<ProvisioningPlan.AttributeRequest> attributeRequests,
                                            Map<String, List<ProvisioningPlan.AttributeRequest>> attrRequestMap,
                                            Map<String,String> commandList, boolean makeOneRequestPerExchangeAttr,
                                            Schema schema, String baseCommand, List<String> existingAttrList) {

        StringBuilder command = new StringBuilder(baseCommand);
        //holds data of multivalued attributes for further processing later on
        Map<String, String> multivaluedAttr = new HashMap<String, String>();

        // attributeRequests comes from the "attrsRequestList" option and must not be null, or this
        // loop throws.
        for(ProvisioningPlan.AttributeRequest attr : attributeRequests) {

            String op = attr.getOperation().toString();
            //"EXO_" part of the name needs to removed before it can be used in the command
            String attrName = attr.getName().startsWith("EXO_") ? attr.getName().substring("EXO_".length()).trim() : attr.getName();
            Object attrValue = attr.getValue();
            String key = attrName + ":" + op;

            // Requests are recorded before the skip check below, so skipped attributes such as
            // "owners" still appear in attrRequestMap. The key is "name:Op" in per-request mode
            // and "update" otherwise.
            if (makeOneRequestPerExchangeAttr) {
                //individual request per attribute no longer nesting them together based on operation
                addToTheAttrRequestMap(attrRequestMap, attr, key);
            } else {
                addToTheAttrRequestMap(attrRequestMap, attr, "update");
            }

            //skip the attributes that have already been included as part of the command build
            if(existingAttrList.contains(attrName)) {
                continue;
            }

            if(attrValue instanceof Boolean) {

                if (makeOneRequestPerExchangeAttr) {

                    StringBuilder strBuild = new StringBuilder(baseCommand);
                    strBuild.append(" -" + attrName);
                    // The update form passes booleans as a separate " $true" argument. The
                    // creation form uses the colon form instead.
                    strBuild.append((Boolean)attrValue ? " $true" : " $false");

                    commandList.put(key, strBuild.toString());
                } else {
                    command.append(" -" + attrName);
                    command.append((Boolean)attrValue ? " $true" : " $false");
                }
            } else {

                //multi-valued attributes, looked up in the schema with and without the "EXO_" prefix
                if(((schema.getAttributeDefinition(attrName) != null && schema.getAttributeDefinition(attrName).isMultiValued())
                        || (schema.getAttributeDefinition("EXO_"+attrName) != null && schema.getAttributeDefinition("EXO_"+attrName).isMultiValued()))) {

                    String val = attrValue instanceof String ? getQoutedString((String) attrValue) :
                        getQuotedCsv((List)attrValue);

                    //Add and Remove values are collected per attribute and operation and turned into a delta later on,
                    //Set replaces the existing values
                    if("Add".equals(op) || "Remove".equals(op)) {

                        // Repeated Add or Remove requests for the same attribute are joined with
                        // commas. The newest values come first, for example 'b' then 'a' gives
                        // 'b','a'.
                        String commandParam = new String(val);
                        if(multivaluedAttr.containsKey(key)) {
                            commandParam += "," + multivaluedAttr.get(key);
                        }
                        multivaluedAttr.put(key, commandParam);
                    } else if ("Set".equals(op)) {

                        if(makeOneRequestPerExchangeAttr) {

                            StringBuilder strBuild = new StringBuilder(baseCommand);
                            strBuild.append(" -" + attrName);
                            strBuild.append(" " + val);
                            commandList.put(key, strBuild.toString());
                        } else {
                            command.append(" -" + attrName);
                            command.append(" " + val);
                        }
                    }
                } else {
                    //single valued attributes are added to the command directly
                    String val = attrValue == null ? "$null" : attrValue instanceof String ? getQoutedString((String) attrValue) :
                            getQuotedCsv((List) attrValue);

                    if(makeOneRequestPerExchangeAttr) {

                        StringBuilder strBuild = new StringBuilder(baseCommand);
                        strBuild.append(" -" + attrName);
                        strBuild.append(" " + val);
                        commandList.put(key, strBuild.toString());
                    } else {
                        command.append(" -" + attrName);
                        command.append(" " + val);
                    }
                }
            }
        }

        // The combined "update" command has to be stored before the multi-valued step, because
        // that step reads commandList.get("update") and appends its delta parameters to it.
        if(!makeOneRequestPerExchangeAttr) {
            commandList.put("update", command.toString());
        }

        if(multivaluedAttr.size() > 0) {
            prepareMultivaluedAttributeCommand(multivaluedAttr, makeOneRequestPerExchangeAttr, baseCommand, commandList);
        }
    }


    /**
     * Utility method to add the attribute request to the attribute request map based on a key value
     *
     * @param mailboxRequestMap Map of operation and the attribute request
     * @param req Attribute request
     * @param name key based on which the value(attribute request) needs to added
     */
    private static void addToTheAttrRequestMap(Map<String,List<ProvisioningPlan.AttributeRequest>> mailboxRequestMap,
                                               ProvisioningPlan.AttributeRequest req, String name) {
        // Groups requests under one key in arrival order and creates the list on first use.
        if (mailboxRequestMap.containsKey(name)){
            List<ProvisioningPlan.AttributeRequest> attrReq = mailboxRequestMap.get(name);
            attrReq.add(req);

            mailboxRequestMap.put(name, attrReq);
        } else {
            List<ProvisioningPlan.AttributeRequest> attrReq = new ArrayList<ProvisioningPlan.AttributeRequest>();
            attrReq.add(req);
            mailboxRequestMap.put(name, attrReq);
        }
    }
}
