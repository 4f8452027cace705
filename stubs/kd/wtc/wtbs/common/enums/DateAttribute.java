/* Stand-in for the base service's date properties (work day, rest day, holiday), keyed by the dateproperty id. */
package kd.wtc.wtbs.common.enums;

public enum DateAttribute {
    WORKDAY(1L), OFFDAY(2L), HOLIDAY(3L);

    private final long id;

    DateAttribute(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    /** The property with this id, or null. */
    public static DateAttribute of(long id) {
        for (DateAttribute value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        return null;
    }
}
