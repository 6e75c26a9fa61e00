// Stand-in for the platform's kd.bos.algox.JobSession, written from this project's calls.
package kd.bos.algox;

import kd.bos.algo.Input;

public interface JobSession {

    DataSetX fromInput(Input input);
}
