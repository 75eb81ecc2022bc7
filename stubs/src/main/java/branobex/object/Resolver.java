// Stand-in for the identity-management host's API: the host's object lookup service, handed to code that derives new objects.
package branobex.object;

public interface Resolver {
}
