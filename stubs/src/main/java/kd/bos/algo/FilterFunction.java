// Stand-in for the platform's kd.bos.algo.FilterFunction, written from this project's calls.
package kd.bos.algo;

public abstract class FilterFunction {

    public abstract boolean test(Row row);
}
