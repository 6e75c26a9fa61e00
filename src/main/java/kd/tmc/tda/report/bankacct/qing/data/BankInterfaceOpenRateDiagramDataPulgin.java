/*
 * Reuses the parent's opening-rate rows and adds an areasName column that holds the localized
 * display name of each area, for chart labels.
 */
package kd.tmc.tda.report.bankacct.qing.data;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.tmc.tda.common.enums.AcctDisplayByBankTypeEnum;

public class BankInterfaceOpenRateDiagramDataPulgin extends BankInterfaceOpenRateDataPulgin {
    private static final String AREAS_NAME = "areasName";

    @Override
    protected List<Object[]> getColumnItems(){
        // Appends to the parent's list, so the parent's columns keep their order and areasName
        // comes last.
        List<Object[]> fields = super.getColumnItems();
        fields.add(new Object[]{AREAS_NAME, ResManager.loadKDString("区域名称", "BankInterfaceOpenRateDataPulgin_9", "tmc-tda-report"), QingFieldType.String.toNumber(),false});
        return fields;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        DataSet resultSet = super.getDataSet(paramMap);
        // Only 'domestic' and 'overseas' get their own names; the 'all' row and any other area
        // value fall to the ALL name.
        String areasNameExpr = String.format("case when areas='domestic' then '%1$s' when areas='overseas' then '%2$s' else '%3$s' end", AcctDisplayByBankTypeEnum.DOMESTIC.getName(),
                AcctDisplayByBankTypeEnum.OVERSEAS.getName(), AcctDisplayByBankTypeEnum.ALL.getName());
        resultSet = resultSet.addField(areasNameExpr,  AREAS_NAME);
        return resultSet;
    }
}
