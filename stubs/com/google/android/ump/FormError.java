/*
 * Stand-in for Google UMP's FormError (com.google.android.ump), which is not served: the error a
 * consent request, form load or form show reports, with a code and a message.
 */
package com.google.android.ump;

public class FormError {
    public static class ErrorCode {
        public static final int INTERNET_ERROR = 2;
        public static final int INVALID_OPERATION = 3;
    }

    private final int errorCode;
    private final String message;

    public FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
