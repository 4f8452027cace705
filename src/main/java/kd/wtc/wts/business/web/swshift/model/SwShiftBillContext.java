/*
 * Holds a batch of shift-swap bills together with the lookup data that filling and checking them
 * needs: attendance files, file versions, rosters, plans, rules, base settings, shifts, date
 * types, frozen periods and attachments. Each lookup is loaded on its first getter call and kept
 * in a field, so later calls reuse that result. Many getters depend on one another: file ids come
 * from getAttFileBoDyMap, which depends on getEmployeeIdMap, which reads the file fields of the
 * bills and their entries. fillDataInfo writes defaults and loaded values back into the bills and
 * entries. fillBillEntryInfo derives the entries' versions, before and after shifts, and swap
 * scope.
 */
package kd.wtc.wts.business.web.swshift.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashSet;
import kd.wtc.wtbs.business.history.service.WTCHisServiceHelper;
import kd.wtc.wtbs.business.person.WTCEmployeeQuerySupport;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.business.web.billservice.attfile.BillAttFileService;
import kd.wtc.wtbs.business.web.billservice.plan.BillPlanService;
import kd.wtc.wtbs.business.web.billservice.rule.BillRuleService;
import kd.wtc.wtbs.business.web.datetype.DateTypeService;
import kd.wtc.wtbs.common.enums.AttFileScheduleConfig;
import kd.wtc.wtbs.common.enums.bill.PlanSceneEnum;
import kd.wtc.wtbs.common.enums.bill.unify.UnifyBillEnum;
import kd.wtc.wtbs.common.enums.file.AttStatusEnum;
import kd.wtc.wtbs.common.model.billservice.BillAttFileAndJobDetail;
import kd.wtc.wtbs.common.model.billservice.BillDutyDatePlanInfo;
import kd.wtc.wtbs.common.model.billservice.BillDutyDateRuleInfo;
import kd.wtc.wtbs.common.model.billservice.BillRuleField;
import kd.wtc.wtbs.common.model.common.DateType;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtbs.common.util.third.util.StringUtils;
import kd.wtc.wts.business.web.roster.RosterDataService;
import kd.wtc.wts.business.web.roster.RosterValidateService;
import kd.wtc.wts.business.web.roster.ShiftGroupService;
import kd.wtc.wts.business.web.swshift.SwShiftBillDataService;
import kd.wtc.wts.business.web.util.WTSDateUtils;
import kd.wtc.wts.common.util.RosterSysParamQueryUtil;

public class SwShiftBillContext implements Serializable {

    private static final long serialVersionUID = -6116182987879032233L;

    /**
     * billEntryDys is built once from billDys by getBillEntryDys; otherCurrBillEntryDys is only
     * ever filled through its setter.
     */
    private List<DynamicObject> billDys;
    private List<DynamicObject> billEntryDys;
    private List<DynamicObject> otherCurrBillEntryDys;

    /**
     * Maps an attendance file id to its employee id; getEmployeeIdFileBoMap inverts it to find
     * all of one employee's files.
     */
    private Map<Long, Long> employeeIdMap;
    private Map<Long, DynamicObject> attFileBoDyMap;
    private Map<Long, List<BillAttFileAndJobDetail>> attFileBoAndJobDetailMap;
    /**
     * Keyed by file id and filled with the flag set to true, unlike attFileVersionDyMap, which is
     * filled with false; both are passed appId, mainFormId and permField.
     */
    private Map<Long, List<DynamicObject>> attFileHasRightVersionDyMap;
    private Map<Long, Map<Date, Date>> frozenInfoMap;
    private Map<Long, List<DynamicObject>> attFileVersionDyMap;

    /**
     * These four maps are keyed by file id, then by the date string from
     * WTSDateUtils.defaultDate2Str, so a file and a date yield at most one object.
     */
    private Map<Long, Map<String, DynamicObject>> attFilePlanDyMap;
    private Map<Long, Map<String, DynamicObject>> attFileConfigSwRuleDyMap;
    private Map<Long, Map<String, DynamicObject>> attFileConfigRuleDyMap;
    private Map<Long, Map<String, DynamicObject>> attFileBaseSetDyMap;

    private Map<Long, Set<String>> inAuditWayMap;
    /**
     * Per file, maps a date string to a roster array; getRosterDy treats slot 0 as the main shift
     * and slot 1 as the secondary shift.
     */
    private Map<Long, Map<String, DynamicObject[]>> fileRosterDyMap;
    private Map<Long, DynamicObject> shiftDyMap;
    /**
     * Boxed so that null can mean the system parameter has not been read yet.
     */
    private Boolean isAllowSwInLock;
    private Map<Long, Set<Long>> shiftGrpMap;
    private Map<Long, DateType> dateTypeMap;
    private Map<Long, List<Map<String, Object>>> attachmentDataMap;
    private String appId;
    private String mainFormId;
    private String permField;
    private String operateKey;
    private Map<String,Object> currOpAttachmentMap;
    private List<SwValidateMsgVo> swValidateMsgVos;
    private Set<String> ignoreValidateTypes = new NullableConcurrentHashSet();
    private boolean checkWarning = false;

    /**
     * Starts with an empty list, so getBillDys and getBillEntryDys return empty results instead of
     * failing.
     */
    public SwShiftBillContext() {
        this(new ArrayList<>(0));
    }

    public SwShiftBillContext(List<DynamicObject> billDys) {
        this.billDys = billDys;
    }

    /**
     * The three permission attributes are only read when the version maps first load, so they must
     * be set before that.
     */
    public SwShiftBillContext(String appId, String mainFormId, String permField, List<DynamicObject> billDys) {
        this.appId = appId;
        this.mainFormId = mainFormId;
        this.permField = permField;
        this.billDys = billDys;
    }

