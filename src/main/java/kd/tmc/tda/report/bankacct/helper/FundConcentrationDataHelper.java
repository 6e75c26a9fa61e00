/*
 * Builds the fund balance concentration report for each company. queryDataSetFromDb loads balances
 * for the orgs in scope and, per company and domestic flag, totals overall, offset, finorgtype '3'
 * and group-account amounts, with subtotalamount as the sum of the last two. filterResultDataSet
 * then narrows that set by the click area and joins it onto the org view tree. It rolls amounts up
 * the levels, adds one negated offset row and a grand-total row, and derives two concentration
 * percentages. Group account ids come from an extension point whose default implementation is
 * ParentAcctDefaultExt.
 */
package kd.tmc.tda.report.bankacct.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.extplugin.PluginProxy;
import kd.bos.util.CollectionUtils;
import kd.sdk.tmc.tda.extpoint.bankacct.IParentAcctInterface;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.CashFundsDataHelper;
import kd.tmc.tda.report.bankacct.extpoint.ParentAcctDefaultExt;
import kd.tmc.tda.report.common.helper.AbstractDecisionDataHelper;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

public class FundConcentrationDataHelper extends AbstractDecisionDataHelper {

        private static final String COMPANY = "company";

        private static final String COMPANYNAME = "companyname";

        private static final String AMOUNT = "amount";

        private static final String VALIBALANCE = "valibalance";

        private static final String REALRESTRICTEDAMT = "realrestrictedamt";

        private static final String OFFSETAMOUNT = "offsetamount";

        private static final String OFFSETVALIBALANCE = "offsetvalibalance";

        private static final String OFFSETREALRESTRICTEDAMT = "offsetrealrestrictedamt";

        private static final String FINANCILAMOUNT = "financilamount";

        private static final String ACCTGROUPAMOUNT = "acctgroupamount";

        private static final String SUBTOTALAMOUNT = "subtotalamount";

        private static final String ORGID = "orgid";

        private static final String ROWID = "rowid";

        private static final String ORGNAME = "orgname";

        private static final String ISGROUPNODE = "isgroupnode";

        private static final String ISDOMESTIC = "isdomestic";

        private static final String CLICK = "click";

        /**
         * Columns kept from the raw fund data; realvalibalance becomes valibalance once the
         * per-company totals are joined.
         */
        private static final String[] SELECT_FIELDS = { COMPANY, COMPANYNAME, "finorgtype", "accountbank", "fundtype",
            AMOUNT, "realvalibalance", REALRESTRICTEDAMT,
            "isoffset", ISDOMESTIC, "acctproperty", "businessunit" };
        /**
         * Amount columns that the level roll-up, the click-0 merge and the grand total all work
         * on; they are appended to the org select list, so each must exist in every set selected
         * with it.
         */
        private static final List<String> AMOUNT_FIELDS = Arrays.asList(AMOUNT, VALIBALANCE, REALRESTRICTEDAMT, FINANCILAMOUNT, ACCTGROUPAMOUNT, SUBTOTALAMOUNT);

