/*
 * Three public string fields, holding an id, a user name and a phone number, each defaulting to
 * empty rather than null.
 */
package com.raltenex.znsign.obj;

public class Obj_toucher {
    public String id="";
    public String username="";
    public String phonenum="";
}
