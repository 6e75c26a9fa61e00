/*
 * Reads decision-analysis parameters kept in tda_param_basic, one row per parameter form, with the
 * values stored as JSON. loadParams finds the row by form id and has BasicParamSetFormDataHelper
 * reconcile the JSON with the form's current metadata. It then deserializes the result into a
 * DynamicObject, from which the public getters read one boolean or text value. The two DataSet
 * filters read an account condition from tda_acct_queryparamset, turn it into bank account ids
 * through CtrlConditionHelper, and keep or drop rows by those ids. Every call reloads and reparses
 * the row.
 */
package kd.tmc.tda.common.helper;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 决策分析基础参数（tda_param_basic）：每个参数表单一行，参数值以 JSON 保存在 params_tag 中
 */
public class BasicParamHelper {

    private static final Log logger = LogFactory.getLog(BasicParamHelper.class);

    private static final String PARAM_BASIC_ENTITY = "tda_param_basic";

    private static final String PARAM_BASIC_FIELDS = "id,name,nodeid,params_tag";

    private static final String NAME = "name";

    private static final String PARAMS_TAG = "params_tag";

    private static final String SEPARATOR = ",";

    private static final String ACCT_PARAM_FORM = "tda_acct_queryparamset";

    private static final String ACCOUNT_BANKS = "bd_accountbanks";

    private static final String EXCLUDE_POSITION_TAG = "excludepositiontag";

    private BasicParamHelper() {
    }

    /**
     * 取布尔型参数
     *
     * @param paramFormId 参数表单，如 tda_acct_queryparamset
     * @param key         参数项
     * @return 参数值，未设置时为 false
     */
    public static boolean getAppBooleamParameter(String paramFormId, String key) {
        // Short-circuits when there are no parameters, so an unset form reads as false instead of
        // failing.
        DynamicObject params = loadParams(paramFormId);
        return params != null && params.getBoolean(key);
    }

    /**
     * 取通用配置参数，多选值以逗号分隔
     *
     * @param paramFormId 参数表单，如 tda_acct_queryparamset
     * @param key         参数项，如 acctrange
     * @return 参数值，未设置时为 null
     */
    public static String getBasicParamGenericConfigs(String paramFormId, String key) {
        DynamicObject params = loadParams(paramFormId);
        if (params == null) {
            return null;
        }
        Object value = params.get(key);
        // Multi-select base-data values arrive as a collection: references contribute their
        // primary keys, other items their text, and nulls are skipped. Two accounts with ids 101
        // and 102 give "101,102"; an empty collection gives "" rather than null.
        if (value instanceof Collection) {
            StringJoiner joiner = new StringJoiner(SEPARATOR);
            for (Object item : (Collection<?>) value) {
                if (item instanceof DynamicObject) {
                    joiner.add(String.valueOf(((DynamicObject) item).getPkValue()));
                } else if (item != null) {
                    joiner.add(item.toString());
                }
            }
            return joiner.toString();
        }
        return params.getString(key);
    }

    /**
     * 按账户查询参数（tda_acct_queryparamset）中配置的适用条件筛选账户
     *
     * @param dataSet 账户数据，id 为账户（bd_accountbanks）内码
     * @param tagKey  参数项，如 bankapplyconditiontag，值为账户的适用条件（CtrlConditionHelper）
     * @return 满足条件的账户，未配置条件时原样返回
     */
    public static DataSet getBasicParamApplicationConfigs(DataSet dataSet, String tagKey) {
        // The stored condition text is turned into a filter on bank accounts. A null filter means
        // no condition is configured, so the data is returned unfiltered.
        QFilter condition = CtrlConditionHelper.getFilterFromTag(ACCOUNT_BANKS, getBasicParamGenericConfigs(ACCT_PARAM_FORM, tagKey));
        if (condition == null) {
            return dataSet;
        }
        Set<Long> acctIds = CtrlConditionHelper.getBankAcctSet(condition);
        // The id set is passed as a named parameter to the DataSet filter, which drops every row
        // whose id is not in it.
        return dataSet.filter("id in acctIds", Collections.singletonMap("acctIds", acctIds));
    }

    /**
     * 排除账户查询参数（tda_acct_queryparamset）中 excludepositiontag 条件所列的不计入资金头寸的账户
     *
     * @param dataSet 资金数据，accountbank 为账户（bd_accountbanks）内码
     * @param orgIds  查询组织
     * @return 排除后的资金数据，未配置条件时原样返回
     */
    public static DataSet excludePositionFilter(DataSet dataSet, List<Long> orgIds) {
        QFilter condition = CtrlConditionHelper.getFilterFromTag(ACCOUNT_BANKS, getBasicParamGenericConfigs(ACCT_PARAM_FORM, EXCLUDE_POSITION_TAG));
        if (condition == null) {
            return dataSet;
        }
        // The condition is narrowed to accounts of the queried companies, so the exclusion set
        // holds only their accounts.
        Set<Long> acctIds = CtrlConditionHelper.getBankAcctSet(new QFilter("company", QCP.in, orgIds).and(condition));
        // Rows with no account are kept explicitly; only rows whose account is in the set are
        // removed.
        return dataSet.filter("accountbank is null or accountbank not in acctIds", Collections.singletonMap("acctIds", acctIds));
    }

    /**
     * 读取参数表单的参数值
     *
     * @param paramFormId 参数表单
     * @return 参数对象，未设置时为 null
     */
    private static DynamicObject loadParams(String paramFormId) {
        QFilter filter = new QFilter(NAME, QCP.equals, paramFormId);
        DynamicObject paramRow = BusinessDataServiceHelper.loadSingle(PARAM_BASIC_ENTITY, PARAM_BASIC_FIELDS, filter.toArray());
        if (paramRow == null) {
            return null;
        }
        Object paramsTag = paramRow.get(PARAMS_TAG);
        // A missing, non-text or blank tag is treated the same as a missing row.
        if (!(paramsTag instanceof String) || EmptyUtil.isEmpty(((String) paramsTag).trim())) {
            return null;
        }
        MainEntityType paramType = EntityMetadataCache.getDataEntityType(paramFormId);
        // Level 0 marks the form itself in the helper's log lines.
        String jsonString = BasicParamSetFormDataHelper.checkBuildJsonParamStr((String) paramsTag, paramType.getProperties(), paramRow, 0);
        try {
            // A deserialization failure is logged and read as no parameters, so callers fall back
            // to false or null.
            return (DynamicObject) DataEntitySerializer.deSerializerFromString(jsonString, paramType);
        } catch (RuntimeException e) {
            logger.error(String.format("基础参数%s解析失败", paramFormId), e);
            return null;
        }
    }
}
