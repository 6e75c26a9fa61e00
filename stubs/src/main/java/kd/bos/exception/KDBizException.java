// Stand-in for the platform's kd.bos.exception.KDBizException: a business-rule failure shown to the user, written from this project's calls.
package kd.bos.exception;

public class KDBizException extends KDException {

    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(ErrorCode errorCode, Object... args) {
        super(formatMessage(errorCode, args));
    }

    private static String formatMessage(ErrorCode errorCode, Object[] args) {
        String pattern = errorCode == null ? null : errorCode.getMessage();
        boolean hasArgs = args != null && args.length > 0;
        if (pattern != null && pattern.contains("%")) {
            return hasArgs ? String.format(pattern, args) : pattern;
        }
        if (!hasArgs) {
            return pattern;
        }
        StringBuilder joined = new StringBuilder();
        for (Object arg : args) {
            if (joined.length() > 0) {
                joined.append(' ');
            }
            joined.append(arg);
        }
        return joined.toString();
    }
}
