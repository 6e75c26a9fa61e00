/*
 * Builds a list whose columns and rows come entirely from JSON in the form's custom parameters.
 * initialize registers this plugin for column creation and data binding. createListColumns appends
 * one column per entry of "columns". beforeBindData installs BillListDataProvider, which turns
 * each map in "datas" into a DynamicObject whose properties are named by "propertys" and typed by
 * "propertyTypes". The caller must supply every one of these parameters, because each is read with
 * toString and a missing one ends in a NullPointerException.
 */
package kd.tmc.tda.report.bankacct.form;

import com.alibaba.fastjson.JSONArray;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeBindDataEvent;
import kd.bos.form.events.BeforeBindDataListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.mvc.list.ListDataProvider;

/**
 * 动态列表插件：根据表单传入参数动态生成列表列和数据
 */
public class DynamicBillListPlugin extends AbstractFormPlugin implements CreateListColumnsListener, BeforeBindDataListener {
    /**
     * Key of the list control that both listeners are attached to.
     */
    private static final String BILL_LIST_KEY = "billlistap";
    private static final String LIST_GRID_VIEW_AP = "listgridviewap";

    @Override
    public void initialize() {
        super.initialize();
        // 获取列表控件
        BillList billList = this.getControl(BILL_LIST_KEY);
        // 设置监听器
        billList.addCreateListColumnsListener(this);
        // Registering during initialize, before the list is built, makes createListColumns and
        // beforeBindData run for this control.
        billList.addBeforeBindDataListener(this);
    }

    @Override
    public void createListColumns(BeforeCreateListColumnsArgs beforeCreateListColumnsArgs) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 获取当前的所有列，增加动态列进去
        List<IListColumn> columns = beforeCreateListColumnsArgs.getListColumns();
        // Each entry of "columns" must hold a key, a caption and a colIndex; the key is also used
        // as the column's field name and list field key.
        List<Map> needColumns = JSONArray.parseArray(formShowParameter.getCustomParams().get("columns").toString(), Map.class);
        for(Map<String, Object> map : needColumns){
            String key = (String)map.get("key");
            String caption = (String)map.get("caption");
            // colIndex must arrive as an Integer; a null would fail when unboxed into
            // createListColumn's int parameter.
            Integer colIndex = (Integer)map.get("colIndex");
            ListColumn listColumn = createListColumn(key, caption, colIndex);
            listColumn.setParentViewKey(LIST_GRID_VIEW_AP);
            columns.add(listColumn);
        }
    }

    @Override
    public void beforeBindData(BeforeBindDataEvent beforeBindDataEvent) {
        // 设置数据提供
        BillList billList = this.getControl(BILL_LIST_KEY);
        // 创建动态数据提供器的时候设置
        billList.addCreateListDataProviderListener(beforeCreateListDataProviderArgs -> beforeCreateListDataProviderArgs.setListDataProvider(new BillListDataProvider()));
    }

    public class BillListDataProvider extends ListDataProvider {
        @Override
        @SuppressWarnings("unchecked")
        public DynamicObjectCollection getData(int start, int limit) {
            FormShowParameter formShowParameter = DynamicBillListPlugin.this.getView().getFormShowParameter();
            // 获取动态列表单下的实体
            String billEntity = (String)formShowParameter.getCustomParams().get("bill_entity");
            // 获取实际的列表数据
            List<Map> dataList = JSONArray.parseArray(formShowParameter.getCustomParams().get("datas").toString(), Map.class);
            // 按照之前的字段顺序，那么就可以按照顺序构建数据了
            List<String> propertys = JSONArray.parseArray(formShowParameter.getCustomParams().get("propertys").toString(), String.class);
            // propertyTypes runs parallel to propertys: entry p gives the class of property p, so
            // both lists need the same length and order.
            List<Class> propertyTypes = JSONArray.parseArray(formShowParameter.getCustomParams().get("propertyTypes").toString(), Class.class);
            DynamicObjectCollection results = new DynamicObjectCollection();
            for (Map<String, Object> map : dataList) {
                // A fresh type is built for every row, each carrying the same properties and named
                // after bill_entity.
                DynamicObjectType dynamicObjectType = new DynamicObjectType(billEntity);
                for (int p = 0;p < propertys.size();p ++){
                    DynamicSimpleProperty dynamicSimpleProperty = new DynamicSimpleProperty(propertys.get(p), propertyTypes.get(p), null);
                    dynamicObjectType.addProperty(dynamicSimpleProperty);
                }
                DynamicObject dynamicObject = new DynamicObject(dynamicObjectType);
                for(String property : propertys){
                    // A property absent from the row map is set to null.
                    dynamicObject.set(property, map.get(property));
                }
                results.add(dynamicObject);
            }
            // The query result holds the whole built collection and its size; for example, three
            // maps in datas give a data count of 3.
            this.getQueryResult().setCollection(results);
            this.getQueryResult().setDataCount(results.size());
            return results;
        }
    }

    private ListColumn createListColumn(String key, String caption, int colIndex){
        ListColumn column = new ListColumn();
        column.setCaption(new LocaleString(caption));
        column.setKey(key);
        // 设置字段名
        column.setFieldName(key);
        // 设置列表的key
        column.setListFieldKey(key);
        column.setSeq(colIndex);
        // Every dynamic column gets the same fixed width of 8%.
        column.setWidth(new LocaleString("8%"));
        return column;
    }
}