    /**
     * Runs in three passes over the bills, then fills the target file and the roster shifts. The
     * first pass must finish before any lookup map is built: getEmployeeIdMap reads the entries'
     * fromattfilebo and toattfilebo values once and caches the result.
     */
    public void fillDataInfo() {
        // 查询基本信息并编辑基本信息
        Set<Long> employeeIds = new HashSet<>( 16 );
        for( DynamicObject billDy : getBillDys() ) {
            // Bills without a loaded attfile object add no employee and get no entry defaults.
            if( !( billDy.get( "attfile" ) instanceof DynamicObject ) ) {
                continue;
            }
            long employeeId = billDy.getLong( "attfile.employee.id" );
            employeeIds.add( employeeId );
            DynamicObjectCollection enDys = billDy.getDynamicObjectCollection( "entryentity" );
            if( enDys != null ) {
                // 设置 换班方式
                String swShiftType = billDy.getString( "swshifttype" );
                for( DynamicObject enDy : enDys ) {
                    DynamicObject fromAttfileBo = enDy.getDynamicObject( "fromattfilebo" );
                    String swtype = enDy.getString( "swtype" );
                    String fromRosterType = enDy.getString( "fromrostertype" );
                    String toRosterType = enDy.getString( "torostertype" );
                    // Entries fall back to the bill's file, to the bill's swap type, and to their
                    // own source roster type for the target roster type, when these are null or empty.
                    if( fromAttfileBo == null ) {
                        enDy.set( "fromattfilebo", billDy.get( "attfile" ) );
                    }
                    if( HRStringUtils.isEmpty( swtype ) ) {
                        enDy.set( "swtype", swShiftType );
                    }
                    if( HRStringUtils.isEmpty( toRosterType ) ) {
                        enDy.set( "torostertype", fromRosterType );
                    }
                }
            }
        }
        // File类型、version类型
        Map<Long, List<DynamicObject>> attFileHasRightVersionDyMap = getAttFileHasRightVersionDyMap();
        Map<Long, DynamicObject> employeeDyMap = WTCEmployeeQuerySupport.queryEmployeeByIds( employeeIds,"" );
        for( DynamicObject billDy : getBillDys() ) {
            // 补充员工和正常考勤的档案版本
            long fileBoId = billDy.getLong( "attfile.boid" );
            long employee = billDy.getLong( "attfile.employee.id" );
            setBaseDataValue( billDy, "employee", employeeDyMap.get( employee ) );
            List<DynamicObject> attFileDys = attFileHasRightVersionDyMap.get( fileBoId );
            if( attFileDys == null || attFileDys.isEmpty() ) {
                continue;
            }
            // Takes the first version in list order whose attendance status equals ATT_NORMAL; if
            // none matches, attfilebasef7 keeps its current value.
            Optional<DynamicObject> firstEffectOne = attFileDys.stream()
                    .filter( ( dy ) -> AttStatusEnum.ATT_NORMAL.getCode().equals( dy.getString( "atttag.attendstatus" ) ) )
                    .findFirst();
            firstEffectOne.ifPresent( ( dynamicObject ) -> setBaseDataValue( billDy, "attfilebasef7", dynamicObject ) );
        }
        // Replaces the bill's attfile with the object from getAttFileBoDyMap; a file id that is
        // not in that map sets attfile to null and its _id to 0.
        for( DynamicObject billDy : getBillDys() ) {
            // 1. 获取档案  2.赋值
            long attFileBoId = WTCDynamicObjectUtils.getBaseDataId( billDy,"attfile" );
            DynamicObject attFileBoDy = getAttFileBoDyMap().get( attFileBoId );
            setBaseDataValue( billDy, "attfile", attFileBoDy );
        }
        // fillToAttFileBO must run first, because fillRosterInfo reads the toattfilebo value that
        // it sets.
        fillToAttFileBO();
        fillRosterInfo();
    }

