/*
 * Holds one serializable scheduling-validation failure: the bill it concerns, an optional entry id
 * and sequence, the message, the validation type and a severity. The static factory `of` fills
 * only the bill id, message and type, so a result built that way keeps entry id and sequence at 0
 * and severity at ErrorLevel.Error until the setters change them.
 */
package kd.wtc.wts.business.web.swshift.model;

import java.io.Serializable;

import kd.bos.entity.validate.ErrorLevel;

/**
 * 排班校验信息VO
 */
public class SwValidateMsgVo implements Serializable {

    private static final long serialVersionUID = -4637971880449037526L;

    /**
     * 业务主键
     */
    private long billId;

    /**
     * Stays 0 unless setEntryId is called, so 0 can mean the failure concerns the whole bill.
     */
    private long entryId;

    private int entrySeq;

    /**
     * 校验信息模版
     */
    private String failMsg;

    private String validateType;

    /**
     * Defaults to Error, so a caller must call setErrorLevel to report a milder level.
     */
    private ErrorLevel errorLevel = ErrorLevel.Error;

    /**
     * Leaves entry fields and error level at their defaults.
     */
    public static SwValidateMsgVo of(long billId, String msg, String validateType){
        SwValidateMsgVo swValidateMsgVo = new SwValidateMsgVo();
        swValidateMsgVo.billId = billId;
        swValidateMsgVo.failMsg = msg;
        swValidateMsgVo.validateType = validateType;
        return swValidateMsgVo;
    }


    public long getBillId() {
        return billId;
    }

    public void setBillId(long billId) {
        this.billId = billId;
    }

    public long getEntryId() {
        return entryId;
    }

    public void setEntryId(long entryId) {
        this.entryId = entryId;
    }

    public int getEntrySeq() {
        return entrySeq;
    }

    public void setEntrySeq(int entrySeq) {
        this.entrySeq = entrySeq;
    }

    public String getFailMsg() {
        return failMsg;
    }

    public void setFailMsg(String failMsg) {
        this.failMsg = failMsg;
    }

    public String getValidateType() {
        return validateType;
    }

    public void setValidateType(String validateType) {
        this.validateType = validateType;
    }

    public ErrorLevel getErrorLevel() {
        return errorLevel;
    }

    public void setErrorLevel(ErrorLevel errorLevel) {
        this.errorLevel = errorLevel;
    }
}
