// Stand-in for the platform's kd.bos.algox.DataSetX: only a return type in this project.
package kd.bos.algox;

public interface DataSetX {
}
