// Stand-in for the platform's kd.bos.exception.BosErrorCode: the platform's error codes, written from this project's calls.
package kd.bos.exception;

public class BosErrorCode {

    /** A request parameter is missing or wrong; the message is the caller's text. */
    public static final ErrorCode paramError = new ErrorCode("bos.paramError", "%s");

    private BosErrorCode() {
    }
}
