package kd.sdk.tmc.tda.extpoint.bankacct;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;

/**
 * 银行账户分析报表扩展点：扩展账户查询的字段、过滤条件和账户实体。
 * 扩展只需实现所需的方法，未实现的方法返回 null，报表按标准逻辑处理。
 */
public interface IBankAcctInterface {

    /**
     * 追加查询的账户字段
     *
     * @return 逗号分隔的字段，如 "bank.number banknumber"；null 表示不追加
     */
    default String selectFieldsExt() {
        return null;
    }

    /**
     * 替换账户查询的过滤条件
     *
     * @param qFilter 标准过滤条件（开户组织、开户日期）
     * @return 新的过滤条件；null 表示使用标准过滤条件
     */
    default QFilter qFilterExt(QFilter qFilter) {
        return null;
    }

    /**
     * 替换查询的账户实体
     *
     * @return 账户实体标识；null 表示使用 bd_accountbanks
     */
    default String metadataSignExt() {
        return null;
    }

    /**
     * 替换账户明细表的列
     *
     * @param columnItems 标准明细列，每列为 {字段, 名称, 类型, 零值显示[, 下拉项]}
     * @return 新的明细列；null 表示使用标准明细列
     */
    default List<Object[]> detailColumnItemsExt(List<Object[]> columnItems) {
        return null;
    }

    /**
     * 替换银企直联分析报表的数据
     *
     * @param dataSet    标准报表数据
     * @param queryParam 报表查询参数
     * @return 新的报表数据；null 表示使用标准报表数据
     */
    default DataSet reportDataSetExt(DataSet dataSet, ReportQueryParam queryParam) {
        return null;
    }

    /**
     * 替换银企直联分析报表的列
     *
     * @param columns 标准报表列
     * @return 新的报表列；null 表示使用标准报表列
     */
    default List<AbstractReportColumn> reportColumnsExt(List<AbstractReportColumn> columns) {
        return null;
    }
}
