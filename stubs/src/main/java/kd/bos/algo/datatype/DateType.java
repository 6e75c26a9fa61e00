// Stand-in for the platform's kd.bos.algo.datatype.DateType, written from this project's calls.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class DateType extends DataType {
}
