// Stand-in for the platform's kd.bos.algo.JoinType, written from this project's calls.
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT, RIGHT, FULL
}
