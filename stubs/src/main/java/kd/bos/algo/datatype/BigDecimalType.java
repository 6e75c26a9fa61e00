// Stand-in for the platform's kd.bos.algo.datatype.BigDecimalType, written from this project's calls.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class BigDecimalType extends DataType {
}
