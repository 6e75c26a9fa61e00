// Stand-in for the platform's kd.bos.algox.AlgoX: distributed jobs are not rebuilt; nothing in this project runs the session it gives.
package kd.bos.algox;

public class AlgoX {

    public static JobSession createSession(String name) {
        return input -> new DataSetX() {
        };
    }
}
