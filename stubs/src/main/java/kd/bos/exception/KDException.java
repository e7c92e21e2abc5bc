// Stand-in of the host platform: the platform's runtime exception, carrying its message and ErrorCode.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final ErrorCode errorCode;

    public KDException(String message) {
        super(message);
        this.errorCode = new ErrorCode("", message);
    }

    public KDException(ErrorCode errorCode, Object... args) {
        super(format(errorCode, args));
        this.errorCode = errorCode;
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
    }

    private static String format(ErrorCode code, Object... args) {
        String m = code == null ? null : code.getMessage();
        return m != null && args != null && args.length > 0 ? String.format(m, args) : m;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
