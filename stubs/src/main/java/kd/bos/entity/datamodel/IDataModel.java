// Stand-in for the platform's kd.bos.entity.datamodel.IDataModel: a form's field values, written from this project's calls.
package kd.bos.entity.datamodel;

import kd.bos.entity.MainEntityType;

public interface IDataModel {

    Object getValue(String name);

    void setValue(String name, Object value);

    MainEntityType getDataEntityType();
}
