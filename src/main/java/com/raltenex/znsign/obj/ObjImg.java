/*
 * Mutable holder that pairs an image bitmap with two URL strings. Both strings start empty rather
 * than null, and the bitmap starts null until the setters fill them in.
 */
package com.raltenex.znsign.obj;

import android.graphics.Bitmap;

public class ObjImg {
    private String neturl="";
    private String serviceurl ="";
    /**
     * getImgbt returns null until setImgbt is called.
     */
    private Bitmap imgbt=null;

    public String getNeturl() {
        return neturl;
    }

    public void setNeturl(String neturl) {
        this.neturl = neturl;
    }

    public Bitmap getImgbt() {
        return imgbt;
    }

    public void setImgbt(Bitmap imgbt) {
        this.imgbt = imgbt;
    }

    public String getServiceurl() {
        return serviceurl;
    }

    public void setServiceurl(String serviceurl) {
        this.serviceurl = serviceurl;
    }
}
