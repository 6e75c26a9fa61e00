/*
 * Extends the area chart data with a totalamt column equal to useamt plus avaramt per row. In the
 * four area rows one of the two amounts is 0, so a used row with useamt 30 gives totalamt 30.
 */
package kd.tmc.tda.report.credit.qing.data;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;

public class CreditLimitByAreaDiagramDataPlugin extends CreditLimitByAreaDataPlugin {

	@Override
	protected List<Object[]> getColumnItems() {
		List<Object[]> fields = super.getColumnItems();
		fields.add(new Object[] { "totalamt",
				ResManager.loadKDString("总授信额度", "CreditLimitByAreaDiagramDataPlugin_0", 
						"tmc-tda-report", new Object[0]),
				Integer.valueOf(QingFieldType.Number.toNumber()), Boolean.valueOf(false) });
		return fields;
	}

	@Override
	protected DataSet getDataSet(Map<String, Object> paramMap) {
		DataSet resultDataSet = super.getDataSet(paramMap);
		return resultDataSet.addField("useamt + avaramt", "totalamt");
	}
	
	@Override
	protected Set<String> getAmountFields() {
		// totalamt joins useamt and avaramt as an amount field.
		return new HashSet<>(Arrays.asList(new String[]{"useamt","avaramt","totalamt"}));
	}

}
