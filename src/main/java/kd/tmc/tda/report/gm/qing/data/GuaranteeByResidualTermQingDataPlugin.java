/*
 * Fixes the term type to "residual" for term computation and linkage, and links to the
 * residual-term report.
 */
package kd.tmc.tda.report.gm.qing.data;

import java.util.Collections;
import java.util.List;

/**
 * @description 担保期限筛选以剩余期限
 */
public class GuaranteeByResidualTermQingDataPlugin extends AbstractGuaranteeByTermQingDataPlugin {

    @Override
    protected List<String> getLinkReport() {
        return Collections.singletonList("tda_gmresidualtermrpt");
    }

    @Override
    protected String getTermType() {
        return "residual";
    }
}
