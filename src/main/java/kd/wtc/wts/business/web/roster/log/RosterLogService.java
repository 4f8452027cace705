/*
 * Records the roster jobs of the time-and-attendance module as one main log row per job and one
 * detail row per attendance archive, and builds the result pop-ups from those rows. A caller first
 * builds a RosterAddLogParam, passes it through handleRosterAddLogParam and beforeBeginRoster, and
 * then calls addRosterLog to save the main row with its initial statuses. When the work is done,
 * modRosterLog, modRosterLogInOrigin or modRosterLogByTask writes the detail rows through
 * addLogDetail. Those methods then recompute the person and archive counts and the business status
 * on the main row. The addLogDetail overloads need RosterContext to be initialised around them,
 * because archive and version lookups read from it.
 */
package kd.wtc.wts.business.web.roster.log;

import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.wtc.wts.business.roster.OnRosterBeforeValidateEventArgs;
import kd.sdk.wtc.wts.business.roster.RosterValidateBeginExtPlugin;
import kd.wtc.wtbs.business.extplugin.WTCPluginProxy;
import kd.wtc.wtbs.business.extplugin.WTCPluginProxyFactory;
import kd.wtc.wtbs.business.person.WTCEmployeeQuerySupport;
import kd.wtc.wtbs.business.task.base.WTCDistributeTaskHelper;
import kd.wtc.wtbs.business.task.common.WTCTaskStatus;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.business.web.file.AttFileQueryServiceImpl;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wtbs.common.model.attfile.AttFileQueryParam;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCInteDateUtil;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtbs.common.util.third.util.StringUtils;
import kd.wtc.wts.business.web.roster.RosterContext;
import kd.wtc.wts.business.web.roster.RosterDataService;
import kd.wtc.wts.common.constants.roster.RosterKDString;
import kd.wtc.wts.common.enums.roster.RosterBatchOpTypeEnum;
import kd.wtc.wts.common.enums.roster.RosterOpTypeEnum;
import kd.wtc.wts.common.enums.roster.RosterValidTypeEnum;
import kd.wtc.wts.common.model.RosterPersonModel;
import kd.wtc.wts.common.model.RosterShiftModel;
import kd.wtc.wts.common.model.roster.FailMsgVo;
import kd.wtc.wts.common.model.roster.RosterValidateResult;
import kd.wtc.wts.common.model.roster.log.RosterAddLogParam;
import kd.wtc.wts.common.model.roster.log.RosterTaskResult;

/**
 * description: 排班任务日志服务类
 */
public class RosterLogService {
	private static final Log LOG = LogFactory.getLog(RosterLogService.class);

	/**
	 * Helper for the main log entity; every main-row read, save and update in this class goes
	 * through it.
	 */
	private static final HRBaseServiceHelper LOG_HELPER = new HRBaseServiceHelper("wts_rosterlog");

	/**
	 * Helper for the per-archive detail entity; detail rows are linked to their main row by the
	 * logbillid field and, for distributed runs, by subtaskid.
	 */
	private static final HRBaseServiceHelper LOG_INFO_HELPER = new HRBaseServiceHelper("wts_rosterloginfo");

	/**
	 * Shared instance taken from the application context at class load and returned by
	 * getInstance; queryAttFileBoIds also calls through it.
	 */
	private static final RosterLogService INS = WTCAppContextHelper.getBean(RosterLogService.class);

	/**
	 * 排班构件实例
	 *
	 * @return 排班构件实例
	 */
	public static RosterLogService getInstance() {
		return INS;
	}

	/**
	 * 获取单据编号
	 *
	 * @param billShowParameter 单据页面的参数
	 * @return 单据编号
	 */
	public String getBillNumber(BillShowParameter billShowParameter) {
		// Loads the bill by the page's primary key and form id; returns null when no bill exists
		// for that key.
		DynamicObject billDy = BusinessDataServiceHelper.loadSingle(billShowParameter.getPkId(), billShowParameter.getFormId());
		return billDy != null ? billDy.getString("billno") : null;
	}

	/**
	 * 生成 {@link RosterAddLogParam} 对象实例
	 *
	 * @param attFileBaseBoIds     操作的考勤档案Id集合
	 * @param operationInfoObj     操作信息对象
	 * @param startDate            始日期
	 * @param endDate              止日期
	 * @param rosterOpTypeEnum     排班操作类型
	 * @return RosterAddLogParam
	 */
	public RosterAddLogParam genRosterLogAddParam(Collection<Long> attFileBaseBoIds,
	                                              Object operationInfoObj,
	                                              Date startDate,
	                                              Date endDate,
	                                              RosterOpTypeEnum rosterOpTypeEnum) {
		// The archive ids are copied into a new ArrayList, and the operator is always the current
		// request user; orgId and desc stay unset here and are filled by the seven-argument
		// overload.
		return new RosterAddLogParam(rosterOpTypeEnum,
				new ArrayList<>(attFileBaseBoIds),
				operationInfoObj,
				RequestContext.get().getCurrUserId(),
				startDate,
				endDate,
				new HashSet<>(0));
	}

	/**
	 * 排班日志任务生成时处理 {@link RosterAddLogParam} 的特殊信息
	 *
	 * @param rosterAddLogParam
	 * @param view
	 */
	public void handleRosterAddLogParam(RosterAddLogParam rosterAddLogParam, IFormView view) {
		// A null view leaves the parameter map unchanged; otherwise the page id and the
		// permission-check app id are stored under the keys pageId and checkRightAppId.
		if (view != null) {
			rosterAddLogParam.getParamMap().put("pageId", view.getPageId());
			// 获取应用id
			rosterAddLogParam.getParamMap().put("checkRightAppId", view.getFormShowParameter().getCheckRightAppId());
		}
	}

	/**
	 * 排班日志任务生成时处理 {@link RosterAddLogParam} 的特殊信息
	 *
	 * @param rosterAddLogParam 排班日志参数
	 * @param dictMap HRPageContext数据
	 */
	public void handleRosterAddLogParam(RosterAddLogParam rosterAddLogParam, Map<String, String> dictMap) {
		// Fills the same checkRightAppId key as the view overload, but reads it from the
		// currbizappid entry of the page context map; a null map is ignored.
		if (dictMap != null) {
			rosterAddLogParam.getParamMap().put("checkRightAppId", dictMap.get("currbizappid"));
		}
	}

	/**
	 * 开始排班之前进行的扩展操作
	 *
	 * @param rosterAddLogParam
	 */
	public void beforeBeginRoster(RosterAddLogParam rosterAddLogParam) {
		// Looks up extension plugins registered for RosterValidateBeginExtPlugin; when none are
		// registered the method returns without building any event arguments.
		WTCPluginProxy<RosterValidateBeginExtPlugin> hrPluginProxy = WTCPluginProxyFactory.create(RosterValidateBeginExtPlugin.class,
				RosterValidateBeginExtPlugin.class.getName());

		if (!hrPluginProxy.hasPlugin()) {
			return;
		}

		OnRosterBeforeValidateEventArgs onRosterBeforeValidateEventArgs = new OnRosterBeforeValidateEventArgs();
		// A null operate type is passed to plugins as an empty string rather than null, so plugins
		// always receive a non-null detail code.
		onRosterBeforeValidateEventArgs.setOperateType(rosterAddLogParam.operateType != null ? rosterAddLogParam.operateType.getDetailCode() : "");
		onRosterBeforeValidateEventArgs.setParamMap(rosterAddLogParam.getParamMap());

		// Each plugin gets the same event object, whose param map is the one held by
		// rosterAddLogParam, and every invoked plugin class name is logged.
		hrPluginProxy.invokeReplace(hrPlugin -> {
			LOG.info("beforeBeginRoster:{}", hrPlugin.getClass().getName());
			hrPlugin.beforeValidate(onRosterBeforeValidateEventArgs);
		});
	}

	/**
	 * 生成 {@link RosterAddLogParam} 对象实例
	 *
	 * @param orgId                考勤组织Id
	 * @param attFileBaseBoIds     操作的考勤档案Id集合
	 * @param operationInfoObj     操作信息对象
	 * @param startDate            始日期
	 * @param endDate              止日期
	 * @param rosterOpTypeEnum     排班操作类型
	 * @return RosterAddLogParam
	 */
	public RosterAddLogParam genRosterLogAddParam(long orgId,
	                                              Collection<Long> attFileBaseBoIds,
	                                              Object operationInfoObj,
	                                              Date startDate,
	                                              Date endDate,
	                                              RosterOpTypeEnum rosterOpTypeEnum,
	                                              String desc) {

		// Delegates to the five-argument overload and then sets the attendance organisation and
		// the description, which addRosterLog later writes to the org and description fields.
		RosterAddLogParam rosterAddLogParam = genRosterLogAddParam(attFileBaseBoIds, operationInfoObj, startDate, endDate, rosterOpTypeEnum);
		rosterAddLogParam.orgId = orgId;
		rosterAddLogParam.desc = desc;
		return rosterAddLogParam;
	}

