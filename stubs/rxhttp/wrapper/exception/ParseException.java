// Stand-in for RxHttp's rxhttp.wrapper.exception.ParseException (JitPack only): a failure answer with its error code.
package rxhttp.wrapper.exception;

import java.io.IOException;

public class ParseException extends IOException {
    private final String errorCode;

    public ParseException(String code, String message) {
        super(message);
        errorCode = code;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
