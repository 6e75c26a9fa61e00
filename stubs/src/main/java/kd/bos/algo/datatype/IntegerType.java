// Stand-in for the platform's kd.bos.algo.datatype.IntegerType, written from this project's calls.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class IntegerType extends DataType {
}
