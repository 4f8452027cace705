/* Stand-in for the base service's date type model (a wtbd_datetype row with its date property). */
package kd.wtc.wtbs.common.model.common;

import kd.wtc.wtbs.common.enums.DateAttribute;

public class DateType {
    private final long id;
    private final String number;
    private final String name;
    private final DateAttribute dateAttribute;

    public DateType(long id, String number, String name, DateAttribute dateAttribute) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.dateAttribute = dateAttribute;
    }

    public long getId() { return id; }
    public String getNumber() { return number; }
    public String getName() { return name; }
    public DateAttribute getDateAttribute() { return dateAttribute; }
}
