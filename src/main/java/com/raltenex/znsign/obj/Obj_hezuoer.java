package com.raltenex.znsign.obj;

/**
 * The logged-in partner's own school (getmyschool), with the same fields as ObjSchool. piclist
 * holds the server paths of its pictures.
 */
public class Obj_hezuoer extends ObjSchool {
}
