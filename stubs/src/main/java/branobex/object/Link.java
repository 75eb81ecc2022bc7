// Stand-in for the identity-management host's API: an identity's link to an account on an application (named as the object class of a host query).
package branobex.object;

public class Link {
}
