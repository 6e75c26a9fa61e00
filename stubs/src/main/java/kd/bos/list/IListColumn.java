// Stand-in for the platform's kd.bos.list.IListColumn: a column of a bill list, written from this project's calls.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public interface IListColumn {

    String getKey();

    LocaleString getCaption();
}
