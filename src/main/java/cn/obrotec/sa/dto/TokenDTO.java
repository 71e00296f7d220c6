package cn.obrotec.sa.dto;

/**
 * Login reply: the token later requests carry.
 */
public class TokenDTO {
    private String token;

    public String getToken() {
        return token;
    }
}
