package kd.sdk.tmc.tda.extpoint.arap;

import kd.bos.algo.FilterFunction;

/**
 * 应收应付主要客商扩展点：限定参与排名的客户或供应商
 */
public interface IArApTopCustSuppInterface {

    /**
     * 客商过滤条件
     *
     * @param propertyName 客商名称字段，customername 或 suppliername
     * @return 过滤函数，返回 true 的行参与排名；null 表示不限定
     */
    FilterFunction buildExtendFilter(String propertyName);
}
