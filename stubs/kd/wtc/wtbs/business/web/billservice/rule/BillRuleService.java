/* Stand-in for the base service's bill rule lookup: the rule a plan names and its calculation rows whose limit matches the bill entry, from stored rows. */
package kd.wtc.wtbs.business.web.billservice.rule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.common.enums.bill.PlanSceneEnum;
import kd.wtc.wtbs.common.model.billservice.BillDutyDateRuleInfo;
import kd.wtc.wtbs.common.model.billservice.BillRuleField;

public class BillRuleService {

    private static final BillRuleService INS = new BillRuleService();

    public static BillRuleService getInstance() {
        return INS;
    }

    /**
     * For each item with a plan: the rule (field.ruleEntityName row whose id the plan's field.ruleInPlan holds) and,
     * in entry order, its field.ruleCalEntryKeyName rows whose JSON limit (field.limitJsonKeyName, e.g.
     * {"swtype":["2","3"]}; empty = any) matches the bill entry (a key is read on the entry, else on the bill).
     * The scene and the flag do not change the lookup here.
     */
    public void fillRuleCalByRetrieval(List<BillDutyDateRuleInfo> infos, PlanSceneEnum scene, BillRuleField field, boolean flag) {
        Object[] ruleIds = infos.stream().filter(info -> info.getPlanDy() != null)
                .map(info -> WTCDynamicObjectUtils.getBaseDataId(info.getPlanDy(), field.getRuleInPlan())).distinct().toArray();
        Map<Long, DynamicObject> ruleMap = Arrays.stream(new HRBaseServiceHelper(field.getRuleEntityName()).loadDynamicObjectArray(ruleIds))
                .collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity(), (a, b) -> b));
        for (BillDutyDateRuleInfo info : infos) {
            if (info.getPlanDy() == null) {
                continue;
            }
            DynamicObject ruleDy = ruleMap.get(WTCDynamicObjectUtils.getBaseDataId(info.getPlanDy(), field.getRuleInPlan()));
            if (ruleDy == null) {
                continue;
            }
            info.setRuleDy(ruleDy);
            DynamicObject billDy = info.getBillDy();
            DynamicObject entryDy = billDy == null ? null : billDy.getDynamicObjectCollection(info.getEntryKey()).get(info.getEntryIndex());
            List<DynamicObject> calList = new ArrayList<>();
            for (DynamicObject calDy : ruleDy.getDynamicObjectCollection(field.getRuleCalEntryKeyName())) {
                if (matches(calDy.getString(field.getLimitJsonKeyName()), billDy, entryDy)) {
                    calList.add(calDy);
                }
            }
            info.setRuleCalList(calList);
        }
    }

    private boolean matches(String limitJson, DynamicObject billDy, DynamicObject entryDy) {
        if (limitJson == null || limitJson.trim().isEmpty()) {
            return true;
        }
        JsonObject limit = JsonParser.parseString(limitJson).getAsJsonObject();
        for (Map.Entry<String, JsonElement> cond : limit.entrySet()) {
            Object val = entryDy == null ? null : entryDy.get(cond.getKey());
            if (val == null && billDy != null) {
                val = billDy.get(cond.getKey());
            }
            String str = val instanceof DynamicObject ? String.valueOf(((DynamicObject) val).getPkValue()) : String.valueOf(val);
            JsonArray allowed = new JsonArray();
            if (cond.getValue().isJsonArray()) {
                allowed = cond.getValue().getAsJsonArray();
            } else {
                allowed.add(cond.getValue());
            }
            boolean ok = false;
            for (JsonElement one : allowed) {
                ok |= one.getAsString().equals(str);
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }
}
