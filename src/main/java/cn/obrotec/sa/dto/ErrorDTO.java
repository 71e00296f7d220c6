package cn.obrotec.sa.dto;

/**
 * Error body the server sends with a failed request.
 */
public class ErrorDTO {
    private String message;
    private String status;

    public String getMessage() {
        return message;
    }

    public String getStatus() {
        return status;
    }
}
