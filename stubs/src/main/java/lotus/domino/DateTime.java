// Stand-in for the Domino client API (lotus.domino): a date and time value.
package lotus.domino;

import java.util.Calendar;

public class DateTime {

    final Calendar calendar = Calendar.getInstance();

    public void setNow() throws NotesException {
        calendar.setTimeInMillis(System.currentTimeMillis());
    }

    public void adjustYear(int years) throws NotesException {
        calendar.add(Calendar.YEAR, years);
    }
}
