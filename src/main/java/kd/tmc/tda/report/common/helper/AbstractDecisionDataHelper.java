package kd.tmc.tda.report.common.helper;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;
import kd.tmc.fbp.common.helper.SnapDataHelper;

/**
* 辅助快照取数，提供过滤方法
*/
public abstract  class AbstractDecisionDataHelper {

    /**
     * @param paramMap 快照取数对象
     * @param algoKey 取数标识
     */
    public DataSet queryDataSet(Map<String, Object> paramMap, String algoKey){
        return queryDataSetFromDb(paramMap, algoKey);
    }

    /**
     * 进行结果过滤
     * @param allAcctSet 未过滤的结果集
     * @param queryParam 报表查询参数
     * @param algoKey 取数标识
     */
    public DataSet queryFilterDataSet(DataSet allAcctSet, ReportQueryParam queryParam, String algoKey){
        // algoKey is not passed on; the result is whatever filterResultDataSet returns, which is
        // null unless a subclass overrides it.
        return  filterResultDataSet(allAcctSet,queryParam);
    }

    /**
     *将查询参数转换为查询所需的Map
     */
    protected Map<String, Object> transQueryParam(ReportQueryParam param) {
        return SnapDataHelper.transQueryParam(param);
    }

    /**
     * 由具体查询业务子类实现
     * @param transQueryParam 快照取数对象
     * @param entity 取数标识
     */
    protected abstract DataSet queryDataSetFromDb(Map<String, Object> transQueryParam, String entity);

    /**
     * 由子类实现该方法对查询结果进行过滤
     * @param allAcctSet 过滤前的结果
     * @param queryParam 报表参数
     * @return 过滤后的结果
     */
    protected DataSet filterResultDataSet(DataSet allAcctSet, ReportQueryParam queryParam){
        // The base version returns null rather than the unfiltered input, so a subclass must
        // override this to get any rows back.
        return null;
    }


}
