// Stand-in for the host platform: the answer of an open API call (an error code, or the data).
package kd.bos.openapi.common.result;

public class CustomApiResult<T> {
    private final String errorCode;
    private final String message;
    private final T data;

    private CustomApiResult(String errorCode, String message, T data) {
        this.errorCode = errorCode;
        this.message = message;
        this.data = data;
    }

    public static <T> CustomApiResult<T> success(T data) {
        return new CustomApiResult<>(null, null, data);
    }

    public static <T> CustomApiResult<T> fail(String errorCode, String message) {
        return new CustomApiResult<>(errorCode, message, null);
    }

    /** Null on success. */
    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
