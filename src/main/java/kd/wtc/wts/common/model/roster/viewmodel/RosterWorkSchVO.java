/*
 * Carries one attendance file's day of a work schedule: its date type and date property, the type
 * and property from before an adjustment, and a holiday string. Base data are referenced only by
 * id, through the nested BaseDataVO, which cannot change.
 */
package kd.wtc.wts.common.model.roster.viewmodel;

/**
 * 考勤档案某日的工作日程：日期类型、日期属性、节假日，以及调整前的原日期类型/属性。
 */
public class RosterWorkSchVO {
    /**
     * All five fields start null, and only the setters fill them.
     */
    private BaseDataVO dateType;
    private BaseDataVO dateProp;
    private BaseDataVO originDateType;
    private BaseDataVO originDateProp;
    private String holiday;

    public BaseDataVO getDateType() { return dateType; }
    public void setDateType(BaseDataVO dateType) { this.dateType = dateType; }
    public BaseDataVO getDateProp() { return dateProp; }
    public void setDateProp(BaseDataVO dateProp) { this.dateProp = dateProp; }
    public BaseDataVO getOriginDateType() { return originDateType; }
    public void setOriginDateType(BaseDataVO originDateType) { this.originDateType = originDateType; }
    public BaseDataVO getOriginDateProp() { return originDateProp; }
    public void setOriginDateProp(BaseDataVO originDateProp) { this.originDateProp = originDateProp; }
    public String getHoliday() { return holiday; }
    public void setHoliday(String holiday) { this.holiday = holiday; }

    /** 基础资料引用（ID）。 */
    public static class BaseDataVO {
        /**
         * Final and set only in the constructor, so a BaseDataVO never changes after it is built;
         * the id itself may be null.
         */
        private final Long id;

        public BaseDataVO(Long id) {
            this.id = id;
        }

        public Long getId() {
            return id;
        }
    }
}