	/**
	 * 新增排班日志
	 *
	 * @param rosterLogAddParam 添加排班日志参数
	 * @param requiredNew       是否需要单独新开事务，true：新开事务，false：加入当前事务
	 * @return 新增后单据对象
	 */
	public DynamicObject addRosterLog(RosterAddLogParam rosterLogAddParam, boolean requiredNew) {
		// requiredNew true opens a separate transaction, so the log row is committed or rolled
		// back on its own; false joins whatever transaction the caller already holds.
		LOG.info("addRosterLog.params:{}", rosterLogAddParam);
		DynamicObject rosterLogDy = LOG_HELPER.generateEmptyDynamicObject();
		try (TXHandle txHandle = (requiredNew) ? TX.requiresNew() : TX.required()) {
			try {
				// The bill number is drawn from the code rule before any field is set, so the
				// catch block below can recycle it if saving fails.
				String number = CodeRuleServiceHelper.getNumber("wts_rosterlog", rosterLogDy, null);
				Date now = HRDateTimeUtils.localDateTime2Date(LocalDateTime.now());
				rosterLogDy.set("org", rosterLogAddParam.orgId);
				rosterLogDy.set("billno", number);

				// An empty archive list marks the job at creation as taskstatus 1 and bizstatus 2;
				// otherwise the job starts as taskstatus 0 and bizstatus 1, and a later update
				// overwrites both.
				String taskStatus = WTCCollections.isNotEmpty(rosterLogAddParam.attFileBaseIds) ? "0" : "1";
				String bizStatus = WTCCollections.isNotEmpty(rosterLogAddParam.attFileBaseIds) ? "1" : "2";
				rosterLogDy.set("taskstatus", taskStatus);
				rosterLogDy.set("bizstatus", bizStatus);

				// allrosternum counts list entries, so duplicate ids in attFileBaseIds are counted
				// more than once here, unlike the distinct counts written later by
				// modRosterMainLogDy.
				rosterLogDy.set("allrosternum", rosterLogAddParam.attFileBaseIds.size());

				// 排班人员数量
				int personSum = (int) RosterDataService.getInstance()
						.queryEmployeeIds(rosterLogAddParam.attFileBaseIds).values().stream().filter(id -> id != 0)
						.distinct().count();
				// The person total comes from mapping archive ids to employee ids and keeping
				// distinct non-zero ids, e.g. archives A, B, C mapping to employees 7, 7, 0 give
				// 1.
				rosterLogDy.set("allrosterpersonnum", personSum);

				rosterLogDy.set("operateinfo", SerializationUtils.toJsonString(rosterLogAddParam.operateInfo));
				rosterLogDy.set("taskstarttime", now);
				rosterLogDy.set("taskendtime", now);
				rosterLogDy.set("operator", rosterLogAddParam.operatorId);

				// Both the coarse code and the detail code of the operation type are stored;
				// operateType must be non-null here, unlike in beforeBeginRoster.
				rosterLogDy.set("operatetype", rosterLogAddParam.operateType.getCode());
				rosterLogDy.set("operatedetailtype", rosterLogAddParam.operateType.getDetailCode());
				rosterLogDy.set("startdate", rosterLogAddParam.startDate);
				rosterLogDy.set("enddate", rosterLogAddParam.endDate);
				rosterLogDy.set("creator", RequestContext.get().getCurrUserId());
				rosterLogDy.set("createtime", now);
				rosterLogDy.set("modifier", RequestContext.get().getCurrUserId());
				rosterLogDy.set("modifytime", now);
				rosterLogDy.set("description", rosterLogAddParam.desc);
				rosterLogDy.set("source", rosterLogAddParam.source);
				// Start and end time are both set to now at creation; modRosterMainLogDy later
				// moves taskendtime forward when the job finishes.
				LOG_HELPER.saveOne(rosterLogDy);
			} catch (Exception ex) {
				LOG.warn("addRosterLog.error", ex);
				// On any failure the transaction is marked for rollback, and the reserved bill
				// number is returned to the code rule. The error is then rethrown as a
				// KDBizException that carries the original message.
				txHandle.markRollback();
				CodeRuleServiceHelper.recycleNumber("wts_rosterlog", rosterLogDy, null, rosterLogDy.getString("billno"));
				throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
			}
		}
		return rosterLogDy;
	}

	/**
	 * 修改日志，未执行排班的任务单据，实际执行时修改日志
	 *
	 * @param logBillId
	 * @param rosterValidateResult
	 * @param requiredNew
	 */
	public void modRosterLogAndNotice(long logBillId, RosterValidateResult rosterValidateResult,
	                                  boolean requiredNew,
	                                  List<RosterShiftModel> allDataList,
	                                  RosterAddLogParam rosterLogParam) {
		// Delegates straight to modRosterLog and drops the returned main-log object; no separate
		// notice is sent from this method.
		modRosterLog(logBillId, rosterValidateResult, requiredNew, allDataList, rosterLogParam);
	}

	/**
	 * 修改日志（使用原数据）
	 *
	 * @param logBillId            日志ID
	 * @param rosterValidateResult 校验结果
	 * @param requiredNew          新建修改标记
	 * @param allDataList          全部数据
	 * @param rosterLogParam       日志参数
	 * @return 修改后单据对象
	 */
	public DynamicObject modRosterLogInOrigin(long logBillId, RosterValidateResult rosterValidateResult,
	                                          boolean requiredNew,
	                                          List<DynamicObject> allDataList,
	                                          RosterAddLogParam rosterLogParam) {
		// Writes detail rows from raw roster DynamicObjects rather than RosterShiftModel objects,
		// and takes the not-executed reasons from rosterLogParam.unExeFailMsgMap.
		LOG.info("modRosterLog.params:{}", logBillId);
		DynamicObject rosterLogDy;
		try (TXHandle txHandle = (requiredNew) ? TX.requiresNew() : TX.required()) {
			try {
				Date now = HRDateTimeUtils.localDateTime2Date(LocalDateTime.now());

				// subTaskId 0 means no earlier detail rows are reloaded, so every archive gets a
				// newly generated detail row.
				RosterTaskResult rosterTaskResult = addLogDetail(logBillId, 0, allDataList,
						rosterValidateResult, now, rosterLogParam, rosterLogParam.unExeFailMsgMap);
				// 修改主排班日志状态和总的执行结果
				rosterLogDy = modRosterMainLogDy(logBillId, now, rosterTaskResult, "1");
			} catch (Exception ex) {
				LOG.warn("modRosterLog.error", ex);
				txHandle.markRollback();
				throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
			}
		}
		return rosterLogDy;
	}

	/**
	 * 修改排班日志
	 *
	 * @param logBillId            修改单据Id
	 * @param rosterValidateResult 校验结果
	 * @param requiredNew          是否需要单独新开事务，true：新开事务，false：加入当前事务
	 * @return 修改后单据对象
	 */
	public DynamicObject modRosterLog(long logBillId, RosterValidateResult rosterValidateResult,
	                                  boolean requiredNew,
	                                  List<RosterShiftModel> rosterModifyBeforeDataList,
	                                  RosterAddLogParam rosterLogParam) {
		LOG.info("modRosterLog.params:{}", logBillId);
		DynamicObject rosterLogDy;
		// Runs detail creation and the main-row update in one transaction, so a failure in either
		// rolls back both when requiredNew is true.
		try (TXHandle txHandle = (requiredNew) ? TX.requiresNew() : TX.required()) {
			try {
				Date now = HRDateTimeUtils.localDateTime2Date(LocalDateTime.now());
				// 重排班修改日志
				RosterTaskResult rosterTaskResult = addLogDetail(logBillId, 0, rosterModifyBeforeDataList,
						rosterValidateResult, now, rosterLogParam);

				// 修改主排班日志状态和总的执行结果
				rosterLogDy = modRosterMainLogDy(logBillId, now, rosterTaskResult, "1");
			} catch (Exception ex) {
				LOG.warn("modRosterLog.error", ex);
				// Marks rollback and rethrows as KDBizException, the same error pattern as
				// modRosterLogInOrigin and addRosterLog.
				txHandle.markRollback();
				throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
			}
		}
		return rosterLogDy;
	}

