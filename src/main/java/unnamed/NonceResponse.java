package unnamed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The server's flat reply to a nonce request: {"code": 100, "nonce": 123} on success, otherwise
 * another code (102 when the product is already owned) and no nonce.
 */
public class NonceResponse {
    @Expose
    @SerializedName("code")
    private int code;

    @Expose
    @SerializedName("nonce")
    private Long nonce;

    public boolean isSuccessful() {
        return code == ApiResponse.SUCCESS;
    }

    public Long getNonce() {
        return nonce;
    }

    public int getCode() {
        return code;
    }
}