        /**
         * 资金余额集中度
         */
        @Override
        protected DataSet queryDataSetFromDb(Map<String, Object> paramMap, String algoKey) {
            Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
            List<Long> orgIds = (List<Long>)paramMap.get("allorgids");
            Long orgId = ((DynamicObject)paramMap.get("org")).getLong("id");
            // With more than one org in scope, the selected org itself is dropped. This removes it
            // from the very list stored under "allorgids" in paramMap, so later readers of that
            // key see it gone; a single-id list is left as is.
            if(!EmptyUtil.isEmpty(orgIds) && orgIds.size() > 1){
                orgIds.remove(orgId);
            }
            DataSet fundBalance = null;
            DataSet parentBalance = null;
            try {
                parentBalance = CashFundsDataHelper.getFundDataSet(algoKey, orgIds,
                    queryDate, paramMap, false, false);
                parentBalance = parentBalance.select(SELECT_FIELDS);
                // copy() gives getFundConcentrateDs its own copy and keeps parentBalance readable
                // for the group-account filter below; both are closed in finally.
                fundBalance = CashFundsDataHelper.getFundConcentrateDs(parentBalance.copy(), orgIds);
                //各组织资金余额
                DataSet amountDs = fundBalance.copy()
                        .groupBy(new String[]{ COMPANY, COMPANYNAME, ISDOMESTIC}).sum(AMOUNT).sum("realvalibalance").sum(REALRESTRICTEDAMT).finish();
                //抵消金额
                DataSet amountOffSetDs = fundBalance.copy().filter("isoffset = '1' ")
                        .groupBy(new String[]{ COMPANY, COMPANYNAME, ISDOMESTIC}).sum(AMOUNT).sum("realvalibalance").sum(REALRESTRICTEDAMT).finish()
                .select("company,companyname,isdomestic,amount as offsetamount, realvalibalance as offsetvalibalance, realrestrictedamt as offsetrealrestrictedamt");
                //金融机构账户
                DataSet financialDs = fundBalance.filter("finorgtype = '3'").select("company,companyname,isdomestic,amount as financilamount")
                        .groupBy(new String[]{ COMPANY, COMPANYNAME, ISDOMESTIC}).sum("financilamount").finish();
                //集团账户
                List<Long> acctIds = getParentAcctIdsByExtPoint(paramMap);
                // amountDs, amountOffSetDs and financialDs above are all grouped by company,
                // company name and isdomestic; the first two read copies of fundBalance, while
                // financialDs reads fundBalance itself as its last reader.
                DataSet acctDs;
                // Group-account amounts come from parentBalance rather than the concentrated
                // fundBalance. Only rows with finorgtype not '3', fundtype 0 and an accountbank
                // among the extension point's ids are used.
                if (!acctIds.isEmpty()) {
                    acctDs = parentBalance
                            .filter("finorgtype != '3' and fundtype = 0 and accountbank in acctIds", Collections.singletonMap("acctIds", acctIds))
                            .select("company,companyname,isdomestic,amount as acctgroupamount")
                            .groupBy(new String[]{COMPANY, COMPANYNAME, ISDOMESTIC}).sum(ACCTGROUPAMOUNT).finish();
                } else {
                    // With no ids, an empty set with the same four columns keeps the left join
                    // below working and leaves acctgroupamount null for every company.
                    acctDs = DecisionAnlsHelper.createEmptyDataSet(
                            new String[]{"company", "companyname", "isdomestic", "acctgroupamount"},
                            new DataType[]{DataType.LongType, DataType.StringType, DataType.StringType, DataType.BigDecimalType});
                }
                // Left joins from amountDs keep every company/isdomestic pair that has a balance,
                // with nulls where no offset, finorgtype '3' or group-account rows exist. The join
                // keys are company and isdomestic only, and the last select renames company to
                // orgid and companyname to orgname.
                DataSet resultDs = amountDs.leftJoin(financialDs).on("company", "company").on(ISDOMESTIC, ISDOMESTIC)
                                .select(COMPANY, COMPANYNAME, ISDOMESTIC, AMOUNT,"realvalibalance as valibalance", REALRESTRICTEDAMT, FINANCILAMOUNT).finish()
                                .leftJoin(amountOffSetDs).on("company", "company").on(ISDOMESTIC, ISDOMESTIC)
                                .select(COMPANY, COMPANYNAME,ISDOMESTIC, AMOUNT, VALIBALANCE, REALRESTRICTEDAMT, FINANCILAMOUNT, OFFSETAMOUNT, OFFSETVALIBALANCE, OFFSETREALRESTRICTEDAMT).finish()
                                .leftJoin(acctDs).on("company", "company").on(ISDOMESTIC, ISDOMESTIC)
                                .select("company as " + ORGID,"companyname as " + ORGNAME, ISDOMESTIC, AMOUNT, VALIBALANCE, REALRESTRICTEDAMT, OFFSETAMOUNT, OFFSETVALIBALANCE, OFFSETREALRESTRICTEDAMT, FINANCILAMOUNT,ACCTGROUPAMOUNT).finish();
                // Nulls from the left joins count as zero, e.g. financilamount 50 with no
                // group-account row gives subtotalamount 50, while 50 and 20 give 70.
                resultDs = resultDs.addField("(case when financilamount is null then 0 else financilamount end) + (case when acctgroupamount is null then 0 else acctgroupamount end)", "subtotalamount");
                // The caller owns the returned set; the finally block closes only fundBalance and
                // parentBalance.
                return resultDs;
            } finally {
                if (fundBalance != null) {
                    fundBalance.close();
                }
                if (parentBalance != null) {
                    parentBalance.close();
                }
            }
        }

