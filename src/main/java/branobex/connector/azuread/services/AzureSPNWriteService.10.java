package branobex.connector.azuread.services;

import com.google.gson.Gson;
import connector.common.Util;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import branobex.object.ProvisioningPlan;

public class AzureSPNWriteService {

    /**
     * Method to save attribute in the map without override the current values
     *
     * @param dataMap Map with values
     * @param key key name
     * @param value value to save on the map
     */
    private static void putWithoutOverride(Map dataMap, String key, Object value) {
        if (dataMap.containsKey(key)) {
            Object val = dataMap.get(key);
            // An existing List is appended to in place.
            if (val instanceof List){
                ((List) val).add(value);
            } else if (val instanceof Map) {
                Map mapValue = new HashMap();
                mapValue.putAll((Map) val);
                // value must be a Map here; on clashing keys its entries win.
                mapValue.putAll((Map) value);
                dataMap.put(key, mapValue);
            } else {
                // A scalar becomes a two-element list, for example "a" then "b" gives ["a", "b"].
                List mapValue = new ArrayList();
                mapValue.add(val);
                mapValue.add(value);
                dataMap.put(key, mapValue);
            }
        } else {
            dataMap.put(key, value);
        }

    }

    private static List calculateDeltaForMVFields(ProvisioningPlan.AttributeRequest item, Object itemValue, List currentValue) {
        String keyField = null;
        // Only these attributes get an equality key. Others pass a null key to keyed matching.
        if ("spn_keyCredentials".equalsIgnoreCase(item.getName()) || "spn_app_keyCredentials".equalsIgnoreCase(item.getName())) {
            keyField = "keyId";
        } else if ("spn_appRoles".equalsIgnoreCase(item.getName())) {
            keyField = "id";
        }

        // Any other operation returns currentValue unchanged, which may be null.
        if (ProvisioningPlan.Operation.Add.equals(item.getOperation())) {
            currentValue = calculateNewValue(itemValue, currentValue, "Add", keyField);
        } else if (ProvisioningPlan.Operation.Remove.equals(item.getOperation())) {
            currentValue = calculateNewValue(itemValue, currentValue, "Remove", keyField);
        } else if (ProvisioningPlan.Operation.Set.equals(item.getOperation())) {
            currentValue = calculateNewValue(itemValue, currentValue, "Set", keyField);
        }
        return currentValue;
    }

    private static List calculateNewValue(Object itemValue, List currentValue, String operation, String equalityKey) {
        // A null current value counts as empty, so callers must use the returned list.
        if (currentValue == null) {
            currentValue = new ArrayList();
        }

        if ("Add".equals(operation)) {
            addItemToCurrentValue(itemValue, currentValue, equalityKey);
        } else if ("Set".equals(operation)) {
            currentValue.clear();
            // Set replaces the whole list and ignores the equality key.
            addItemToCurrentValue(itemValue, currentValue);
        } else {
            removeItemFromCurrentValue(itemValue, currentValue, equalityKey);
        }
        return currentValue;
    }

    private static void removeItemFromCurrentValue(Object itemValue, List currentValue, String equalityKey) {
        if (currentValue instanceof List && !Util.isEmpty(currentValue) && currentValue.get(0) instanceof Map) {
            if (itemValue instanceof List) {
                for (Object entry : (List) itemValue) {
                    removeFromCollection(currentValue, (Map) entry, equalityKey);
                }
            } else {
                removeFromCollection(currentValue, (Map) itemValue, equalityKey);
            }
        } else {
            if (itemValue instanceof List) {
                // removeAll drops every equal element, while remove drops only the first.
                currentValue.removeAll((List) itemValue);
            } else {
                currentValue.remove(itemValue);
            }
        }
    }

    private static List removeFromCollection(List<Map> currentValue, Map entry, String equalityKey) {
        Map toRemove = null;
        Iterator iterator = currentValue.iterator();
        while (iterator.hasNext()) {
            Map valueMap = (Map) iterator.next();
            // Entries without the key never match, so Add appends them as new and Remove leaves
            // the list unchanged.
            if (valueMap.get(equalityKey) != null && entry.get(equalityKey) != null) {
                // Keys are compared as strings, ignoring case.
                if (valueMap.get(equalityKey).toString().equalsIgnoreCase(entry.get(equalityKey).toString())) {
                    toRemove = valueMap;
                    break;
                }
            }
        }
        // If nothing matched, toRemove is null and nothing is removed unless the list holds a null
        // element.
        currentValue.remove(toRemove);
        return currentValue;
    }

    private static List addToCollection(List<Map> currentValue, Map entry, String equalityKey) {
        Map foundEntry = null;
        Iterator iterator = currentValue.iterator();
        while (iterator.hasNext()) {
            Map valueMap = (Map) iterator.next();
            if (valueMap.get(equalityKey) != null && entry.get(equalityKey) != null) {
                if (valueMap.get(equalityKey).toString().equalsIgnoreCase(entry.get(equalityKey).toString())) {
                    foundEntry = valueMap;
                    break;
                }
            }
        }
        if (foundEntry != null) {
            // On a key match, incoming values win and the old entry only fills keys the new one
            // lacks; the merged map goes to the end of the list and the old one is removed.
            Map result = new HashMap(entry);
            foundEntry.forEach((key, value) -> result.putIfAbsent(key, value));
            currentValue.add(result);
            currentValue.remove(foundEntry);
        } else {
            currentValue.add(entry);
        }
        return currentValue;
    }

    private static void addItemToCurrentValue(Object itemValue, List currentValue, String equalityKey) {
        // Keyed matching applies only when the current list is non-empty and its first element is
        // a Map. An empty list takes plain appends, so duplicates within one request are kept.
        if (currentValue instanceof List && !Util.isEmpty(currentValue) && currentValue.get(0) instanceof Map) {
            if (itemValue instanceof List) {
                for (Object entry: (List) itemValue) {
                    addToCollection(currentValue, (Map) entry, equalityKey);
                }
            } else {
                addToCollection(currentValue, (Map) itemValue, equalityKey);
            }
        } else {
            addItemToCurrentValue(itemValue, currentValue);
        }
    }

    private static void addItemToCurrentValue(Object itemValue, List currentValue) {
        if (itemValue instanceof List) {
            currentValue.addAll((List) itemValue);
        } else {
            currentValue.add(itemValue);
        }
    }

    private static Object convertJSONStringToObject(Object itemValue) {
        Object returnVal = itemValue;
        if (itemValue instanceof List) {
            List valAsObjectList = new ArrayList();
            for (Object val : Util.safeIterable((List) itemValue)) {
                // Every element must be a String, or the cast fails.
                Object updatedValue = convertToObject((String) val);
                valAsObjectList.add(updatedValue);
            }
            returnVal = valAsObjectList;
        } else {
            returnVal = convertToObject((String) itemValue);
        }
        return returnVal;
    }

    private static Object convertToObject(String val) {
        Object returnVal = val;
        try {
            Gson gson = new Gson();
            // Only JSON that parses to a Map is converted; anything else keeps the raw string.
            returnVal = gson.fromJson(val, Map.class);
        } catch (Exception e) {
            // not valid JSON: keep the raw string
            returnVal = val;
        }
        return returnVal;
    }
}
