// Replacement of the treasury base library's kd.tmc.fbp.common.constant.DBRouteConst: the database routes of the system and treasury databases, written from this project's calls.
package kd.tmc.fbp.common.constant;

import kd.bos.db.DBRoute;

public class DBRouteConst {

    public static final DBRoute SYS = new DBRoute("sys");

    public static final DBRoute TMC = new DBRoute("tmc");

    private DBRouteConst() {
    }
}
