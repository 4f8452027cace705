/* Stand-in for the HR permission micro-service: a user's data rule on an entity, built from stored rule rows. */
package kd.wtc.wtbs.business.web.mservice;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HRCSMServiceImpl {

    /** Data rules: user, entitynum, permitem (empty = any), field, operator, value; rows of one user and entity are ANDed. */
    private static final String DATA_RULE_ENTITY = "wtbs_datarule";
    private static final HRCSMServiceImpl INS = new HRCSMServiceImpl();

    public static HRCSMServiceImpl getInstance() {
        return INS;
    }

    /** The AND of the user's rules on the entity for the permission item, or null when none is stored. */
    public QFilter getDataRule(long userId, String app, String entityNumber, String perm, Map<String, Object> customParam) {
        QFilter ruleFilter = null;
        for (DynamicObject dy : new HRBaseServiceHelper(DATA_RULE_ENTITY).query("user,entitynum,permitem,field,operator,value",
                new QFilter[]{new QFilter("user", "=", userId), new QFilter("entitynum", "=", entityNumber)})) {
            String item = dy.getString("permitem");
            if (item != null && !item.isEmpty() && !item.equals(perm)) {
                continue;
            }
            QFilter one = new QFilter(dy.getString("field"), dy.getString("operator"), dy.get("value"));
            ruleFilter = ruleFilter == null ? one : ruleFilter.and(one);
        }
        return ruleFilter;
    }
}
