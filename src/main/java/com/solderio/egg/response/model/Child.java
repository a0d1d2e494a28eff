package com.solderio.egg.response.model;

/**
 * A child's profile as the server sends it. isDefault is "1" for the default child, sex is "boy"
 * or "girl".
 */
public class Child {
    public String childId;
    public String childName;
    public String isDefault;
    public String year;
    public String month;
    public String day;
    public String height;
    public String weight;
    public String bloodType;
    public String sex;
}
