// Stand-in for the identity-management host's API: the host's general checked exception.
package branobex.tools;

public class GeneralException extends Exception {
    public GeneralException() { super(); }
    public GeneralException(String msg) { super(msg); }
    public GeneralException(Throwable t) { super(t); }
    public GeneralException(String msg, Throwable t) { super(msg, t); }
}