	/**
	 * Reloads the main row, stamps the end time, status and modifier, and derives every counter
	 * from the RosterTaskResult sets. It then saves with updateOne, so the caller must pass an id
	 * that exists.
	 */
	private DynamicObject modRosterMainLogDy(Long logBillId, Date now, RosterTaskResult rosterTaskResult,
	                                         String taskStatus) {
		DynamicObject rosterLogDy = LOG_HELPER.queryOne(logBillId);
		rosterLogDy.set("taskendtime", now);
		rosterLogDy.set("taskstatus", taskStatus);
		rosterLogDy.set("modifier", RequestContext.get().getCurrUserId());
		rosterLogDy.set("modifytime", now);

		// Persons who ran equals all minus not executed. For example, 10 persons with 2 failed and
		// 3 not executed give runpersonnum 7 and succrosterpersonnum 10 - 2 - 3 = 5.
		rosterLogDy.set("runpersonnum", rosterTaskResult.getAllPersonIds().size()
				- rosterTaskResult.getUnExePersonIds().size());
		rosterLogDy.set("succrosterpersonnum", rosterTaskResult.getAllPersonIds().size()
				- rosterTaskResult.getFailPersonIds().size() - rosterTaskResult.getUnExePersonIds().size());
		rosterLogDy.set("failrosterpersonnum", rosterTaskResult.getFailPersonIds().size());
		rosterLogDy.set("unexepersonnum", rosterTaskResult.getUnExePersonIds().size());

		int allRosterNum = rosterTaskResult.getAllAttFileBoIds().size();
		int failRosterNum = rosterTaskResult.getFailFileBoIds().size();
		int unExeFileNum = rosterTaskResult.getUnExeFileBoIds().size();

		// Archive counters follow the same arithmetic as the person counters, but they are based
		// on the archive id lists instead of employee ids.
		rosterLogDy.set("runrosternum", rosterTaskResult.getAllAttFileBoIds().size() - rosterTaskResult.getUnExeFileBoIds().size());
		rosterLogDy.set("succrosternum", rosterTaskResult.getAllAttFileBoIds().size() - rosterTaskResult.getFailFileBoIds().size()
				- rosterTaskResult.getUnExeFileBoIds().size());
		rosterLogDy.set("failrosternum", rosterTaskResult.getFailFileBoIds().size());
		rosterLogDy.set("unexerosternum", rosterTaskResult.getUnExeFileBoIds().size());

		// The business status depends only on the three archive counts computed above; person
		// counts do not influence it.
		String bizStatus = getBizStatus(allRosterNum, failRosterNum, unExeFileNum);
		rosterLogDy.set("bizstatus", bizStatus);

		LOG_HELPER.updateOne(rosterLogDy);
		return rosterLogDy;
	}

	/**
	 * The checks run in order and the first match wins. Every archive not executed gives "2",
	 * including the case of zero archives, where 0 == 0. All failed with none not executed gives
	 * "4", any failure or non-execution gives "5", and otherwise "3".
	 */
	private String getBizStatus(int allRosterNum, int failRosterNum, int unExeFileNum) {
		String bizStatus = "3";
		// Example: all 5, failed 5, not executed 0 gives "4"; all 5, failed 1, not executed 0
		// gives "5"; all 5 with 0 failed and 0 not executed gives "3".
		if (unExeFileNum == allRosterNum) {
			bizStatus = "2";
		} else if (failRosterNum == allRosterNum && unExeFileNum == 0) {
			bizStatus = "4";
		} else if (failRosterNum > 0 || unExeFileNum > 0) {
			bizStatus = "5";
		}
		return bizStatus;
	}

	/**
	 * 修改排班日志和任务改为处理完成，根据任务处理结果更新业务状态
	 *
	 * @param logBillId       修改单据Id
	 * @param rosterTaskResult 任务执行结果
	 * @param wtcTaskStatus    任务执行状态
	 * @return 修改后单据对象
	 */
	public DynamicObject modRosterLogByTask(long logBillId, RosterTaskResult rosterTaskResult, WTCTaskStatus wtcTaskStatus) {
		LOG.info("modRosterLog.params:{}", logBillId);
		Date now = HRDateTimeUtils.localDateTime2Date(LocalDateTime.now());
		// Only ALL_FINISHED maps to taskstatus 1; every other task status maps to 2. This method
		// opens no transaction of its own and joins the caller's.
		String taskStatus = WTCTaskStatus.ALL_FINISHED == wtcTaskStatus ? "1" : "2";
		return modRosterMainLogDy(logBillId, now, rosterTaskResult, taskStatus);
	}

