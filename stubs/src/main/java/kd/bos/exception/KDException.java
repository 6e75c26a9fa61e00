// Stand-in for the platform's kd.bos.exception.KDException: the platform's unchecked exception, written from this project's calls.
package kd.bos.exception;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDException(String message) {
        super(message);
    }
}