        @Override
        protected DataSet filterResultDataSet(DataSet ds, ReportQueryParam queryParam) {
            // An empty input returns an empty set with the input's columns plus sumlevel, skipping
            // the org join, totals and percentage columns.
            if (ds.isEmpty()) {
                if (!Arrays.asList(ds.getRowMeta().getFieldNames()).contains("sumlevel")) {
                    ds = ds.addField("0", "sumlevel");
                }
                return DecisionAnlsHelper.createEmptyDataSet(ds.getRowMeta());
            }
            DataSet sDataSet = null;
            DataSet orgDateSet = null;
            DataSet sumDataSet = null;
            try {
                Map<String, Object> paramMap = transQueryParam(queryParam);
                // paramMap must carry an integer "click", which getSourceDsByChoice uses to merge
                // or filter rows by domestic flag before any joining.
                int areaNum = (int) paramMap.get(CLICK);
                ds = getSourceDsByChoice(ds, areaNum);
                Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
                orgDateSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);
                List<String> fieldList = getOrgFieldList();
                // Org columns come first and AMOUNT_FIELDS after; the same list shapes the
                // rolled-up rows, the offset row and their union, so all three share one column
                // order.
                fieldList.addAll(AMOUNT_FIELDS);
                String[] selectFields = fieldList.toArray(new String[fieldList.size()]);
                // 与组织垂直拓展数据
                DataSet leftJoinBankDataSet = orgDateSet.copy().leftJoin(ds.copy()).on(ORGID, ORGID)
                        .select(selectFields).finish();

                // orgDateSet is the left side of the join above, so every org of the view appears,
                // with null amounts where it has no balance, before the roll-up. The first company
                // in filter_company gives both the single row kept when there are no sub-orgs and
                // the org the offset row is attached to.
                DynamicObjectCollection parentOrgs = (DynamicObjectCollection)queryParam.getFilter().getFilterItem("filter_company").getValue();
                //层级汇总（下级金额，汇总到上级，一直汇总到最上）
                sumDataSet = DecisionAnlsHelper.getSumDataSetByLevel(leftJoinBankDataSet, AMOUNT_FIELDS, "orgname,sortcode");
                // When suborgids are given, only those rows of the rolled-up tree are kept;
                // otherwise only the first filter company's own row survives.
                List<Long> subOrgIds = (List<Long>)paramMap.get("suborgids");
                if (CollectionUtils.isEmpty(subOrgIds)) {
                    sumDataSet =  sumDataSet.filter(ROWID + " = " + ((DynamicObject) parentOrgs.get(0)).getString("id"));
                } else {
                    sumDataSet = sumDataSet.filter(ROWID + " in suborgids", Collections.singletonMap("suborgids", subOrgIds));
                }
                // rowid is copied into orgid and orgname into mixorgname so the rows satisfy
                // selectFields, whose first entry selects mixorgname as orgname; rows are then
                // sorted by sortcode.
                sumDataSet = sumDataSet.addField(ROWID, ORGID).addField(ORGNAME, "mixorgname").orderBy(new String[] { "sortcode" });

                    //抵消金额
                    DataSet offsetDs = ds.updateField("orgid",((DynamicObject) parentOrgs.get(0)).getString("id")).groupBy(new String[]{ORGID}).sum(OFFSETAMOUNT).sum(OFFSETVALIBALANCE).sum(OFFSETREALRESTRICTEDAMT).finish()
                            .select("orgid,offsetamount as amount, offsetvalibalance as valibalance, offsetrealrestrictedamt as realrestrictedamt");
                    // The offset row comes from ds with every orgid overwritten by the first
                    // filter company's id, so grouping yields one row of summed offset amounts
                    // renamed to the main amount names; its financial, group-account and subtotal
                    // columns are set to zero.
                    offsetDs = offsetDs.addFields(new String[]{"0.0","0.0","0.0"},new String[]{FINANCILAMOUNT, ACCTGROUPAMOUNT,SUBTOTALAMOUNT});
                    // Joining with orgDateSet fills that company's org columns (pid, level, rowid,
                    // sortcode and the rest) so the row fits selectFields.
                    offsetDs = offsetDs.leftJoin(orgDateSet).on("orgid", "orgid").select(selectFields).finish();
                    // Amounts are negated, e.g. offsetamount 200 becomes amount -200 in the row
                    // added to the union. The row is labelled with the localized merge-offset text
                    // and has sumlevel 0 and isgroupnode '0'.
                    offsetDs = offsetDs.updateField(AMOUNT, "amount * (-1)").updateField(VALIBALANCE,"valibalance * (-1)").updateField(REALRESTRICTEDAMT,"realrestrictedamt* (-1)")
                            .updateField(ORGNAME, '\'' + getFinorgtype() + '\'').updateField("sumlevel", "0").updateField(ISGROUPNODE, "'0'");
                    DataSet resultSet  = sumDataSet.select(selectFields).union(offsetDs);

                // Total label is the first filter company's name plus the localized total word,
                // wrapped in single quotes because updateField takes an expression.
                String statName = '\'' + ((DynamicObject)parentOrgs.get(0)).getString("name") + ResManager.loadKDString("合计", "CashTotalAmountQingAnlsPlugin_5", "tmc-tda-report", new Object[0]) + '\'';
                // The total row is built by addAllTotalDataSet over both the rolled-up rows and
                // the negated offset row, then appended to them.
                sDataSet = DecisionAnlsHelper.addAllTotalDataSet(resultSet, AMOUNT_FIELDS, ORGNAME)
                        .updateField(ORGNAME, statName);
                resultSet = resultSet.union(sDataSet);
                // 补全字段
                resultSet = resultSet.addFields(new String[] { "case when amount =0 then 0 else (" + SUBTOTALAMOUNT + "/amount)*100 end",
                        "case when valibalance = 0 then 0 else (" + SUBTOTALAMOUNT + "/valibalance)*100 end" }, new String[] {
                        "fullfundcollection", "valifundcollection" });
                // Both ratios are percentages of subtotalamount and are 0 when their base is 0,
                // e.g. subtotal 30 over amount 120 gives fullfundcollection 25. They are added
                // after the total row is appended, so the total gets a ratio of its own totals.
                return resultSet;
            } finally {
                // The finally block closes orgDateSet, sumDataSet and sDataSet; resultSet is
                // returned to the caller.
                if (orgDateSet != null) {
                    orgDateSet.close();
                }
                if (sumDataSet != null) {
                    sumDataSet.close();
                }
                if (sDataSet != null) {
                    sDataSet.close();
                }
            }
        }

        /**
         * Org columns in select-list form: mixorgname is aliased as orgname and sumlevel is the
         * constant 0. A new mutable list is returned on each call because filterResultDataSet
         * appends AMOUNT_FIELDS to it.
         */
        private List<String> getOrgFieldList() {
            List<String> fieldList = new ArrayList<>(10);
            fieldList.add("mixorgname " + ORGNAME);
            fieldList.add("0 sumlevel");
            fieldList.add(ORGID);
            fieldList.add("pid");
            fieldList.add("level");
            fieldList.add(ISGROUPNODE);
            fieldList.add(ROWID);
            fieldList.add("sortcode");
            return fieldList;
        }

        /**
         * Localized label used as the org name of the offset row.
         */
        private String getFinorgtype() {
            return ResManager.loadKDString("合并抵消", "CashTotalAmountQingAnlsPlugin_6", "tmc-tda-report", new Object[0]);
        }

        /**
         * Calls the parent-account extension point, with ParentAcctDefaultExt as the default
         * implementation, and keeps only the first returned list; it must be non-null because the
         * caller calls isEmpty on it.
         */
        private List<Long> getParentAcctIdsByExtPoint(Map<String, Object> param) {
            IParentAcctInterface interfaceAcct = new ParentAcctDefaultExt();
            PluginProxy<IParentAcctInterface> pluginProxy = PluginProxy.create(interfaceAcct, IParentAcctInterface.class,
                    "kd.sdk.tmc.tda.extpoint.bankacct.parentAcct",
                    null);
            List<List<Long>> result = pluginProxy.callReplaceIfPresent(impl -> impl.getParentAcct(param));
            return result.get(0);
        }

        /**
         * Click 0 merges each orgid/orgname's domestic and overseas rows by summing AMOUNT_FIELDS
         * and the three offset columns, dropping isdomestic. Click 1 keeps rows with isdomestic
         * '1' and click 2 those with '0', both removing the column. Any other value returns the
         * set unchanged, isdomestic included.
         */
        private DataSet getSourceDsByChoice(DataSet allDs, int areaNum) {
            if (areaNum == 0) {
                GroupbyDataSet groupbyDataSet = allDs.groupBy(new String[] { ORGID, ORGNAME });
                for (String amountField: AMOUNT_FIELDS) {
                    groupbyDataSet.sum(amountField);
                }
                allDs = groupbyDataSet.sum(OFFSETAMOUNT).sum(OFFSETVALIBALANCE)
                .sum(OFFSETREALRESTRICTEDAMT).finish();
            } else if (areaNum == 1) {
                allDs = allDs.filter("isdomestic = '1'").removeFields(new String[] { ISDOMESTIC });
            } else if (areaNum == 2) {
                allDs = allDs.filter("isdomestic = '0'").removeFields(new String[] { ISDOMESTIC });
            }
            return allDs;
        }
    }