	/**
	 * 添加流水日志内部方法
	 *
	 * @param logBillId           日志主单ID
	 * @param subTaskId           子任务ID
	 * @param rosterDyList        排班操作保存前的DyList
	 * @param rosterValidateResult 校验结果
	 * @param now                 当前时间
	 * @return 任务执行结果
	 */
	private RosterTaskResult addLogDetail(long logBillId, long subTaskId, List<DynamicObject> rosterDyList,
	                                      RosterValidateResult rosterValidateResult,
	                                      Date now,
	                                      RosterAddLogParam rosterAddLogParam,
	                                      Map<Long, List<FailMsgVo>> unExeReasonMsgMap) {
		// Builds one detail row per distinct archive id in the log parameters and tallies failed
		// and not-executed archives and persons into the returned result.
		RosterTaskResult rosterTaskResult = new RosterTaskResult();
		// Groups the roster rows by archive id so each archive's earliest and latest rosterdate
		// can be found below.
		Map<Long, List<DynamicObject>> rosterDyMap = rosterDyList.stream()
				.collect(Collectors.groupingBy(dy -> WTCDynamicObjectUtils.getBaseDataId(dy, "attfilebase")));

		// Must run before the distinct id list is built; when the parameter gave no archives, the
		// archives found in the roster rows become the ones logged.
		setAttFileBoIdsIfNull(rosterDyList, rosterAddLogParam);

		// Duplicates are removed, so the loop below writes at most one detail row per archive.
		List<Long> allFileBoIds = rosterAddLogParam.attFileBaseIds.stream().distinct().collect(Collectors.toList());
		rosterTaskResult.setAllAttFileBoIds(allFileBoIds);
		// RosterContext is initialised with the parameter's archives and date range, because
		// getAttFileBoDy and getAttFileVid read from it inside the loop.
		try (TXHandle txHandle = TX.required()) {
			RosterContext.init(rosterAddLogParam.attFileBaseIds, rosterAddLogParam.startDate,
					rosterAddLogParam.endDate);
			try {
				// Failure and warning messages are indexed by archive id, so an archive with
				// several messages keeps all of them in one list.
				Map<Long, List<FailMsgVo>> failMsgVOMap = rosterValidateResult.getFailList().stream()
						.collect(Collectors.groupingBy(FailMsgVo::getAttFileBaseBoId));
				Map<Long, List<FailMsgVo>> warnMsgVOMap = rosterValidateResult.getWarnList().stream()
						.collect(Collectors.groupingBy(FailMsgVo::getAttFileBaseBoId));
				// Archives present in the success list count as having changed data; those not
				// present and not failed are treated as not executed.
				Set<Long> existChangeFileBoIdSet = rosterValidateResult.getSuccessList().stream()
						.map(dy -> WTCDynamicObjectUtils.getBaseDataId(dy, "attfilebase"))
						.collect(Collectors.toSet());
				Set<Long> existPersonIdSet = rosterValidateResult.getSuccessList().stream()
						.map(dy -> WTCDynamicObjectUtils.getBaseDataId(dy, "employee"))
						.collect(Collectors.toSet());

				Map<Long, DynamicObject> logInfoDyMap = null;
				// For a distributed subtask, the rows it already saved are reloaded and reused, so
				// a rerun overwrites them instead of adding duplicates. If two rows share an
				// archive, the first one is kept.
				if (subTaskId != 0) {
					// 如果subTaskId非0，则查询已经添加的明细
					DynamicObject[] dynamicObjects = LOG_INFO_HELPER.loadDynamicObjectArray(new QFilter[]{
							new QFilter("logbillid", "=", logBillId),
							new QFilter("subtaskid", "=", subTaskId)});
					logInfoDyMap = Arrays.stream(dynamicObjects)
							.collect(Collectors.toMap(dy -> dy.getLong("attfilebase.id"), Function.identity(), (o1, o2) -> o1));
				}

				List<DynamicObject> rosterLogInfoDys = Lists.newArrayListWithCapacity(allFileBoIds.size());
				// Each archive is handled in three steps: find its date range, resolve its archive
				// version and employee, then classify it as failed, changed or not executed.
				for (Long attFileBaseId : allFileBoIds) {
					List<DynamicObject> rosterDys = rosterDyMap.get(attFileBaseId);
					// An archive with no roster rows gets an empty list, so its dates fall back to
					// the parameter's start and end dates.
					if (rosterDys == null || rosterDys.isEmpty()) {
						rosterDys = Collections.emptyList();
					}

					DynamicObject rosterLogInfoDy = null;
					if (logInfoDyMap != null) {
						rosterLogInfoDy = logInfoDyMap.get(attFileBaseId);
					}
					if (rosterLogInfoDy == null) {
						rosterLogInfoDy = LOG_INFO_HELPER.generateEmptyDynamicObject();
					}

					// The earliest rosterdate becomes the row's start date. For example, rows
					// dated on the 3rd, 5th and 9th give a start on the 3rd and an end on the 9th.
					Date startDate = rosterDys.stream().map(dy -> dy.getDate("rosterdate"))
							.min(Date::compareTo).orElse(null);
					if (startDate == null) {
						startDate = rosterAddLogParam.startDate;
					}
					rosterLogInfoDy.set("startdate", startDate);

					Date endDate = rosterDys.stream().map(dy -> dy.getDate("rosterdate"))
							.max(Date::compareTo).orElse(null);
					if (endDate == null) {
						endDate = rosterAddLogParam.endDate;
					}
					// The employee is read from the archive loaded into RosterContext, so the
					// archive id must be among those passed to RosterContext.init.
					DynamicObject attFileBoDy = RosterContext.get().getAttFileBoDy(attFileBaseId);
					long employeeId = attFileBoDy.getLong("employee.id");
					rosterTaskResult.getAllPersonIds().add(employeeId);

					rosterLogInfoDy.set("enddate", endDate);
					rosterLogInfoDy.set("attfilebase", attFileBaseId);
					// 日志需要存版本
					Long attFileVid = getAttFileVid(rosterAddLogParam, attFileBaseId, startDate, endDate);
					// Stores a version id alongside the base archive id, resolved for this row's
					// own date range by getAttFileVid.
					rosterLogInfoDy.set("attfilebasef7", attFileVid);
					rosterLogInfoDy.set("logbillid", logBillId);
					rosterLogInfoDy.set("creator", RequestContext.get().getCurrUserId());
					rosterLogInfoDy.set("createtime", now);
					rosterLogInfoDy.set("subtaskid", subTaskId);
					rosterLogInfoDys.add(rosterLogInfoDy);

					List<FailMsgVo> msgVos = Lists.newArrayList();
					List<FailMsgVo> failMsgVos = failMsgVOMap.get(attFileBaseId);
					// Failure takes priority over success: an archive with any failure message is
					// status 2 even if it also appears in the success list.
					if (WTCCollections.isNotEmpty(failMsgVos)) {

						// 校验失败
						msgVos.addAll(failMsgVos);
						rosterLogInfoDy.set("status", "2");
						rosterTaskResult.getFailFileBoIds().add(attFileBaseId);
						rosterTaskResult.getFailPersonIds().add(employeeId);
						// Removes the person from the not-executed set when one of their archives
						// fails. A person with one archive not executed and another failed
						// therefore ends up counted as failed if the failure comes later in the
						// loop.
						rosterTaskResult.getUnExePersonIds().remove(employeeId);
					} else if (existChangeFileBoIdSet.contains(attFileBaseId)) {
						// 存在变更数据，设置为成功
						rosterLogInfoDy.set("status", "1");
					} else {
						// 不存在变更的数据，设置为未执行
						rosterLogInfoDy.set("status", "-1");
						// Status -1 marks the archive as not executed, and it is counted as such
						// whatever happens to the person.
						rosterTaskResult.getUnExeFileBoIds().add(attFileBaseId);
						// A person whose employee id appears in the success list through another
						// archive goes into the fail set rather than the not-executed set.
						if (!existPersonIdSet.contains(employeeId)) {
							rosterTaskResult.getUnExePersonIds().add(employeeId);
						} else {
							rosterTaskResult.getFailPersonIds().add(employeeId);
						}

						// Not-executed reasons are optional; when the map is null or has no entry
						// for this archive, only warnings and the default tip can fill the message
						// list.
						if (unExeReasonMsgMap != null) {
							List<FailMsgVo> unExeFailMsgs = unExeReasonMsgMap.get(attFileBaseId);
							if (unExeFailMsgs != null) {
								msgVos.addAll(unExeFailMsgs);
							}
						}
					}

					// 处理警告信息
					List<FailMsgVo> warnMsgList = warnMsgVOMap.get(attFileBaseId);
					if (warnMsgList != null) {
						msgVos.addAll(warnMsgList);
					}

					// 如果是无变更数据未执行，但是没有未执行接口返回原因，设置表格数据中无变更数据原因
					setNoChangeTips(attFileBaseId, rosterLogInfoDy, employeeId, msgVos);

					// failresult is written only when there is at least one message, so successful
					// archives without warnings keep the field empty.
					if (!msgVos.isEmpty()) {
						rosterLogInfoDy.set("failresult", SerializationUtils.toJsonString(msgVos));
					}
				}
				// All detail rows are saved in one batch after the loop, so a failure on any
				// archive means none of the rows are saved.
				LOG_INFO_HELPER.save(rosterLogInfoDys.toArray(new DynamicObject[0]));
			} catch (Exception ex) {
				LOG.warn("addLogDetail.error", ex);
				txHandle.markRollback();
				// Rethrows the original exception unchanged after marking rollback; the public
				// callers wrap it in KDBizException.
				throw ex;
			} finally {
				// The finally block releases the context set by init on both normal and failing
				// paths.
				RosterContext.exit();
			}
		}
		// Called once after all archives are processed, before the result reaches
		// modRosterMainLogDy for counting.
		rosterTaskResult.distinct();
		return rosterTaskResult;
	}

	private void setAttFileBoIdsIfNull(List<DynamicObject> rosterDyList, RosterAddLogParam rosterAddLogParam) {
		// 如果日志入参未指定人员，则以实际数据中的考勤档案为准
		if (rosterAddLogParam.attFileBaseIds == null) {
			// Only runs when no archive list was given; the result is written back into the
			// parameter, so later readers of attFileBaseIds see the derived list.
			rosterAddLogParam.attFileBaseIds = rosterDyList.stream()
					.map(dy -> WTCDynamicObjectUtils.getBaseDataId(dy, "attfilebase"))
					.distinct()
					.collect(Collectors.toList());
		}
	}

