// Stand-in for the identity-management host's API: a list that the host persists in its XML objects.
package branobex.tools.xml;

import java.util.ArrayList;

public class PersistentArrayList<E> extends ArrayList<E> {
}
