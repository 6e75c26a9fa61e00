/*
 * Collects the bank account IDs that fca_acctgroup records link to an organization and to all of
 * its subordinates in the chosen organization view. Each ID is returned once, in the order it is
 * first loaded.
 */
package kd.tmc.tda.report.bankacct.extpoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.sdk.tmc.tda.extpoint.bankacct.IParentAcctInterface;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 银行账户分布报表-参数校获取集团子组织及本级账户扩展；服务端插件实现
 */
public class ParentAcctDefaultExt implements IParentAcctInterface {

    @Override
    public List<Long> getParentAcct(Map<String, Object> paramMap) {
        //账户ID集合
        List<Long> acctIds = new ArrayList<>();
        //组织视图ID
        Long orgviewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        //组织ID
        Long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        //取该组织下子组织
        List<Long> orgIds = TmcOrgDataHelper.getAllSubordinateOrgsForCache(orgviewId, Collections.singletonList(orgId), true);
        // Adds the selected organization to its subordinates, so accounts grouped directly under
        // that level are also found. This step changes the list the helper returned.
        orgIds.add(orgId);
        QFilter filter = new QFilter("company", "in", orgIds);
        //查询账户分组
        DynamicObject[] accts = TmcDataServiceHelper.load("fca_acctgroup", "id,accountbank.id", filter.toArray());
        // If no group matches, the loop is skipped and an empty list is returned.
        if (EmptyUtil.isNoEmpty(accts)) {
            for (DynamicObject obj : accts) {
                Long acctId = obj.getLong("accountbank.id");
                // Several groups can point to the same account. This check keeps only the first,
                // so the list has no duplicates and keeps load order.
                if (!acctIds.contains(acctId)) {
                    acctIds.add(acctId);
                }
            }
        }
        return acctIds;
    }
}