	/**
	 * 添加流水日志
	 *
	 * @param logBillId            日志主单ID
	 * @param subTaskId            分布式任务子任务ID
	 * @param rosterDataList       排班操作保存前的变更数据
	 * @param rosterValidateResult 校验结果
	 * @param now                  当前时间
	 * @return 任务执行结果
	 */
	public RosterTaskResult addLogDetail(long logBillId, long subTaskId, List<RosterShiftModel> rosterDataList,
	                                     RosterValidateResult rosterValidateResult,
	                                     Date now, RosterAddLogParam rosterAddLogParam) {

		// Works like the private overload but is driven by RosterShiftModel objects, whose dates
		// and not-executed reasons come from each model.
		RosterTaskResult rosterTaskResult = new RosterTaskResult();

		// Archive id 0 is filtered out of the totals, but the loop below still visits every model,
		// including one whose archive id is 0.
		List<Long> allFileBoIds = rosterDataList.stream()
				.map(RosterShiftModel::getRosterPerson)
				.map(RosterPersonModel::getAttFileBaseBoId)
				.filter(id -> id != 0)
				.distinct()
				.collect(Collectors.toList());
		rosterTaskResult.setAllAttFileBoIds(allFileBoIds);
		// Unlike the private overload, attFileBaseIds is not derived from the data here, so the
		// parameter must already list every archive the models refer to.
		try (TXHandle txHandle = TX.required()) {
			RosterContext.init(rosterAddLogParam.attFileBaseIds, rosterAddLogParam.startDate,
					rosterAddLogParam.endDate);
			try {
				Map<Long, List<FailMsgVo>> failMsgVOMap = rosterValidateResult.getFailList().stream()
						.collect(Collectors.groupingBy(FailMsgVo::getAttFileBaseBoId));
				Map<Long, List<FailMsgVo>> warnMsgVOMap = rosterValidateResult.getWarnList().stream()
						.collect(Collectors.groupingBy(FailMsgVo::getAttFileBaseBoId));
				Set<Long> existChangeFileBoIdSet = rosterValidateResult.getSuccessList().stream()
						.map(dy -> WTCDynamicObjectUtils.getBaseDataId(dy, "attfilebase"))
						.collect(Collectors.toSet());
				// 不含无变更数据的已处理人员
				Set<Long> existPersonIdSet = rosterValidateResult.getSuccessList().stream()
						.map(dy -> WTCDynamicObjectUtils.getBaseDataId(dy, "employee"))
						.collect(Collectors.toSet());

				Map<Long, DynamicObject> logInfoDyMap = null;
				// Reuses rows saved earlier by the same distributed subtask, matched by log bill
				// and subtask id, so a rerun updates them instead of duplicating them.
				if (subTaskId != 0) {
					// 如果subTaskId非0，则查询已经添加的明细
					DynamicObject[] dynamicObjects = LOG_INFO_HELPER.loadDynamicObjectArray(new QFilter[]{
							new QFilter("logbillid", "=", logBillId),
							new QFilter("subtaskid", "=", subTaskId)});
					logInfoDyMap = Arrays.stream(dynamicObjects)
							.collect(Collectors.toMap(dy -> dy.getLong("attfilebase.id"), Function.identity(), (o1, o2) -> o1));
				}

				List<DynamicObject> rosterLogInfoDys = Lists.newArrayListWithCapacity(rosterDataList.size());
				// Writes one detail row per model rather than per distinct archive; with subTaskId
				// 0, two models for one archive produce two rows.
				for (RosterShiftModel rosterShiftModel : rosterDataList) {
					Long attFileBaseId = rosterShiftModel.getRosterPerson().getAttFileBaseBoId();
					DynamicObject rosterLogInfoDy = null;
					if (logInfoDyMap != null) {
						rosterLogInfoDy = logInfoDyMap.get(attFileBaseId);
					}
					if (rosterLogInfoDy == null) {
						rosterLogInfoDy = LOG_INFO_HELPER.generateEmptyDynamicObject();
					}
					// 排班数据没有开始结束日期时，设置为入参日志里的日期
					Date startDate = rosterShiftModel.getStartDate();
					// The model's own start date is preferred; the parameter's start date is used
					// only when the model carries none, and the end date follows the same rule.
					if (startDate == null) {
						startDate = rosterAddLogParam.startDate;
					}
					rosterLogInfoDy.set("startdate", startDate);

					Date endDate = rosterShiftModel.getEndDate();
					if (endDate == null) {
						endDate = rosterAddLogParam.endDate;
					}
					// The employee comes from RosterContext, so an archive that was not passed to
					// RosterContext.init cannot be resolved here.
					DynamicObject attFileBoDy = RosterContext.get().getAttFileBoDy(attFileBaseId);
					long employeeId = attFileBoDy.getLong("employee.id");
					rosterTaskResult.getAllPersonIds().add(employeeId);

					rosterLogInfoDy.set("enddate", endDate);
					rosterLogInfoDy.set("attfilebase", attFileBaseId);
					// 日志需要存版本
					Long attFileVid = getAttFileVid(rosterAddLogParam, attFileBaseId, startDate, endDate);

					rosterLogInfoDy.set("attfilebasef7", attFileVid);
					rosterLogInfoDy.set("logbillid", logBillId);
					rosterLogInfoDy.set("creator", RequestContext.get().getCurrUserId());
					rosterLogInfoDy.set("createtime", now);
					rosterLogInfoDy.set("subtaskid", subTaskId);
					rosterLogInfoDys.add(rosterLogInfoDy);

					List<FailMsgVo> msgVos = Lists.newArrayList();
					List<FailMsgVo> failMsgVos = failMsgVOMap.get(attFileBaseId);
					// Same priority as the private overload: a failure message marks status 2 and
					// removes the person from the not-executed set.
					if (WTCCollections.isNotEmpty(failMsgVos)) {

						// 校验失败
						msgVos.addAll(failMsgVos);
						rosterLogInfoDy.set("status", "2");
						rosterTaskResult.getFailFileBoIds().add(attFileBaseId);
						rosterTaskResult.getFailPersonIds().add(employeeId);
						rosterTaskResult.getUnExePersonIds().remove(employeeId);
					} else if (existChangeFileBoIdSet.contains(attFileBaseId)) {
						// 存在变更数据，设置为成功
						rosterLogInfoDy.set("status", "1");
					} else {
						// 不存在变更的数据，设置为未执行
						rosterLogInfoDy.set("status", "-1");
						rosterTaskResult.getUnExeFileBoIds().add(attFileBaseId);
						// A person already present in the success list through another archive is
						// added to failPersonIds instead of unExePersonIds.
						if (!existPersonIdSet.contains(employeeId)) {
							rosterTaskResult.getUnExePersonIds().add(employeeId);
						} else {
							rosterTaskResult.getFailPersonIds().add(employeeId);
						}

						// Not-executed reasons travel on the model itself instead of in a map
						// keyed by archive.
						if (WTCCollections.isNotEmpty(rosterShiftModel.getUnExeFailMsgVo())) {
							msgVos.addAll(rosterShiftModel.getUnExeFailMsgVo());
						}
					}

					// 处理警告信息
					List<FailMsgVo> warnMsgList = warnMsgVOMap.get(attFileBaseId);
					if (warnMsgList != null) {
						msgVos.addAll(warnMsgList);
					}

					// 如果是无变更数据未执行，但是没有未执行接口返回原因，设置表格数据中无变更数据原因
					setNoChangeTips(attFileBaseId, rosterLogInfoDy, employeeId, msgVos);

					if (!msgVos.isEmpty()) {
						rosterLogInfoDy.set("failresult", SerializationUtils.toJsonString(msgVos));
					}
				}
				// One batch save inside the required transaction; an exception marks rollback and
				// rethrows, and the context is released in finally.
				LOG_INFO_HELPER.save(rosterLogInfoDys.toArray(new DynamicObject[0]));
			} catch (Exception ex) {
				LOG.warn("addLogDetail.error", ex);
				txHandle.markRollback();
				throw ex;
			} finally {
				RosterContext.exit();
			}
		}
		rosterTaskResult.distinct();
		return rosterTaskResult;
	}

	/**
	 * Adds a fallback message only for not-executed rows that collected no other message,
	 * including warnings, so the user always sees why nothing ran.
	 */
	private void setNoChangeTips(Long attFileBaseId, DynamicObject rosterLogInfoDy, long employeeId, List<FailMsgVo> msgVos) {
		// Reads status back from the row just set by the caller, so this must be called after
		// status is assigned.
		if (StringUtils.equals(rosterLogInfoDy.getString("status"), "-1")
				&& msgVos.isEmpty()) {
			FailMsgVo failMsgVo = new FailMsgVo();
			failMsgVo.setMsgLevel("1");
			failMsgVo.setValidateType(RosterValidTypeEnum.VALIDATE_NO_ROSTER_DATA.getValidType());
			failMsgVo.setAttFileBaseBoId(attFileBaseId);
			failMsgVo.setEmployeeId(employeeId);
			failMsgVo.setFailMsg(ResManager.loadKDString("数据未发生变化，无需执行。", "RosterLogService_0", "wtc-wts-business"));
			msgVos.add(failMsgVo);
		}
	}

	/**
	 * Resolves the archive version in order: an explicit non-zero id from attFileBoIdMap first,
	 * then the version valid for the date range, then the archive's sourcevid, and finally the
	 * base id itself.
	 */
	private Long getAttFileVid(RosterAddLogParam rosterAddLogParam, Long attFileBaseId, Date startDate, Date endDate) {
		Long attFileVid = rosterAddLogParam.attFileBoIdMap != null ? rosterAddLogParam.attFileBoIdMap.get(attFileBaseId) : null;
		// 日志需要存版本
		if (attFileVid == null || attFileVid == 0) {
			// The base id is the fallback returned when neither a version nor the archive can be
			// found in RosterContext.
			attFileVid = attFileBaseId;
			// The last argument is passed as false to the context's version lookup; the lookup
			// covers the given start and end dates.
			DynamicObject attFileVerDy = RosterContext.get().getAttFileVersionDy(attFileBaseId, startDate, endDate,
					false);
			if (attFileVerDy != null) {
				attFileVid = attFileVerDy.getLong("id");
			} else {
				DynamicObject attFileBoDy = RosterContext.get().getAttFileDyMap().get(attFileBaseId);
				if (attFileBoDy != null) {
					attFileVid = attFileBoDy.getLong("sourcevid");
				}
			}
		}
		return attFileVid;
	}