    /**
     * 根据排班数据填充分录的班次和日期类型
     */
    private void fillRosterInfo() {
        // Looks up each entry's source roster by (fromattfilebo, swdate, fromrostertype) and its
        // target roster by (toattfilebo, todate, torostertype). The two sides are handled
        // independently; a side with a zero file id, a null date or an empty roster type is
        // skipped.
        for( DynamicObject billEntryDy : getBillEntryDys() ) {
            long fromFileId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "fromattfilebo" );
            Date swDate = billEntryDy.getDate("swdate" );
            String fromRosterType = billEntryDy.getString( "fromrostertype" );
            String swShiftType = billEntryDy.getString( "swtype" );
            if( fromFileId != 0 && swDate != null && HRStringUtils.isNotEmpty( fromRosterType ) ) {
                // 获取班次信息
                DynamicObject rosterDy = getRosterDy( fromFileId, swDate, fromRosterType );
                // When no roster array is found, the entry's shift and date type fields keep their
                // current values.
                if( rosterDy == null ) {
                    // 班次信息可能查不到
                } else {
                    // Swap type "1" writes the source roster into the before fields; any other
                    // type writes it into the from fields, which fillBillEntryInfo later copies
                    // into the before fields.
                    if( "1".equals( swShiftType ) ) {
                        // 调班
                        setBaseDataValue( billEntryDy, "beforeshift", rosterDy.get( "shift" ) );
                        setBaseDataValue( billEntryDy, "beforedatetype", rosterDy.get( "datetype" ) );
                    } else {
                        // 换班
                        setBaseDataValue( billEntryDy, "fromshift", rosterDy.get( "shift" ) );
                        setBaseDataValue( billEntryDy, "fromdatetype", rosterDy.get( "datetype" ) );
                    }
                }
            }
            Date toDate = billEntryDy.getDate("todate" );
            long toFileId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "toattfilebo" );
            String toRosterType = billEntryDy.getString( "torostertype" );
            if( toDate != null && toFileId != 0 && HRStringUtils.isNotEmpty( toRosterType ) ) {
                DynamicObject rosterDy = getRosterDy( toFileId, toDate, toRosterType );
                if( rosterDy == null ) {
                    // 班次信息可能查不到
                } else {
                    setBaseDataValue( billEntryDy, "toshift", rosterDy.get( "shift" ) );
                    setBaseDataValue( billEntryDy, "todatetype", rosterDy.get( "datetype" ) );
                }
            }
        }
    }

    /**
     * Does three things: corrects each bill's employee to the employee of its file, fills each
     * entry's file versions for its dates, and derives the before and after shift and date type.
     * It reads fromshift, toshift, fromdatetype and todatetype, so it gives full results only
     * after fillDataInfo has run.
     */
    public void fillBillEntryInfo() {
        // 其他补充信息

        // bill
        // 1. 获取档案  2. 将档案的员工设置到单据中
        for( DynamicObject billDy : getBillDys() ) {
            long fileBoId = WTCDynamicObjectUtils.getBaseDataId(billDy, "attfile" );
            long employee = WTCDynamicObjectUtils.getBaseDataId(billDy, "employee" );
            DynamicObject fileBoDy = getAttFileBoDyMap().get( fileBoId );
            if( fileBoDy != null ) {
                long fileEmployeeId = WTCDynamicObjectUtils.getBaseDataId(fileBoDy, "employee" );
                // Only overwrites the bill's employee when the file is found and names a different
                // employee; the id is written as a Long through setBaseDataValue.
                if( fileEmployeeId != employee ) {
                    setBaseDataValue( billDy, "employee", fileEmployeeId );
                }
            }

            DynamicObjectCollection enDys = billDy.getDynamicObjectCollection( "entryentity" );
            if( enDys != null ) {
                // 设置 换班方式
                String swShiftType = billDy.getString( "swshifttype" );
                for( DynamicObject enDy : enDys ) {
                    String swtype = enDy.getString("swtype" );
                    // Unlike fillDataInfo, a blank entry type is only defaulted when the bill's
                    // type is one of "1", "2" or "3".
                    if( StringUtils.isEmpty( swtype )
                            && StringUtils.equalsAny( swShiftType, "1", "2","3" ) ) {
                        enDy.set( "swtype", swShiftType );
                    }
                }
            }
        }

        // fill entry
        // 填档案版本
        for( DynamicObject billEntryDy : getBillEntryDys() ) {
            long fromFileId = WTCDynamicObjectUtils.getBaseDataId( billEntryDy, "fromattfilebo" );
            Date swDate = billEntryDy.getDate("swdate" );
            if( fromFileId != 0 && swDate != null ) {
                DynamicObject fileVersion = getFileVersion( fromFileId, swDate );
                if( fileVersion != null ) {
                    setBaseDataValue( billEntryDy, "fromattfilebase", fileVersion.getLong( "id" ) );
                }
            }
            long toFileId = WTCDynamicObjectUtils.getBaseDataId( billEntryDy, "toattfilebo" );
            Date toDate = billEntryDy.getDate("todate" );
            if( toFileId != 0 && toDate != null ) {
                DynamicObject fileVersion = getFileVersion( toFileId, toDate );
                if( fileVersion != null ) {
                    setBaseDataValue( billEntryDy, "toattfilebase", fileVersion.getLong( "id" ) );
                }
            }
        }
        // 填班次
        for( DynamicObject billEntryDy : getBillEntryDys() ) {
            String swapScope = billEntryDy.getString( "swapscope" );
            String swType = billEntryDy.getString( "swtype" );
            // For any type other than "1", the before values always come from the from side. The
            // swapscope letters pick the after values: "A" selects the target shift and "B"
            // selects the target date type.
            if( !"1".equals( swType ) ) {
                String toRosterType = billEntryDy.getString( "torostertype" );
                if( HRStringUtils.isEmpty( toRosterType ) ) {
                    billEntryDy.set( "torostertype", billEntryDy.getString( "fromrostertype" ) );
                }
                // 换班
                setBaseDataValue( billEntryDy, "beforeshift", billEntryDy.get( "fromshift" ) );
                setBaseDataValue( billEntryDy, "beforedatetype", billEntryDy.get( "fromdatetype" ) );
                // Example: swapscope "A" gives aftershift = toshift and afterdatetype =
                // fromdatetype; "A,B" takes both from the target; null keeps both from the source.
                if( swapScope != null && swapScope.contains( "A" ) ) {
                    setBaseDataValue( billEntryDy, "aftershift", billEntryDy.get( "toshift" ) );
                } else {
                    setBaseDataValue( billEntryDy, "aftershift", billEntryDy.get( "fromshift" ) );
                }
                if( swapScope != null && swapScope.contains( "B" ) ) {
                    setBaseDataValue( billEntryDy, "afterdatetype", billEntryDy.get( "todatetype" ) );
                } else {
                    setBaseDataValue( billEntryDy, "afterdatetype", billEntryDy.get( "fromdatetype" ) );
                }
            } else {
                // Type "1" entries are always given swapscope "A,B", whatever value they had
                // before.
                List<String> swapScopes = new LinkedList<>();
                swapScopes.add( "A" );
                swapScopes.add( "B" );
                billEntryDy.set( "swapscope", String.join( ",", swapScopes ) );
            }
        }
    }


    /**
     * Sets the target file for each entry by swtype: "1" clears it, "2" derives it, and any other
     * type leaves it unchanged.
     */
    private void fillToAttFileBO() {
        // 填档案
        for( DynamicObject billEntryDy : getBillEntryDys() ) {
            String swType = billEntryDy.getString( "swtype" );
            Date toDate = billEntryDy.getDate("todate" );
            // 调班
            if("1".equals( swType )) {
                // Writes 0L, which goes through the Long branch of setBaseDataValue, so both the
                // field and its _id become 0.
                setBaseDataValue( billEntryDy, "toattfilebo", 0L );
                setBaseDataValue( billEntryDy, "toattfilebase", 0L );
            }
            // 换班
            if( "2".equals( swType )){
                // 默认与原档案相同
                setBaseDataValue( billEntryDy, "toattfilebo", WTCDynamicObjectUtils.getBaseDataId( billEntryDy, "fromattfilebo" ) );
                // 有换班日期时，按日期匹配同一员工的档案
                if(toDate != null) {
                    long fromFileId = WTCDynamicObjectUtils.getBaseDataId(billEntryDy, "fromattfilebo" );
                    Long employee = getEmployeeIdMap().get( fromFileId );
                    if( employee != null ) {
                        List<Long> fileBoIds = getEmployeeIdFileBoMap().get( employee );
                        // Every file that matches overwrites the previous choice, so when file
                        // periods overlap the last matching file in list order wins.
                        for( Long fileBoId : fileBoIds ) {
                            DynamicObject fileDy = getAttFileBoDyMap().get( fileBoId );
                            Date startDate = fileDy.getDate("startdate" );
                            Date endDate = fileDy.getDate("enddate" );
                            if( WTCDateUtils.betweenDay( toDate, startDate, endDate ) ) {
                                setBaseDataValue( billEntryDy, "toattfilebo", fileBoId );
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets a base data field and, when the entity type declares a key_id property, keeps that id
     * in step. Null clears the field and sets the id to 0; a DynamicObject sets the id from its
     * "id"; a Long is used as the id directly. Values of any other type, such as Integer or
     * String, fall through every branch and change nothing.
     */
    private void setBaseDataValue( DynamicObject dyObj, String key, Object baseDataObj ) {
        if( baseDataObj == null ) {
            dyObj.set( key, null );
            if( dyObj.getDataEntityType().getProperties().containsKey( key + "_id" ) ) {
                dyObj.set( key + "_id", 0L );
            }
        } else if( baseDataObj instanceof DynamicObject ) {
            dyObj.set( key, baseDataObj );
            if( dyObj.getDataEntityType().getProperties().containsKey( key + "_id" ) ) {
                dyObj.set( key + "_id", ( (DynamicObject) baseDataObj ).get( "id" ) );
            }
        } else if( baseDataObj instanceof Long ) {
            dyObj.set( key, baseDataObj );
            if( dyObj.getDataEntityType().getProperties().containsKey( key + "_id" ) ) {
                dyObj.set( key + "_id", baseDataObj );
            }
        }
    }

    /**
     * Flattens every file version from getAttFileVersionDyMap into one list and asks
     * BillAttFileService for job details keyed by file.
     */
    private void setAttFileWorkExp() {
        attFileBoAndJobDetailMap = new HashMap<>( 16 );
        Map<Long, List<DynamicObject>> attFileVersionDyMap = getAttFileVersionDyMap();
        List<DynamicObject> queryAttFile = new ArrayList<>( 10 );
        for( Map.Entry<Long, List<DynamicObject>> versionDys : attFileVersionDyMap.entrySet() ) {
            List<DynamicObject> value = versionDys.getValue();
            if( WTCCollections.isNotEmpty( value ) ) {
                for( DynamicObject dynamicObject : value ) {
                    queryAttFile.add( dynamicObject );
                }
            }
        }
        Map<Long, List<BillAttFileAndJobDetail>> empByAttFileIds = BillAttFileService.getInstance().getJobDetailByAttFile( queryAttFile );
        // On an empty result the field keeps the empty map created above, so
        // getAttFileBoAndJobDetailMap does not query again.
        if( !WTCCollections.isEmpty( empByAttFileIds ) ){
            attFileBoAndJobDetailMap = empByAttFileIds;
        }
    }

    /**
     * Bills with applytyperadio "0" load their attachments from wts_swshiftselfbill and bills with
     * "1" from wts_swshiftbill. Bills with any other value get no attachment entry. Results are
     * merged with putAll, so when the same bill id appears in both results the later one wins.
     */
    public Map<Long, List<Map<String, Object>>> getAttachmentDataMap() {
        if( attachmentDataMap != null ) {
            return attachmentDataMap;
        }
        attachmentDataMap = Maps.newHashMapWithExpectedSize( getBillDys().size() );
        List<Long> selfPkIds = getBillDys().stream()
                .filter( billDy -> "0".equals( billDy.getString( "applytyperadio" ) ) )
                .map( dy -> dy.getLong( "id" ) )
                .collect( Collectors.toList() );
        if( !selfPkIds.isEmpty() ) {
            attachmentDataMap.putAll( SwShiftBillDataService.getInstance().queryAttachment( "wts_swshiftselfbill", selfPkIds ) );
        }
        List<Long> otherPkIds = getBillDys().stream()
                .filter( billDy -> "1".equals( billDy.getString( "applytyperadio" ) ) )
                .map( dy -> dy.getLong( "id" ) )
                .collect( Collectors.toList() );
        if( !otherPkIds.isEmpty() ) {
            attachmentDataMap.putAll( SwShiftBillDataService.getInstance().queryAttachment( "wts_swshiftbill", otherPkIds ) );
        }
        return attachmentDataMap;
    }

    /**
     * Collects the four date type ids of every entry and loads them all in one call; entries with
     * unset fields add id 0 to the query set.
     */
    public Map<Long, DateType> getDateTypeMap() {
        if( dateTypeMap != null ) {
            return dateTypeMap;
        }
        Set<Long> dateTypeIds = Sets.newHashSetWithExpectedSize( 16 );
        for( DynamicObject billEntryDy : getBillEntryDys() ) {
            dateTypeIds.add( WTCDynamicObjectUtils.getBaseDataId( billEntryDy, "beforedatetype" ) );
            dateTypeIds.add( WTCDynamicObjectUtils.getBaseDataId( billEntryDy, "afterdatetype" ) );
            dateTypeIds.add( WTCDynamicObjectUtils.getBaseDataId( billEntryDy, "fromdatetype" ) );
            dateTypeIds.add( WTCDynamicObjectUtils.getBaseDataId( billEntryDy, "todatetype" ) );
        }
        dateTypeMap = DateTypeService.getInstance().getDateTypeMapByIds( dateTypeIds );
        return dateTypeMap;
    }

    /**
     * Loaded lazily through setAttFileWorkExp and never null afterwards.
     */
    public Map<Long, List<BillAttFileAndJobDetail>> getAttFileBoAndJobDetailMap() {
        if( attFileBoAndJobDetailMap == null ) {
            setAttFileWorkExp();
        }
        return attFileBoAndJobDetailMap;
    }

    /**
     * Maps the admin org ids of every file version (affiliateadminorg) to shift ids through
     * ShiftGroupService; null version lists are skipped.
     */
    public Map<Long, Set<Long>> getShiftGrpMap() {
        if( shiftGrpMap != null ) {
            return shiftGrpMap;
        }
        // 查询管理组织id
        Set<Long> adminOrgIds = getAttFileVersionDyMap().values().stream()
                .filter( Objects::nonNull ).flatMap( Collection::stream )
                .map( dy -> WTCDynamicObjectUtils.getBaseDataId( dy, "affiliateadminorg" ) ).collect( Collectors.toSet() );
        shiftGrpMap = ShiftGroupService.getInstance().getShiftIdsByAdminOrgIds( adminOrgIds );
        return shiftGrpMap;
    }


    /**
     * Gathers the shift ids from both slots of every cached roster array, plus the four shift
     * fields of every entry, and loads them in one query. It therefore depends on
     * getFileRosterDyMap having been built.
     */
    public Map<Long, DynamicObject> getShiftDyMap() {
        if( shiftDyMap != null ) {
            return shiftDyMap;
        }
        Map<Long, Map<String, DynamicObject[]>> fileRosterDyMap = getFileRosterDyMap();
        Set<Long> shiftIdSet = Sets.newHashSetWithExpectedSize( 16 );
        for( Map<String, DynamicObject[]> rosterDyMap : fileRosterDyMap.values() ) {
            if( rosterDyMap == null ) {
                continue;
            }
            for( DynamicObject[] rosterDys : rosterDyMap.values() ) {
                // Arrays shorter than two are skipped, which matches getRosterDys, since that
                // method rejects them as well.
                if(rosterDys == null || rosterDys.length <= 1){
                    continue;
                }
                if( rosterDys[0] != null ) {
                    shiftIdSet.add( WTCDynamicObjectUtils.getBaseDataId( rosterDys[0], "shift" ) );
                }
                if( rosterDys[1] != null ) {
                    shiftIdSet.add( WTCDynamicObjectUtils.getBaseDataId( rosterDys[1], "shift" ) );
                }
            }
        }
        // 申请单分录中的班次
        for( DynamicObject billEntryDy : getBillEntryDys() ) {
            shiftIdSet.add( WTCDynamicObjectUtils.getBaseDataId( billEntryDy, "beforeshift" ) );
            shiftIdSet.add( WTCDynamicObjectUtils.getBaseDataId( billEntryDy, "aftershift" ) );
            shiftIdSet.add( WTCDynamicObjectUtils.getBaseDataId( billEntryDy, "toshift" ) );
            shiftIdSet.add( WTCDynamicObjectUtils.getBaseDataId( billEntryDy, "fromshift" ) );
        }
        shiftDyMap = SwShiftBillDataService.getInstance().queryShiftDyMap( shiftIdSet );
        return shiftDyMap;
    }

    /**
     * The system parameter is read once per context; later changes to it are not seen.
     */
    public boolean isAllowSwInLock() {
        if( isAllowSwInLock == null ) {
            isAllowSwInLock = RosterSysParamQueryUtil.allowSwInLock();
        }
        return isAllowSwInLock;
    }

    /**
     * Returns null when the file has no loaded versions; otherwise BillAttFileService chooses the
     * version for the date.
     */
    public DynamicObject getFileVersion( long attFileBoId, Date date ) {
        Map<Long, List<DynamicObject>> attFileVersionDyMap = getAttFileVersionDyMap();
        List<DynamicObject> attFileVersionDys = attFileVersionDyMap.get( attFileBoId );
        if( WTCCollections.isEmpty( attFileVersionDys ) ) {
            return null;
        }
        return BillAttFileService.getInstance().getAttFileVersionByDate( attFileVersionDys, date );
    }

    /**
     * Roster type "1" asks for the secondary shift and falls back to the main slot when slot 1 is
     * null or has shift id 0. Any other roster type returns slot 0, which may itself be null.
     */
    public DynamicObject getRosterDy( long attFileBoId, Date rosterDate, String rosterType ) {
        DynamicObject[] rosterDys = getRosterDys( attFileBoId, rosterDate );
        if( rosterDys == null ) {
            return null;
        }
        if( "1".equals( rosterType ) ) {
            // 副班次
            return rosterDys[1] == null || WTCDynamicObjectUtils.getBaseDataId( rosterDys[1], "shift" ) == 0 ? rosterDys[0] : rosterDys[1];
        } else {
            return rosterDys[0];
        }
    }

    /**
     * Only finds dates that addRosterData stored, that is, one day either side of an entry's
     * swdate or todate for the matching file.
     */
    public DynamicObject[] getRosterDys( long attFileBoId, Date rosterDate ) {
        Map<Long, Map<String, DynamicObject[]>> fileRosterDyMap = getFileRosterDyMap();
        Map<String, DynamicObject[]> rosterDyMap = fileRosterDyMap.get( attFileBoId );
        if( rosterDyMap == null ) {
            return null;
        }
        // The key must use the same date-to-string form as addRosterData, or the lookups miss.
        DynamicObject[] rosterDys = rosterDyMap.get( WTSDateUtils.defaultDate2Str( rosterDate ) );
        // 需要返回有班次和副班次才合法
        return rosterDys != null && rosterDys.length > 1 ? rosterDys : null;
    }

    /**
     * Flattens every cached roster slot and drops null slots and slots with shift id 0;
     * RosterValidateService then filters the rest against the file objects.
     */
    public List<DynamicObject> getNormalAttRosterDys() {
        List<DynamicObject> rosterDys = getFileRosterDyMap().values().stream()
                .flatMap( map -> map.values().stream() )
                .flatMap( Arrays::stream )
                .filter( Objects::nonNull )
                .filter( dy -> WTCDynamicObjectUtils.getBaseDataId( dy, "shift" ) != 0 )
                .collect( Collectors.toList() );

        return RosterValidateService.getInstance().getNormalAttStatusRosterDys( rosterDys, getAttFileBoDyMap() );
    }

    /**
     * Makes one roster query for all file ids over the span from the earliest entry date minus one
     * day to the latest plus one day. Example: swdates on the 5th and todates on the 9th query the
     * 4th through the 10th. If no entry has a date, the map stays empty.
     */
    public Map<Long, Map<String, DynamicObject[]>> getFileRosterDyMap() {
        if( fileRosterDyMap == null ) {
            List<Long> attFileBoIds = getAttFileBoIds();
            // The field is assigned before addRosterData runs, because addRosterData writes into
            // this field directly.
            fileRosterDyMap = Maps.newHashMapWithExpectedSize( attFileBoIds.size() );
            Set<Date> dates = getDates();
            if( !dates.isEmpty() ) {
                Date minDate = dates.stream().min( Date::compareTo ).get();
                Date maxDate = dates.stream().max( Date::compareTo ).get();
                Map<Long, Map<Date, DynamicObject[]>> rosterDataMap = RosterDataService.getInstance()
                        .queryRosterDataMap( attFileBoIds,
                                WTCDateUtils.addDays( minDate, -1 ),
                                WTCDateUtils.addDays( maxDate, 1 ), null );
                // Only the dates near each entry are kept from the wide query, and they are keyed
                // by file id and date string.
                for( DynamicObject billEntryDy : getBillEntryDys() ) {
                    Date swDate = billEntryDy.getDate("swdate" );
                    long fromFileBoId = WTCDynamicObjectUtils.getBaseDataId( billEntryDy, "fromattfilebo" );
                    Date toDate = billEntryDy.getDate("todate" );
                    long toFileBoId = WTCDynamicObjectUtils.getBaseDataId( billEntryDy , "toattfilebo");
                    addRosterData( rosterDataMap, swDate, fromFileBoId );
                    addRosterData( rosterDataMap, toDate, toFileBoId );
                }
            }
        }
        return fileRosterDyMap;
    }

    /**
     * Copies the roster arrays for the day before, the day itself and the day after, under the
     * given file. Files or days missing from the query result are skipped.
     */
    private void addRosterData( Map<Long, Map<Date, DynamicObject[]>> rosterDataMap, Date swDate, long fromFileBoId ) {
        if( fromFileBoId == 0 || swDate == null ) {
            return;
        }
        // The middle date is a copy, so the caller's Date object is never stored as a map key.
        for( Date date : new Date[]{ WTCDateUtils.addDays( swDate, -1 ), new Date( swDate.getTime() ), WTCDateUtils.addDays( swDate, 1 ) } ) {
            Map<Date, DynamicObject[]> fileRosterMap = rosterDataMap.get( fromFileBoId );
            if( fileRosterMap == null ) {
                continue;
            }
            DynamicObject[] rosterDys = fileRosterMap.get( date );
            if( rosterDys != null ) {
                Map<String, DynamicObject[]> rosterDyMap = fileRosterDyMap.computeIfAbsent( fromFileBoId, k -> Maps.newHashMap() );
                rosterDyMap.put( WTSDateUtils.defaultDate2Str( date ), rosterDys );
            }
        }
    }

    /**
     * For each file, builds the set of date strings that already have in-audit records between the
     * earliest and latest entry dates. With no dates it is an empty map, and it is never null
     * after the first call.
     */
    public Map<Long, Set<String>> getInAuditWayMap() {
        if( inAuditWayMap == null ) {
            List<Long> attFileBoIds = getAttFileBoIds();
            Set<Date> dates = getDates();
            if( !dates.isEmpty() ) {
                Date minDate = dates.stream().min( Date::compareTo ).get();
                Date maxDate = dates.stream().max( Date::compareTo ).get();
                DynamicObjectCollection inAuditDetailDys = SwShiftBillDataService.getInstance().queryInAuditWayInfo( attFileBoIds, minDate, maxDate );
                inAuditWayMap = Maps.newHashMapWithExpectedSize( attFileBoIds.size() );
                for( DynamicObject inAuditDetailDy : inAuditDetailDys ) {
                    Date swDate = inAuditDetailDy.getDate("swdate" );
                    long fileBoId = WTCDynamicObjectUtils.getBaseDataId( inAuditDetailDy, "attfilebo" );
                    Set<String> hasBillDates = inAuditWayMap.computeIfAbsent( fileBoId, k -> Sets.newHashSet() );
                    hasBillDates.add( WTSDateUtils.defaultDate2Str( swDate ) );
                }
            } else {
                inAuditWayMap = new HashMap<>( 0 );
            }
        }
        return inAuditWayMap;
    }

    /**
     * Holds every non-null swdate and todate of the entries; equal dates collapse in the set.
     */
    private Set<Date> getDates() {
        Set<Date> dates = new HashSet<>( getBillEntryDys().size() * 2 );
        for( DynamicObject billEntryDy : getBillEntryDys() ) {
            Date swDate = billEntryDy.getDate("swdate" );
            if( swDate != null ) {
                dates.add( swDate );
            }
            Date toDate = billEntryDy.getDate("todate" );
            if( toDate != null ) {
                dates.add( toDate );
            }
        }
        return dates;
    }

    /**
     * Returns null when the file or the date has no plan entry; a stored value may also be null
     * when no plan was found.
     */
    public DynamicObject getSwShiftPlanDy( long attFileBoId, Date swDate ) {
        Map<Long, Map<String, DynamicObject>> attFilePlanDyMap = getAttFilePlanDyMap();
        Map<String, DynamicObject> dyMap = attFilePlanDyMap.get( attFileBoId );
        if( dyMap == null ) {
            return null;
        }
        return dyMap.get( WTSDateUtils.defaultDate2Str( swDate ) );
    }

    /**
     * attFileConfigSwRuleDyMap is only created inside getAttFileConfigRuleDyMap, so this call must
     * come first or the field below would be null.
     */
    public DynamicObject getSwShiftRuleDy( long attFileBoId, Date swDate ) {
        // 同时初始化 attFileConfigSwRuleDyMap
        getAttFileConfigRuleDyMap();
        Map<String, DynamicObject> dyMap = attFileConfigSwRuleDyMap.get( attFileBoId );
        if( dyMap == null ) {
            return null;
        }
        return dyMap.get( WTSDateUtils.defaultDate2Str( swDate ) );
    }

    /**
     * Returns the first element of the calculated rule list for the file and date, or null.
     */
    public DynamicObject getSwShiftConfigRuleDy( long attFileBoId, Date swDate ) {
        Map<String, DynamicObject> dyMap = getAttFileConfigRuleDyMap().get( attFileBoId );
        if( dyMap == null ) {
            return null;
        }
        return dyMap.get( WTSDateUtils.defaultDate2Str( swDate ) );
    }

    /**
     * Returns the base setting version that is in effect on the rule's date, or null.
     */
    public DynamicObject getSwShiftBaseSetDy( long attFileBoId, Date swDate ) {
        Map<Long, Map<String, DynamicObject>> attFileBaseSetDyMap = getAttFileBaseSetDyMap();
        Map<String, DynamicObject> baseSetDyMap = attFileBaseSetDyMap.get( attFileBoId );
        if( baseSetDyMap == null ) {
            return null;
        }
        return baseSetDyMap.get( WTSDateUtils.defaultDate2Str( swDate ) );
    }

    /**
     * Reads the swshiftbaseset id from every configured rule and loads all history versions of
     * those settings in one query. For each file and date, it stores the version in effect on that
     * date.
     */
    public Map<Long, Map<String, DynamicObject>> getAttFileBaseSetDyMap() {
        if( attFileBaseSetDyMap != null ) {
            return attFileBaseSetDyMap;
        }
        attFileBaseSetDyMap = Maps.newHashMapWithExpectedSize( getBillDys().size() );
        Map<Long, Map<String, DynamicObject>> attFileConfigRuleDyMap = getAttFileConfigRuleDyMap();
        Set<Long> baseSetBoIdSet = attFileConfigRuleDyMap.values().stream()
                .flatMap( configMap -> configMap.values().stream() )
                .map( configRuleDy -> WTCDynamicObjectUtils.getBaseDataId( configRuleDy, "swshiftbaseset" ) )
                .collect( Collectors.toSet() );
        Map<Long, List<DynamicObject>> baseSetVersionDyMap = WTCHisServiceHelper.queryHisVersionDyMap(
                "wtp_swshiftbaseset",
                baseSetBoIdSet,
                null, null );
        for( Map.Entry<Long, Map<String, DynamicObject>> fileConfigMapEntry : attFileConfigRuleDyMap.entrySet() ) {
            for( Map.Entry<String, DynamicObject> configMapEntry : fileConfigMapEntry.getValue().entrySet() ) {
                // The date is parsed back from the map key, so it depends on defaultStr2Date
                // reversing defaultDate2Str.
                Date date = WTSDateUtils.defaultStr2Date( configMapEntry.getKey() );
                DynamicObject configRuleDy = configMapEntry.getValue();
                long baseSetBoId = WTCDynamicObjectUtils.getBaseDataId( configRuleDy, "swshiftbaseset" );
                DynamicObject currVersionDy = WTCHisServiceHelper.getCurrVersionDy( baseSetVersionDyMap, baseSetBoId, date );
                if( currVersionDy != null ) {
                    Map<String, DynamicObject> baseSetMap = attFileBaseSetDyMap.computeIfAbsent( fileConfigMapEntry.getKey(), k -> new LinkedHashMap<>( 4 ) );
                    baseSetMap.put( configMapEntry.getKey(), currVersionDy );
                }
            }
        }
        return attFileBaseSetDyMap;
    }

    /**
     * Builds one BillDutyDateRuleInfo per entry, using the source file, swdate, the file version
     * for that date and the plan, and lets BillRuleService fill in the rules. Both rule maps are
     * created and filled together here. Entries for the same file and date overwrite each other,
     * so the last one wins.
     */
    public Map<Long, Map<String, DynamicObject>> getAttFileConfigRuleDyMap() {
        if( attFileConfigRuleDyMap != null ) {
            return attFileConfigRuleDyMap;
        }
        attFileConfigSwRuleDyMap = Maps.newHashMapWithExpectedSize( getBillDys().size() );
        attFileConfigRuleDyMap = Maps.newHashMapWithExpectedSize( getBillDys().size() );
        List<BillDutyDateRuleInfo> ruleInfos = Lists.newArrayListWithExpectedSize( getBillEntryDys().size() );
        Map<Long, DynamicObject> attFileBoDyMap = getAttFileBoDyMap();
        Map<Long, List<DynamicObject>> attFileVersionDyMap = getAttFileVersionDyMap();
        Map<Long, Map<String, DynamicObject>> attFilePlanDyMap = getAttFilePlanDyMap();
        for( DynamicObject billEntryDy : getBillEntryDys() ) {
            long attFileBoId = WTCDynamicObjectUtils.getBaseDataId( billEntryDy, "fromattfilebo" );
            Date swDate = billEntryDy.getDate("swdate" );
            if( attFileBoId == 0 || swDate == null ) {
                continue;
            }
            DynamicObject attFileVersionDy = null;
            List<DynamicObject> versionDys = attFileVersionDyMap.get( attFileBoId );
            if( WTCCollections.isNotEmpty( versionDys ) ) {
                attFileVersionDy = BillAttFileService.getInstance().getAttFileVersionByDate( versionDys, swDate );
            }
            DynamicObject planDy = null;
            Map<String, DynamicObject> planDyMap = attFilePlanDyMap.get( attFileBoId );
            if( planDyMap != null ) {
                planDy = planDyMap.get( WTSDateUtils.defaultDate2Str( swDate ) );
            }
            BillDutyDateRuleInfo billDutyDateRuleInfo = new BillDutyDateRuleInfo( attFileBoId, swDate, planDy, null );
            billDutyDateRuleInfo.setCurrentAttFileBoDy( attFileBoDyMap.get( attFileBoId ) );
            billDutyDateRuleInfo.setAttFileVersionDy( attFileVersionDy );
            billDutyDateRuleInfo.setEntryKey( "entryentity" );
            // The rule service is given the bill and an index. When the entry's seq minus one is
            // its own position in the parent collection, the real parent is passed. Example: seq 3
            // at index 2 passes index 2.
            if( billEntryDy.getParent() instanceof DynamicObject ) {
                DynamicObject parentDy = (DynamicObject) billEntryDy.getParent();
                DynamicObjectCollection dyColl = parentDy.getDynamicObjectCollection( "entryentity" );
                int entryIndex = billEntryDy.getInt("seq" ) - 1;
                if( entryIndex >= 0 && dyColl.size() > entryIndex && dyColl.get( entryIndex ) == billEntryDy ) {
                    billDutyDateRuleInfo.setBillDy( parentDy );
                    billDutyDateRuleInfo.setEntryIndex( entryIndex );
                } else {
                    // Otherwise a copy of the parent is passed, holding only this entry at index
                    // 0, so the index always points at this entry; the real bill's collection is
                    // left unchanged.
                    DynamicObject copyDy = (DynamicObject) parentDy.getDataEntityType().createInstance();
                    HRDynamicObjectUtils.copy( parentDy, copyDy );
                    DynamicObjectCollection copyDyColl = copyDy.getDynamicObjectCollection( "entryentity" );
                    copyDyColl.clear();
                    copyDyColl.add( billEntryDy );
                    billDutyDateRuleInfo.setBillDy( copyDy );
                    billDutyDateRuleInfo.setEntryIndex( 0 );
                }
            }
            ruleInfos.add( billDutyDateRuleInfo );
        }
        if( ruleInfos.isEmpty() ) {
            return attFileConfigRuleDyMap;
        }
        BillRuleField ruleField = new BillRuleField();
        ruleField.setBillType( UnifyBillEnum.SWSHIFT.name() );
        ruleField.setRuleInPlan( "swshiftrule" );
        ruleField.setRuleEntityName( "wtp_swshiftrule" );
        ruleField.setRuleCalEntryKeyName( "entryentity" );
        ruleField.setLimitJsonKeyName( "limitscope" );
        // Called with the SWS scene and the swshiftrule fields of the plan; the final false
        // argument is passed through unchanged.
        BillRuleService.getInstance().fillRuleCalByRetrieval( ruleInfos, PlanSceneEnum.SWS, ruleField, false );
        for( BillDutyDateRuleInfo ruleInfo : ruleInfos ) {
            if( ruleInfo.getRuleDy() != null ) {
                Map<String, DynamicObject> mRuleDyMap = attFileConfigSwRuleDyMap.computeIfAbsent( ruleInfo.getAttFileBoId(), k -> new LinkedHashMap<>( 4 ) );
                mRuleDyMap.put( WTSDateUtils.defaultDate2Str( ruleInfo.getQueryDate() ), ruleInfo.getRuleDy() );
            }
        }
        // A file gets an inner map even when none of its rule lists has entries, so a non-null
        // inner map does not mean a rule exists.
        for( BillDutyDateRuleInfo ruleInfo : ruleInfos ) {
            Map<String, DynamicObject> ruleDyMap = attFileConfigRuleDyMap.computeIfAbsent( ruleInfo.getAttFileBoId(), k -> new LinkedHashMap<>( 4 ) );
            if( WTCCollections.isEmpty( ruleInfo.getRuleCalList() ) ) {
                continue;
            }
            ruleDyMap.put( WTSDateUtils.defaultDate2Str( ruleInfo.getQueryDate() ), ruleInfo.getRuleCalList().get( 0 ) );
        }
        return attFileConfigRuleDyMap;
    }

    /**
     * Builds one plan query per entry that has a source file and a swdate. The results are stored
     * by file and date string, null plans included, so a present key can still hold null.
     */
    public Map<Long, Map<String, DynamicObject>> getAttFilePlanDyMap() {
        if( attFilePlanDyMap != null ) {
            return attFilePlanDyMap;
        }
        List<BillDutyDatePlanInfo> billDutyDatePlanInfos = Lists.newArrayListWithExpectedSize( getBillEntryDys().size() );
        for( DynamicObject billEntryDy : getBillEntryDys() ) {
            long attFileBoId = WTCDynamicObjectUtils.getBaseDataId( billEntryDy, "fromattfilebo" );
            Date swDate = billEntryDy.getDate("swdate" );
            if( attFileBoId == 0 || swDate == null ) {
                continue;
            }
            BillDutyDatePlanInfo billDutyDatePlanInfo = new BillDutyDatePlanInfo( attFileBoId, billEntryDy.getDate("swdate" ) );
            billDutyDatePlanInfos.add( billDutyDatePlanInfo );
        }
        attFilePlanDyMap = Maps.newHashMapWithExpectedSize( getBillDys().size() );
        if( billDutyDatePlanInfos.isEmpty() ) {
            return attFilePlanDyMap;
        }
        BillPlanService.getInstance().fillPlanByAttFileAndDate( billDutyDatePlanInfos, AttFileScheduleConfig.SWSHIFT, "wtp_swshiftplan" );
        for( BillDutyDatePlanInfo billDutyDatePlanInfo : billDutyDatePlanInfos ) {
            Map<String, DynamicObject> planDyMap = attFilePlanDyMap.computeIfAbsent( billDutyDatePlanInfo.getAttFileBoId(), k -> new LinkedHashMap<>( 4 ) );
            planDyMap.put( WTSDateUtils.defaultDate2Str( billDutyDatePlanInfo.getQueryDate() ), billDutyDatePlanInfo.getPlanDy() );
        }
        return attFilePlanDyMap;
    }

    /**
     * Loads the versions with the flag false and the permission attributes as they are at the
     * first call; later setRightAttr calls do not reload.
     */
    public Map<Long, List<DynamicObject>> getAttFileVersionDyMap() {
        if( attFileVersionDyMap == null ) {
            List<Long> attFileBoIds = getAttFileBoIds();
            attFileVersionDyMap = SwShiftBillDataService.getInstance().getAttFileVersionsMap( attFileBoIds, false, appId, mainFormId, permField );
        }
        return attFileVersionDyMap;
    }


    /**
     * Loaded once for all file ids in getAttFileBoIds.
     */
    public Map<Long, Map<Date, Date>> getFrozenInfoMap() {
        if( frozenInfoMap == null ) {
            List<Long> attFileBoIds = getAttFileBoIds();
            frozenInfoMap = SwShiftBillDataService.getInstance().queryAttFileFrozenData( attFileBoIds );
        }
        return frozenInfoMap;
    }


    /**
     * Same as getAttFileVersionDyMap, but called with the flag true; fillDataInfo reads it to pick
     * attfilebasef7.
     */
    public Map<Long, List<DynamicObject>> getAttFileHasRightVersionDyMap() {
        if( attFileHasRightVersionDyMap == null ) {
            List<Long> attFileBoIds = getAttFileBoIds();
            attFileHasRightVersionDyMap = SwShiftBillDataService.getInstance().getAttFileVersionsMap( attFileBoIds, true, appId, mainFormId, permField );
        }
        return attFileHasRightVersionDyMap;
    }

    /**
     * Loads files by the employee ids of the referenced files, so it can also hold other files of
     * the same employees; fillToAttFileBO depends on that to switch files.
     */
    public Map<Long, DynamicObject> getAttFileBoDyMap() {
        if( attFileBoDyMap == null ) {
            Map<Long, Long> employeeIdMap = getEmployeeIdMap();
            attFileBoDyMap = SwShiftBillDataService.getInstance().getAttFileDysByEmployeeIds( employeeIdMap.values() );
        }
        return attFileBoDyMap;
    }

    /**
     * Collects the file ids from the bills' attfile and from both file fields of every entry, and
     * resolves them to employees in one query.
     */
    private Map<Long, Long> getEmployeeIdMap() {
        if( employeeIdMap != null ) {
            return employeeIdMap;
        }
        List<Long> attFileBoIds = Lists.newArrayListWithCapacity( getBillEntryDys().size() * 2 );
        for( DynamicObject billDy : getBillDys() ) {
            attFileBoIds.add( WTCDynamicObjectUtils.getBaseDataId( billDy, "attfile" ) );
        }
        for( DynamicObject entryDy : getBillEntryDys() ) {
            attFileBoIds.add( WTCDynamicObjectUtils.getBaseDataId( entryDy, "fromattfilebo" ) );
            attFileBoIds.add( WTCDynamicObjectUtils.getBaseDataId( entryDy, "toattfilebo" ) );
        }
        // Removes unset (0) ids before the query; duplicate ids are kept in the list.
        attFileBoIds.removeIf( id -> id == 0 );
        employeeIdMap = RosterDataService.getInstance().queryEmployeeIds( attFileBoIds );
        return employeeIdMap;
    }

    /**
     * Inverts getEmployeeIdMap into employee id → file ids; it is rebuilt on every call.
     */
    private Map<Long, List<Long>> getEmployeeIdFileBoMap() {
        Map<Long, Long> employeeIdMap = getEmployeeIdMap();
        return employeeIdMap
                .entrySet()
                .stream()
                .collect( Collectors.groupingBy( Map.Entry::getValue, Collectors.mapping( Map.Entry::getKey, Collectors.toList() ) ) );
    }

    /**
     * Returns a new list of every loaded file id, so callers may change it without affecting the
     * cached map.
     */
    private List<Long> getAttFileBoIds() {
        Map<Long, DynamicObject> attFileBoDyMap = getAttFileBoDyMap();
        return new ArrayList<>( attFileBoDyMap.keySet() );
    }

    /**
     * The flattened list is built once; a later setBillDys does not rebuild it unless
     * setBillEntryDys is also called.
     */
    public List<DynamicObject> getBillEntryDys() {
        if( billEntryDys == null ) {
            billEntryDys = Lists.newArrayList();
            for( DynamicObject billDy : billDys ) {
                billEntryDys.addAll( billDy.getDynamicObjectCollection( "entryentity" ) );
            }
        }
        return billEntryDys;
    }

    public List<DynamicObject> getBillDys() {
        return billDys;
    }

    public void setBillDys( List<DynamicObject> billDys ) {
        this.billDys = billDys;
    }

    /**
     * Replaces the entries used by every lookup that has not been loaded yet; lookups already
     * cached keep their old results.
     */
    public void setBillEntryDys( List<DynamicObject> billEntryDys ) {
        this.billEntryDys = billEntryDys;
    }

    public void setOtherCurrBillEntryDys( List<DynamicObject> otherCurrBillEntryDys ) {
        this.otherCurrBillEntryDys = otherCurrBillEntryDys;
    }

    /**
     * Initialised to an empty list on first read, which is then kept, so later additions through
     * the returned list are retained.
     */
    public List<DynamicObject> getOtherCurrBillEntryDys() {
        if( otherCurrBillEntryDys == null ) {
            otherCurrBillEntryDys = new ArrayList<>( 0 );
        }
        return otherCurrBillEntryDys;
    }

    /**
     * Must be called before the first version lookup, since both version maps cache the attributes
     * they were loaded with.
     */
    public void setRightAttr( String appId, String mainFormId, String permField ) {
        this.appId = appId;
        this.mainFormId = mainFormId;
        this.permField = permField;
    }

    public String getAppId() {
        return appId;
    }

    public String getMainFormId() {
        return mainFormId;
    }

    public void setCurrOpAttachmentMap(Map<String, Object> currOpAttachmentMap) {
        this.currOpAttachmentMap = currOpAttachmentMap;
    }

    /**
     * When unset it returns a new empty map that is not stored, so writes to it are lost.
     */
    public Map<String, Object> getCurrOpAttachmentMap() {
        if(currOpAttachmentMap == null) {
            return new HashMap<>( 0 );
        }
        return currOpAttachmentMap;
    }

    /**
     * The list is created once and kept, so validation messages added by callers collect here.
     */
    public List<SwValidateMsgVo> getSwValidateMsgVos() {
        if( swValidateMsgVos == null ) {
            swValidateMsgVos = new ArrayList<>( 0 );
        }
        return swValidateMsgVos;
    }

    /**
     * Groups the entries by their parent bill's id; entries whose parent is not a DynamicObject
     * are left out.
     */
    public Map<Long, List<DynamicObject>> getGroupByBillMap() {
        Map<Long, List<DynamicObject>> retMap = Maps.newHashMapWithExpectedSize( getBillDys().size() );
        getBillEntryDys().forEach( entryDy -> {
            if( entryDy.getParent() instanceof DynamicObject ) {
                DynamicObject parentDy = (DynamicObject) entryDy.getParent();
                List<DynamicObject> entryDys = retMap.computeIfAbsent( parentDy.getLong( "id" ), key -> new ArrayList<>( 0 ) );
                entryDys.add( entryDy );
            }
        } );
        return retMap;
    }

    /**
     * When two bills share an id, the later one replaces the earlier.
     */
    public Map<Long, DynamicObject> getBillDyMap() {
        return getBillDys().stream().collect( Collectors.toMap( dy -> dy.getLong( "id" ), Function.identity(), ( o1, o2 ) -> o2 ) );
    }

    public Set<String> getIgnoreValidateTypes() {
        return ignoreValidateTypes;
    }

    /**
     * Replaces the default NullableConcurrentHashSet; the set passed in is used as is.
     */
    public void setIgnoreValidateTypes( Set<String> ignoreValidateTypes ) {
        this.ignoreValidateTypes = ignoreValidateTypes;
    }

    public boolean isCheckWarning() {
        return checkWarning;
    }

    public void setCheckWarning( boolean checkWarning ) {
        this.checkWarning = checkWarning;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey( String operateKey ) {
        this.operateKey = operateKey;
    }
}
