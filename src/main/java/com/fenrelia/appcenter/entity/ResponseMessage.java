/*
 * Holds the code and texts of a server response; isUseful tells success from failure by the code
 * alone. The message texts have setters but no getters here.
 */
package com.fenrelia.appcenter.entity;

import com.fenrelia.framework.http.HttpResponse;

/**
 * 服务器返回的 response 信息（code、message、message_cn、prompt）
 */
public class ResponseMessage extends HttpResponse {

    private static final long serialVersionUID = 1L;

    private String code;
    private String message;
    private String messageCn;
    private String prompt;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setMessageCn(String messageCn) {
        this.messageCn = messageCn;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    /**
     * Code "0" means the request succeeded and its result can be read.
     */
    public boolean isUseful() {
        // The constant comes first, so a null code gives false rather than a NullPointerException.
        return "0".equals(code);
    }
}
