package kd.sdk.tmc.tda.extpoint.synthesis;

/**
 * 综合分析扩展点：指标项目的显示名称
 */
public interface ISynthesisLoadDataInterface {

    /**
     * @param projectValue 指标项目（SynthesisProjectEnum 的值）
     * @return 扩展的名称；null 表示用标准名称
     */
    default String getExtendProjectName(String projectValue) {
        return null;
    }
}
