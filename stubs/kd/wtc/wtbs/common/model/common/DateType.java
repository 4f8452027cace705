/* Stand-in for the base service's date type model (a wtbd_datetype row with its date property). */
package kd.wtc.wtbs.common.model.common;

import kd.wtc.wtbs.common.enums.DateAttribute;

public class DateType {
    private long id;
    private String number;
    private String name;
    private DateAttribute dateAttribute;

    public DateType() {
    }

    public DateType(long id, String number, String name, DateAttribute dateAttribute) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.dateAttribute = dateAttribute;
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public DateAttribute getDateAttribute() { return dateAttribute; }
    public void setDateAttribute(DateAttribute dateAttribute) { this.dateAttribute = dateAttribute; }
}
