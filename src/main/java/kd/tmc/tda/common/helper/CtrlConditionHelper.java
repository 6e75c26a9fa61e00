/*
 * Turns a saved condition string into a query filter, then uses that filter to collect the ids of
 * matching bd_accountbanks records. Callers build the filter with getFilterFromTag and pass it to
 * getBankAcctSet.
 */
package kd.tmc.tda.common.helper;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 适用条件：参数中保存的账户条件（对实体的过滤表达式，如 acctstyle != 'temp'）
 */
public class CtrlConditionHelper {

    private static final String ACCOUNT_BANKS = "bd_accountbanks";

    private CtrlConditionHelper() {
    }

    /**
     * 适用条件转为过滤条件
     *
     * @param entityNumber 条件所属实体，如 bd_accountbanks
     * @param conditionTag 保存的适用条件
     * @return 过滤条件，未设置条件时为 null
     */
    public static QFilter getFilterFromTag(String entityNumber, String conditionTag) {
        // A null, empty or whitespace-only tag gives null instead of a filter.
        if (conditionTag == null || EmptyUtil.isEmpty(conditionTag.trim())) {
            return null;
        }
        return QFilter.of(conditionTag);
    }

    /**
     * 满足条件的银行账户
     *
     * @param filter 账户过滤条件
     * @return 账户（bd_accountbanks）内码
     */
    public static Set<Long> getBankAcctSet(QFilter filter) {
        // filter must be non-null because toArray is called on it, so a null result from
        // getFilterFromTag cannot be passed straight in. Only the id column is queried, and
        // collecting into a Set merges duplicate ids.
        return QueryServiceHelper.query(ACCOUNT_BANKS, "id", filter.toArray()).stream()
                .map(acct -> acct.getLong("id")).collect(Collectors.toSet());
    }
}