	/**
	 * 任务结束后对操作发起者进行通知，接口统一
	 *
	 * @param rosterLogDy 排班日志单据
	 */
	public void noticeOperatorFinished(DynamicObject rosterLogDy) {

	}

	/**
	 * 获取排班日志主表单据一条数据
	 *
	 * @param logBillId 排班日志id
	 */
	public DynamicObject queryLogBillOne(long logBillId) {
		// Returns the full main-log row, or whatever queryOne yields when the id has no row.
		return LOG_HELPER.queryOne(logBillId);
	}

	/**
	 * 查询流水List
	 *
	 * @param qFilter 过滤条件
	 * @return 批量流水日志单据
	 */
	public DynamicObject[] queryLogInfos(QFilter qFilter) {
		// Loads all fields of the matching detail rows, with no row limit.
		return LOG_INFO_HELPER.loadDynamicObjectArray(qFilter.toArray());
	}

	/**
	 * 分页查询流水日志List
	 *
	 * @param selectProps selectProps
	 * @param qFilter     过滤条件
	 * @param top         根据top查询
	 * @return 排班日志单据
	 */
	public DynamicObject[] queryLogInfos(String selectProps, QFilter qFilter, int top) {
		// Loads only the given properties and at most top rows, passing null as the sort order.
		return BusinessDataServiceHelper.load(LOG_INFO_HELPER.getEntityName(), selectProps, qFilter.toArray(), null,
				top);
	}

	/**
	 * 查询日志流水明细一条
	 *
	 * @param logInfoId 排班日志流水id
	 * @return 排班日志单据
	 */
	public DynamicObject queryLogInfo(long logInfoId) {
		return LOG_INFO_HELPER.queryOne(logInfoId);
	}

	/**
	 * 获取排班操作结果查询窗口的窗口参数
	 *
	 * @param logBillId    排班日志主单id
	 * @param attFileBaseId 考勤档案id
	 * @return FormShowParameter
	 */
	public FormShowParameter getRosterOpFailResultPopParams(long logBillId, long attFileBaseId) {
		// Builds the failure pop-up for one archive within one log, using the
		// wts_rosterresultdetail form.
		DynamicObject rosterLogDy = queryLogBillOne(logBillId);

		// Resolves the stored combo value of operatetype to its item name, which is then shown as
		// the operation name.
		ComboProp opTypeField = (ComboProp) rosterLogDy.getDataEntityType().getProperties().get("operatetype");
		String operateType = opTypeField.getItemByName((String) opTypeField.getValueFast(rosterLogDy));

		String billNo = rosterLogDy.getString("billno");

		// Selects every detail row of this archive in the log regardless of status; rows without
		// failresult add no messages.
		QFilter qFilter = new QFilter("logbillid", "=", logBillId);
		qFilter.and("attfilebase", "=", attFileBaseId);
		DynamicObject[] rosterLogInfoDys = queryLogInfos(qFilter);
		List<Map<String, String>> failMsgMapList = getFailMsgMapList(rosterLogInfoDys, operateType, billNo);
		return genOpResultShowParameter(operateType, "wts_rosterresultdetail", failMsgMapList);
	}

	/**
	 * 获取排班操作结果查询窗口的窗口参数
	 *
	 * @param logBillId 排班日志主单id
	 * @return FormShowParameter
	 */
	public FormShowParameter getRosterOpResultPopParams(long logBillId) {
		// Builds the summary pop-up for a whole log, using the wts_rosteropresult form and the
		// counters saved on the main row.
		DynamicObject rosterLogDy = queryLogBillOne(logBillId);

		QFilter qFilter = new QFilter("logbillid", "=", logBillId);
		// Only detail rows with status 2 are loaded, so warnings on successful or not-executed
		// archives do not appear in this list.
		qFilter.and("status", "=", "2");
		// At most 10000 failed detail rows are loaded, which matches the 10000-message cap applied
		// by getFailMsgMapList.
		DynamicObject[] rosterLogInfoDys = queryLogInfos("id,attfilebase,status,failresult,startdate,enddate",
				qFilter, 10000);

		ComboProp opTypeField = (ComboProp) rosterLogDy.getDataEntityType().getProperties().get("operatetype");
		String operateType = opTypeField.getItemByName((String) opTypeField.getValueFast(rosterLogDy));

		String allNumber = rosterLogDy.getString("allrosterpersonnum");
		String successNumber = rosterLogDy.getString("succrosterpersonnum");
		String failNumber = rosterLogDy.getString("failrosterpersonnum");

		String billNo = rosterLogDy.getString("billno");

		List<Map<String, String>> failMsgMapList = getFailMsgMapList(rosterLogInfoDys, operateType, billNo);
		FormShowParameter showParameter = genOpResultShowParameter(operateType, "wts_rosteropresult", failMsgMapList);
		// Person counts come from the main row; the person total is allrosterpersonnum, which was
		// fixed when the log was created.
		showParameter.setCustomParam("allnum", allNumber);
		showParameter.setCustomParam("failnum", failNumber);
		showParameter.setCustomParam("oknum", successNumber);

		// The archive counters are passed as strings, with the not-executed count sent under the
		// halffilenum key.
		showParameter.setCustomParam("allfilenum", rosterLogDy.getString("allrosternum"));
		showParameter.setCustomParam("runfilenum", rosterLogDy.getString("runrosternum"));
		showParameter.setCustomParam("okfilenum", rosterLogDy.getString("succrosternum"));
		showParameter.setCustomParam("failfilenum", rosterLogDy.getString("failrosternum"));
		showParameter.setCustomParam("halffilenum", rosterLogDy.getString("unexerosternum"));
		showParameter.setCustomParam("logbillid", String.valueOf(logBillId));
		return showParameter;
	}

	/**
	 * 获取批量操作结果窗口参数
	 *
	 * @param result      最终地校验结果
	 * @param operateType 操作类型
	 * @return FormShowParameter
	 */
	public FormShowParameter getRosterBatchOperateResultPopParams(RosterValidateResult result,
	                                                              String operateType) {
		// A null or empty list is replaced by an empty one, so the sizes below are never read from
		// null.
		List<DynamicObject> successList = CollectionUtils.isEmpty(result.getSuccessList()) ? Lists.newArrayList()
				: result.getSuccessList();
		List<FailMsgVo> failList = CollectionUtils.isEmpty(result.getFailList()) ? Lists.newArrayList()
				: result.getFailList();

		// Totals count list entries, not distinct archives; an archive with two failure messages
		// adds 2 to the fail count.
		String allNumber = String.valueOf(successList.size() + failList.size());
		String successNumber = String.valueOf(successList.size());
		String failNumber = String.valueOf(failList.size());

		// Failure messages are enriched with employee number and name from the current archive
		// data before display.
		List<Map<String, String>> failMsgMapList = getFailMsgMapList(failList);
		FormShowParameter showParameter = new FormShowParameter();
		// Shows a modal wtc_operationresult form whose caption comes from RosterKDString and whose
		// title bar is hidden.
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setFormId("wtc_operationresult");
		// 设定弹框标题
		showParameter.setCaption(RosterKDString.OP_RESULT_POP_CAPTION.loadKDString());
		showParameter.setShowTitle(false);
		showParameter.setCustomParam("failList", failMsgMapList);
		showParameter.setCustomParam("operatename", RosterBatchOpTypeEnum.getName(operateType));
		showParameter.setCustomParam("allnum", allNumber);
		showParameter.setCustomParam("failnum", failNumber);
		showParameter.setCustomParam("oknum", successNumber);
		return showParameter;
	}

