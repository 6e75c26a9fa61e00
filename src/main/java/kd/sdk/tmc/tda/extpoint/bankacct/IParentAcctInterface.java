package kd.sdk.tmc.tda.extpoint.bankacct;

import java.util.List;
import java.util.Map;

/**
 * 资金集中度扩展点：取组织及其下级组织的母账户
 */
public interface IParentAcctInterface {

    /**
     * 取母账户
     *
     * @param paramMap 查询参数，含组织视图 orgview、组织 org
     * @return 母账户（bd_accountbanks）内码
     */
    List<Long> getParentAcct(Map<String, Object> paramMap);
}
