// Stand-in for the platform's analysis-card data provider (its name is not in the project): what the host asks of a card plugin, written from this project's calls.
package kd.bos.entity.qing;

import java.util.List;

public interface IQingDataProvider {

    QingData getData(String pageId, int start, int limit);

    List<QingLinkageInfo> getLinkageInfo(String pageId, String ctrKey);

    void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId);
}
