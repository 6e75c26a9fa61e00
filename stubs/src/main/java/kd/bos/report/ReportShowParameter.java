// Stand-in for the platform's kd.bos.report.ReportShowParameter: what a report page is opened with, written from this project's calls.
package kd.bos.report;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.FormShowParameter;

public class ReportShowParameter extends FormShowParameter {

    private static final long serialVersionUID = 1L;

    /** JSON of the parameter's formId, caption and customParams (what a card hands back to the client). */
    public static String toJsonString(FormShowParameter parameter) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("formId", parameter.getFormId());
        json.put("caption", parameter.getCaption());
        json.put("customParams", parameter.getCustomParams());
        return JSON.toJSONString(json);
    }
}
