/*
 * Server reply carrying a list of child profiles beside code and message.
 */
package com.solderio.egg.response;

import com.solderio.egg.response.model.Child;

import java.util.List;

public class BabyResponse extends BaseResponse {
    public List<Child> children;
}
