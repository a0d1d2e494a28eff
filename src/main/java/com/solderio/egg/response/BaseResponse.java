package com.solderio.egg.response;

/**
 * Common reply of the server; code "200" means success.
 */
public class BaseResponse {
    public String code;
    public String message;
}
