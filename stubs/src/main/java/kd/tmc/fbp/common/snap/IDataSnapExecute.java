// Replacement of the treasury base library's kd.tmc.fbp.common.snap.IDataSnapExecute: a plug-in that computes the data of a snapshot, written from this project's calls.
package kd.tmc.fbp.common.snap;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;

public interface IDataSnapExecute {

    /**
     * The unconverted data of the report or card formId for the filters (orgview, org, currency, querydate,
     * amountunit as "=" filters). schemeId may be empty.
     */
    DataSet data(String formId, String schemeId, QFilter[] filters) throws Exception;
}
