// Stand-in for the platform's kd.bos.mvc.list.ListDataProvider: fetches a list page's rows, written from this project's calls.
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ListDataProvider {

    private final QueryResult queryResult = new QueryResult();

    /** The rows from start, at most limit: this base has no source of its own, so it serves what its result holds. */
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection all = queryResult.getCollection();
        DynamicObjectCollection page = new DynamicObjectCollection(all.getDynamicObjectType());
        for (int i = Math.max(start, 0); i < all.size() && page.size() < limit; i++) {
            page.add(all.get(i));
        }
        return page;
    }

    public QueryResult getQueryResult() {
        return queryResult;
    }
}
