// Stand-in for the platform's kd.bos.db.ResultSetHandler: reads a query's result set, written from this project's calls.
package kd.bos.db;

import java.sql.ResultSet;

@FunctionalInterface
public interface ResultSetHandler<T> {

    T handle(ResultSet rs) throws Exception;
}
