/*
 * Builds, for an org view and a list of companies, a map from statistical type number to bank
 * account IDs. accountConfig reads each entry of the enabled concentration settings for the view
 * and turns its stored condition into a filter over accounts owned by those companies;
 * cashConcentrationAccountConfig then adds accounts from those companies' enabled account groups
 * under the group-collection type.
 */
package kd.tmc.tda.report.ccr.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.enums.FundFocusRateEnum;
import kd.tmc.tda.common.helper.CtrlConditionHelper;

public class FundConcentrateActHelper {
    /**
     * 获取现金集中管理统计方案配置-账户配置
     * @return
     *  key->看@FundFocusRateEnum的number
     *  value->bd_accountbanks IDs
     */
    public static Map<String, Set<Long>> cashConcentrationAccountConfig(Long orgViewId, List<Long> orgIds) {
        Map<String, Set<Long>> accountConfig = accountConfig(orgViewId, orgIds);
        // 将所选组织在账户组中的账户并入集团归集统计
        Set<Long> parentAccounts = parentAccounts(orgIds);
        // With no account-group accounts the settings map is returned as built.
        if (EmptyUtil.isEmpty(parentAccounts))
            return accountConfig;

        Set<Long> includeCompanyAccounts = accountConfig.get(FundFocusRateEnum.GROUP_COLLECTION.getNumber());
        // If group collection has no entry, the account-group set becomes its value; otherwise
        // those accounts are added into the set already held in the map.
        if (includeCompanyAccounts == null) {
            accountConfig.put(FundFocusRateEnum.GROUP_COLLECTION.getNumber(), parentAccounts);
        } else {
            includeCompanyAccounts.addAll(parentAccounts);
        }
        return accountConfig;
    }

    /**
     * 获取所选组织在启用账户组中的账户
     * @return 账户ID集合
     */
    private static Set<Long> parentAccounts(List<Long> orgIds) {
        QFilter filter = new QFilter("enable", "=", "1")
                .and("company", "in", orgIds);
        DynamicObjectCollection dyns = QueryServiceHelper.query("fca_acctgroup", "accountbank", filter.toArray());
        return dyns.stream().map(e -> e.getLong("accountbank")).collect(Collectors.toSet());

    }

    /**
     * 获取账户配置
     */
    public static Map<String, Set<Long>> accountConfig(Long orgViewId, List<Long> orgIds) {

        Map<String, Set<Long>> result = new HashMap<>(8);

        QFilter qFilter = new QFilter("enable", "=", "1")
                .and("orgview", "=", orgViewId);

        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("tda_fundconcentrateset",
                "entry.statisticaltype,entry.applycondition_tag", qFilter.toArray());

        // No enabled settings for the view gives an empty map.
        if (EmptyUtil.isEmpty(dynamicObjects))
            return result;

        for (DynamicObject object : dynamicObjects) {
            String sstype = object.getString("entry.statisticaltype");
            String filterTag = object.getString("entry.applycondition_tag");

            // An entry whose tag yields no filter is skipped, leaving its type absent rather than
            // mapped to an empty set; when two entries share a type, the later one replaces the
            // earlier.
            QFilter subFilter = CtrlConditionHelper.getFilterFromTag("bd_accountbanks", filterTag);
            if (subFilter != null) {
                QFilter filter = new QFilter("company", "in", orgIds).and(subFilter); // 账户应该属于所选组织
                result.put(sstype, CtrlConditionHelper.getBankAcctSet(filter));
            }

        }
        return result;
    }

}