	/**
	 * 获取批量操作结果窗口参数
	 *
	 * @param result
	 * @param operateType
	 * @return FormShowParameter
	 */
	public FormShowParameter getRosterBatchOperateResultPopParams(RosterValidateResult result,
	                                                              String operateType,
	                                                              Set<String> ignoreMsgList) {
		// Unlike the two-argument overload, this one merges warnings into the message list,
		// filters out ignored message types, and counts distinct archives.
		List<DynamicObject> successList = CollectionUtils.isEmpty(result.getSuccessList()) ? Lists.newArrayList()
				: result.getSuccessList();
		List<FailMsgVo> failList = CollectionUtils.isEmpty(result.getFailList()) ? Lists.newArrayList()
				: result.getFailList();
		// Warnings are appended to the fail list here, so realFailAttFileBoIdSet below also
		// includes archives that only have warnings.
		failList.addAll(result.getWarnList());
		// 忽略无排班数据提示
		List<FailMsgVo> showMsgList = new ArrayList<>(failList);
		// The no-roster-data type is always ignored, and the caller's extra types are added to it;
		// a null or empty ignore set leaves only that default.
		Set<String> ignoreMsgTypeList = Sets.newHashSet(RosterValidTypeEnum.VALIDATE_NO_ROSTER_DATA.getValidType());
		if (WTCCollections.isNotEmpty(ignoreMsgList)) {
			ignoreMsgTypeList.addAll(ignoreMsgList);
		}
		// Filters a copy of the list, so the removal below affects only what is shown and the
		// fail-file count, not failList.
		showMsgList.removeIf(msg -> ignoreMsgTypeList.contains(msg.getValidateType()));

		// Rows are built per person from the filtered messages, with the operation name resolved
		// from the batch operation type.
		List<Map<String, String>> failMsgMapList = getFailMsgMapListForPerson(showMsgList, RosterBatchOpTypeEnum.getName(operateType));
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setFormId("wts_rosteropresult");
		showParameter.setShowTitle(false);
		showParameter.setCustomParam("failList", failMsgMapList);
		showParameter.setCustomParam("operatename", RosterBatchOpTypeEnum.getName(operateType));

		// Distinct archives in the success list; a copy of this set is kept because the set itself
		// is modified below.
		Set<Long> attFileBoIdSet = successList.stream().map(dy -> WTCDynamicObjectUtils.getBaseDataId(dy, "attfilebase"))
				.collect(Collectors.toSet());
		Set<Long> succAttFileBoIdSet = new HashSet<>(attFileBoIdSet);
		// The failed-archive count uses only the messages left after filtering, so archives with
		// nothing but ignored messages are not counted as failed.
		Set<Long> failAttFileBoIdSet = showMsgList.stream().map(FailMsgVo::getAttFileBaseBoId).collect(Collectors.toSet());
		showParameter.setCustomParam("failfilenum", String.valueOf(failAttFileBoIdSet.size()));

		// All archives named in any message, ignored or not, are added to the total, so
		// ignored-only archives still count in allfilenum.
		Set<Long> realFailAttFileBoIdSet = failList.stream().map(FailMsgVo::getAttFileBaseBoId).collect(Collectors.toSet());
		attFileBoIdSet.addAll(realFailAttFileBoIdSet);

		// Example: success {A,B}; message for C is a failure; D has only a no-roster-data warning.
		// The total is {A,B,C,D} = 4 and the fail count is {C} = 1.
		int allFileNum = attFileBoIdSet.size();
		showParameter.setCustomParam("allfilenum", String.valueOf(allFileNum));

		// What remains after removing success and shown-failure archives is the not-executed set;
		// in the example this is {D}, so halffilenum is 1.
		attFileBoIdSet.removeAll(succAttFileBoIdSet);
		attFileBoIdSet.removeAll(failAttFileBoIdSet);
		showParameter.setCustomParam("halffilenum", String.valueOf(attFileBoIdSet.size()));
		// Successful count is the total minus failed minus not executed, so in the example 4 - 1 -
		// 1 = 2.
		showParameter.setCustomParam("okfilenum", String.valueOf(allFileNum - failAttFileBoIdSet.size() - attFileBoIdSet.size()));
		// Archives that ran are all except those not executed, so in the example 4 - 1 = 3.
		showParameter.setCustomParam("runfilenum", String.valueOf(allFileNum - attFileBoIdSet.size()));
		return showParameter;
	}

	/**
	 * 生成排班操作结果窗口参数
	 *
	 * @param operateName    操作类型
	 * @param pageNumber     页面编号
	 * @param failMsgMapList
	 * @return FormShowParameter
	 */
	public FormShowParameter genOpResultShowParameter(String operateName, String pageNumber,
	                                                  List<Map<String, String>> failMsgMapList) {
		// Returns a modal form of the given id with the message list and operation name as custom
		// parameters; callers add any counters themselves.
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCustomParam("failList", failMsgMapList);
		showParameter.setFormId(pageNumber);
		showParameter.setCustomParam("operatename", operateName);
		return showParameter;
	}

	/**
	 * Flattens the JSON failresult of each detail row into one display map per message, tagged
	 * with the log bill number under the version key and with status "0".
	 */
	private List<Map<String, String>> getFailMsgMapList(DynamicObject[] rosterLogInfoDys, String operateType,
	                                                    String billNo) {
		List<Map<String, String>> failMsgMapList = Lists.newLinkedList();
		// Row order follows the array, and the 10000-message cap can stop the loop partway through
		// a row's messages.
		for (DynamicObject rosterLogInfoDy : rosterLogInfoDys) {
			String number = rosterLogInfoDy.getString("attfilebase.empnumber");
			String name = rosterLogInfoDy.getString("attfilebase.textname");
			String attFileId = rosterLogInfoDy.getString("attfilebase.id");
			String failResult = rosterLogInfoDy.getString("failresult");
			// Rows with an empty failresult add nothing, so successful archives produce no
			// entries.
			if (HRStringUtils.isNotEmpty(failResult)) {
				List<FailMsgVo> failMsgVoList = SerializationUtils.fromJsonStringToList(failResult,
						FailMsgVo.class);
				for (FailMsgVo failMsgVo : failMsgVoList) {
					Map<String, String> failMsgMap = Maps.newHashMapWithExpectedSize(4);
					failMsgMap.put("version", billNo);
					failMsgMap.put("operatetype", operateType);
					failMsgMap.put("status", "0");
					failMsgMap.put("name", name);
					failMsgMap.put("number", number);
					failMsgMap.put("attfilebase", attFileId);
					failMsgMap.put("rostertype", failMsgVo.getRosterType());
					failMsgMap.put("rosterdate", failMsgVo.getRosterDate());
					failMsgMap.put("message", failMsgVo.getFailMsg());
					failMsgMap.put("validType", failMsgVo.getValidateType());
					failMsgMapList.add(failMsgMap);
					// The inner break stops reading further messages of the current row once the
					// cap is reached.
					if (failMsgMapList.size() >= 10000) {
						break;
					}
				}
			}
			// The outer check stops processing further rows, so the list never exceeds 10000
			// entries.
			if (failMsgMapList.size() >= 10000) {
				break;
			}
		}
		return failMsgMapList;
	}

	/**
	 * Produces sorted one-line messages of the form employee number, name, roster date and message
	 * for the batch result pop-up.
	 */
	private List<Map<String, String>> getFailMsgMapList(List<FailMsgVo> failList) {
		// A null or empty list returns a new empty LinkedList without querying archives.
		if (failList != null && !failList.isEmpty()) {
			String properties =
					AttFileQueryParam.baseProperties + ",employee.id,employee.number,employee.name";
			AttFileQueryParam param = new AttFileQueryParam();
			param.setProperties(properties);
			// Queries every archive named in the list at once instead of once per message.
			param.setSetBoIds(failList.stream().map(FailMsgVo::getAttFileBaseBoId).collect(Collectors.toSet()));
			// Only current archive versions are read, and the permission check is turned off for
			// this lookup.
			param.setBeCurrent(true);
			param.setAuthCheck(false);
			param.setAttStatus(null);
			List<DynamicObject> attFiles = AttFileQueryServiceImpl.getInstance().queryAttFiles(param);
			// If two archives share an id, the first one is kept, so the map has one entry per id.
			Map<Long, DynamicObject> attFilesMap = attFiles.stream().collect(Collectors.toMap(file -> file.getLong("id"), file -> file, (v1, v2) -> v1));
			List<Map<String, String>> failMsgMapList = Lists.newLinkedList();
			// The cap takes the first 10000 messages in list order before sorting, so messages
			// past that point are dropped regardless of their sort position.
			int size = Math.min(failList.size(), 10000);
			for (int i = 0; i < size; i++) {
				FailMsgVo vo = failList.get(i);
				Map<String, String> map = Maps.newHashMapWithExpectedSize(4);
				DynamicObject attFile = attFilesMap.get(vo.getAttFileBaseBoId());
				// The roster date is formatted with the system time zone and the user's date
				// format, based on the yyyy-MM-dd pattern.
				String message = MessageFormat.format("{0} {1}:{2}{3}"
						, attFile.getString("employee.number")
						, attFile.getString("employee.name")
						, WTCInteDateUtil.formatDateStrBySysTzAndUserFmt(vo.getRosterDate(), "yyyy-MM-dd")
						, vo.getFailMsg()
				);

				map.put("message", message);
				failMsgMapList.add(map);
			}

			// Sorting by the full message text groups lines by employee number, because the number
			// comes first in the text.
			failMsgMapList.sort(Comparator.comparing(map -> map.get("message")));
			return failMsgMapList;
		}
		return new LinkedList<>();
	}

