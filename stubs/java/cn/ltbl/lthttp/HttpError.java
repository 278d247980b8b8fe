// Stand-in for the outside HTTP library cn.ltbl.lthttp (not obtainable): the error a request ends with.
package cn.ltbl.lthttp;

public class HttpError {
    /** -999: the request did not reach the server or its answer could not be read. */
    public static final int NETWORK = -999;

    public int code;
    public String message;

    public HttpError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
