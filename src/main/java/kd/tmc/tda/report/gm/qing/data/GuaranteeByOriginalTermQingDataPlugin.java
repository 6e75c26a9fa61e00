/*
 * Fixes the term type to "original" for term computation and linkage, and links to the
 * original-term report.
 */
package kd.tmc.tda.report.gm.qing.data;

import java.util.Collections;
import java.util.List;

/**
 * @description 担保期限筛选以原始期限
 */
public class GuaranteeByOriginalTermQingDataPlugin extends AbstractGuaranteeByTermQingDataPlugin {
    @Override
    protected List<String> getLinkReport() {
        return Collections.singletonList("tda_gmoriginaltermrpt");
    }

    @Override
    protected String getTermType() {
        return "original";
    }
}
