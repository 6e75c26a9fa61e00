/*
 * Constants for synthesis analysis; the class cannot be instantiated.
 */
package kd.tmc.tda.common.propertys;

/**
 * 综合分析的属性常量
 */
public class SynthesisProp {

    /** 境内（region / isdomestic = 1） */
    public static final Integer REGION_DOMESTIC = 1;

    private SynthesisProp() {
    }
}