	/**
	 * Builds per-person display maps for the batch result pop-up, looking employees up by the
	 * employee id on each message.
	 */
	private List<Map<String, String>> getFailMsgMapListForPerson(List<FailMsgVo> failList, String operateName) {
		// One query loads name and employee number for every distinct employee id in the list.
		Map<Long, DynamicObject> personDyMap = WTCEmployeeQuerySupport.queryEmployeeByIds(failList.stream().map(FailMsgVo::getEmployeeId).collect(Collectors.toSet()), "id,name,empnumber");
		List<Map<String, String>> failMsgMapList = Lists.newLinkedList();
		// Only the first 10000 messages are turned into rows, in list order.
		int size = Math.min(failList.size(), 10000);
		for (int i = 0; i < size; i++) {
			FailMsgVo failMsgVo = failList.get(i);
			Map<String, String> failMsgMap = Maps.newHashMapWithExpectedSize(4);
			DynamicObject personDy = personDyMap.get(failMsgVo.getEmployeeId());
			// An employee the lookup did not return leaves name and number out of the map; the
			// other fields are still filled.
			if (personDy != null) {
				failMsgMap.put("name", personDy.getString("name"));
				failMsgMap.put("number", personDy.getString("empnumber"));
			}
			failMsgMap.put("rosterdate", failMsgVo.getRosterDate());
			failMsgMap.put("operatetype", operateName);
			failMsgMap.put("message", failMsgVo.getFailMsg());
			failMsgMap.put("validType", failMsgVo.getValidateType());
			failMsgMap.put("rostertype", failMsgVo.getRosterType());
			failMsgMap.put("attfilebase", String.valueOf(failMsgVo.getAttFileBaseBoId()));
			failMsgMapList.add(failMsgMap);
		}
		// Rows are ordered by employee number after the cap has been applied; rows without one go last.
		failMsgMapList.sort(Comparator.comparing(map -> map.get("number"), Comparator.nullsLast(Comparator.naturalOrder())));
		return failMsgMapList;
	}

	/**
	 * 根据日志明细，查询对应的考勤档案ID
	 *
	 * @param logInfoIds 日志明细Id集合
	 * @return 考勤档案ID集合
	 */
	public List<Long> queryAttFileBoIds(List<Long> logInfoIds) {
		// Loads the detail rows by id and reads the archive's boid from each; the result keeps one
		// entry per row, so duplicates can occur.
		DynamicObject[] rosterLogInfoDys = getInstance()
				.queryLogInfos(new QFilter("id", "in", logInfoIds));

		// An id with no detail row contributes nothing, so the result can be shorter than
		// logInfoIds.
		return Arrays.stream(rosterLogInfoDys)
				.map(logInfoDy -> logInfoDy.getLong("attfilebase.boid"))
				.collect(Collectors.toList());
	}

	/**
	 * 根据考勤档案ID，查询其他日志中状态为排班中的明细
	 *
	 * @param attFileBoIdList 考勤档案ID集合
	 * @param logBillId       当前创建单据ID，过滤该集合
	 * @return 存在的排班中考勤档案IDs
	 */
	public List<Long> queryUnderRosterInfos(List<Long> attFileBoIdList, long logBillId) {
		// Finds archives of other jobs that are still in progress: status 0, created within the
		// last 1800 seconds.
		QFilter filter = new QFilter("attfilebase", "in", attFileBoIdList)
				.and(new QFilter("status", "=", "0"))
				// 只查询最近1800秒内创建的记录
				.and(new QFilter("createtime", ">=", DateUtils.plusSecondsWithDate(new Date(), -1800)));
		// Only the id, archive and log bill fields are read, as plain original data rather than
		// full entity objects.
		DynamicObjectCollection collection = LOG_INFO_HELPER.queryOriginalCollection("id,attfilebase,logbillid", filter.toArray());

		// Rows of the current log bill are excluded, so a job never conflicts with itself; an
		// archive can appear more than once.
		return collection.stream().filter(dy -> dy.getLong("logbillid") != logBillId)
				.map(logInfoDy -> logInfoDy.getLong("attfilebase"))
				.collect(Collectors.toList());
	}

	/**
	 * 超时任务处理
	 *
	 * @param exceedTimeLogIdList 超时任务日志ID
	 */
	public void handleExceedTimeTask(List<Long> exceedTimeLogIdList) {
		// A null or empty list returns at once, before any query or task termination.
		if (WTCCollections.isEmpty(exceedTimeLogIdList)) {
			return;
		}
		LOG.info("RosterLogService.handleExceedTimeTask.ids:{}", exceedTimeLogIdList);

		// Only the three fields changed below are loaded, so the update writes back just those
		// fields on each row.
		DynamicObject[] rosterLogColl = LOG_HELPER
				.query(WTCStringUtils.joinOnComma(new String[]{"bizstatus", "taskstatus", "taskendtime"}),
						new QFilter[]{new QFilter("id", "in", exceedTimeLogIdList)});

		Date now = new Date();
		// Every listed log is forced to taskstatus 2 and bizstatus 4 with the current time as its
		// end, whatever its previous state.
		for (DynamicObject rosterLogDy : rosterLogColl) {
			// 更新日志状态为执行异常
			rosterLogDy.set("taskstatus", "2");
			rosterLogDy.set("bizstatus", "4");
			rosterLogDy.set("taskendtime", now);
		}
		// The status update is saved before any task is terminated, so it is kept even if
		// termination throws.
		LOG_HELPER.update(rosterLogColl);
		// The log ids are used as distributed task ids; each termination is tried on its own, so
		// one failure does not stop the rest.
		for (Long taskId : exceedTimeLogIdList) {
			try {
				// 终止任务
				WTCDistributeTaskHelper.terminateTask(taskId, "wts_roster");
			} catch (Exception ex) {
				// Termination errors are only logged and never rethrown to the caller.
				LOG.warn("rosterLog.terminateTask", ex);
			}
		}
	}

	/**
	 * 任务异常结束时，若日志任务状态仍为执行中，则更新为异常结束状态
	 *
	 * @param taskId 主流程任务ID
	 */
	public void setLogEnding(Long taskId) {
		// The task id doubles as the main-log id; a missing log returns without any change.
		DynamicObject rosterLogDy = queryLogBillOne(taskId);
		if (rosterLogDy == null) {
			return;
		}
		// Only a job still at taskstatus 0 is moved to 3; any other status is left as it is.
		if ("0".equals(rosterLogDy.getString("taskstatus"))) {
			rosterLogDy.set("taskstatus", "3");
		}

		// The row is saved even when its status did not change, which refreshes it with the same
		// values.
		LOG_HELPER.updateOne(rosterLogDy);
	}

	/**
	 * 把无数据的Id添加到警告结果列表中
	 *
	 * @param result    校验结果
	 * @param fileBoIds 未发生变化的档案Id集合
	 */
	public void addNoDataUnExeFileId2Result(RosterValidateResult result, List<Long> fileBoIds) {
		// Employee ids are fetched for all archives in one query; an archive without a mapping
		// leaves the employee id null.
		Map<Long, Long> personIdsMap = RosterDataService.getInstance().queryEmployeeIds(fileBoIds);

		// Builds one no-roster-data warning per archive id, with message level 1 and no message
		// text of its own.
		List<FailMsgVo> failMsgVos = new ArrayList<>(fileBoIds.size());

		for (Long fileBoId : fileBoIds) {
			FailMsgVo failMsgVo = new FailMsgVo();
			failMsgVo.setMsgLevel("1");
			failMsgVo.setValidateType(RosterValidTypeEnum.VALIDATE_NO_ROSTER_DATA.getValidType());
			failMsgVo.setAttFileBaseBoId(fileBoId);
			failMsgVo.setEmployeeId(personIdsMap.get(fileBoId));
			failMsgVos.add(failMsgVo);
		}
		// The warnings are appended to the result's warning list, so the batch pop-up can filter
		// them out by validate type.
		result.getWarnList().addAll(failMsgVos);
	}

}
