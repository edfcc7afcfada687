/*
 * An HttpException that also carries the HTTP status code, so callers can branch on a value such
 * as 404; the setter is private, so only the constructor fixes the code.
 */
package com.cyrolio.myStyleDiary.rest.method;

import org.apache.http.HttpException;

public class MSDHttpException extends HttpException {

    private static final long serialVersionUID = -5144452196123789712L;

    private int statusCode;

    public MSDHttpException(int statusCode,  String msg) {
        super(msg);
        this.setStatusCode(statusCode);
    }

    public int getStatusCode() {
        return statusCode;
    }

    private void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

}
