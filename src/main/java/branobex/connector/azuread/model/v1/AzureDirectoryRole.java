package branobex.connector.azuread.model.v1;

/** A directory role definition as the role object type lists and reads it. */
public class AzureDirectoryRole extends AzureADRoleDefinition {
}
