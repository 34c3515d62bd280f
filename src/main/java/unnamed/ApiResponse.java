/*
 * Holds the status code, message and payload that Gson reads from the server's envelope. The
 * no-argument constructor is for Gson; ApiCalls uses the other one to build its status 0 replies
 * for failed requests.
 */
package unnamed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The server's reply envelope: a status code (100 is success), a message and the response.
 */
public class ApiResponse<T> {
    public static final int SUCCESS = 100;

    @Expose
    @SerializedName("status_code")
    private int statusCode;

    @Expose
    @SerializedName("message")
    private String message;

    @Expose
    @SerializedName("response")
    private T response;

    public ApiResponse() {
    }

    public ApiResponse(int statusCode, String message, T response) {
        this.statusCode = statusCode;
        this.message = message;
        this.response = response;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }

    public T getResponse() {
        return response;
    }

    /**
     * Reads the same field as getResponse.
     */
    public T getResult() {
        return response;
    }

    /**
     * Only 100 counts as success, so the failure envelope's status 0, like any other code, is not
     * successful.
     */
    public boolean isSuccessful() {
        return statusCode == SUCCESS;
    }
}
