package kd.sdk.tmc.tda.extpoint.bankacct;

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
}
