// Stand-in for the platform's kd.bos.algo.Input, written from this project's calls.
package kd.bos.algo;

public interface Input {
}
