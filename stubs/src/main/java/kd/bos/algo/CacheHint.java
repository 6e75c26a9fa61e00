// Stand-in for the platform's cache hint handed to kd.bos.algo.DataSet.cache, written from this project's calls.
package kd.bos.algo;

public class CacheHint {
}
