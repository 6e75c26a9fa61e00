/*
 * Debug form that runs a report query from values typed on the form and shows the raw rows.
 * Clicking the registered "query" control reads org view, org, currency, query date and amount
 * unit from the model and puts them in a ReportQueryParam filter. It merges a JSON object typed
 * into "customparam" into the custom parameters, then calls TdaRptDataServiceHelper.getRptData
 * with the entity and report type. Each returned row is written as an HTML paragraph into the
 * "rowdata" rich text editor, with the row count placed at the front. afterCreateNewData fills in
 * default filter values.
 */
package kd.tmc.tda.report.common.helper;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDException;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;

public  class DebugRptDataFormPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("query");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        ReportQueryParam newParam = new ReportQueryParam();
        DynamicObject orgView = (DynamicObject) this.getModel().getValue("orgview");
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        Date queryDate = (Date) this.getModel().getValue("querydate");
        String amountUnit = (String) this.getModel().getValue("amountunit");

        FilterInfo items = newParam.getFilter();
        items.addFilterItem("orgview",orgView);
        items.addFilterItem("org",org);
        items.addFilterItem("currency",currency);
        items.addFilterItem("querydate",queryDate);
        items.addFilterItem("amountunit",amountUnit);

        String customParam = (String) this.getModel().getValue("customparam");
        // The JSON text must be a JSON object; the null check below skips the merge when parsing
        // yields no map.
        Map<String, Object> customMap= JSON.parseObject(customParam);
        if (customMap != null) {
            newParam.getCustomParam().putAll(customMap);
        }

        String entity = (String) this.getModel().getValue("entity");
        String rptType = (String) this.getModel().getValue("rpttype");


        DataSet result= null;
        // Anything thrown by the helper is rethrown as a KDException built from its string form,
        // so plugin and reflection errors reach the form as one message.
        try {
            result = TdaRptDataServiceHelper.getRptData(newParam, entity, rptType);
        } catch (Throwable throwable) {
            throw new KDException(String.valueOf(throwable));
        }
        StringBuilder builder=new StringBuilder();


        int i=0;
        Iterator<Row> iterator = result.iterator();
        while(iterator.hasNext()){
            String row = "<p>"+(iterator.next()).toString()+"</p>\n";
            builder.append(row);
            i++;
        }
        // The count is only known after the loop, so it is inserted at position 0 once every row
        // has been appended.
        builder.insert(0,"totalnum："+i);
        RichTextEditor editor = (RichTextEditor) getControl("rowdata");
        editor.setText(builder.toString());


    }

    public void afterCreateNewData(EventObject e) {

        this.getModel().setValue("orgview",8L);
        // The default org is the root org of the same org view id set on the line above, so the
        // two defaults match.
        this.getModel().setValue("org", TmcOrgDataHelper.getOrgRootId(8L));
        this.getModel().setValue("currency",1L);
        this.getModel().setValue("amountunit","1");
        this.getModel().setValue("querydate", DateUtils.getCurrentDate());
    }
}
