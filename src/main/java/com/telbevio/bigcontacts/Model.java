/*
 * Holds one list entry with a name, a package name, a state string, three flags, an image, a hash
 * and an id, exposed through paired getters and setters with no other logic. The Boolean fields
 * are wrapper objects that start as null, so their getters return null until the matching setter
 * has been called.
 */
package com.telbevio.bigcontacts;

import android.graphics.Bitmap;

public  class Model {

    String name;
    String pkgname;
    String CNState;
    /**
     * Unboxing an unset flag into a boolean throws NullPointerException, so callers should set
     * these before reading them as primitives.
     */
    Boolean bNotify;
    Boolean bCheckEnabled;
    Boolean bCheckVisibility;
    Bitmap imaBitmap;
    int hashall;
    int id;

    public int getID() {
        return this.id;
    }
    public void setID(int nid) {
        this.id=nid;
    }

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name=name;
    }

    public String getPkgName() {
        return pkgname;
    }
    public void setPkgName(String pkgname) {
        this.pkgname=pkgname;
    }

    public String getCNState() {
        return CNState;
    }
    public void setCNState(String CNState) {
        this.CNState=CNState;
    }

    public Boolean getNotifyStatus() {
        return bNotify;
    }
    public void setNotifyStatus(Boolean bNotify) {
        this.bNotify=bNotify;
    }
    public Boolean getCheckEnabled() {
        return bCheckEnabled;
    }
    public void setCheckEnabled(Boolean bCheckEnabled) {
        this.bCheckEnabled=bCheckEnabled;
    }
    public Boolean getCheckVisibility() {
        return bCheckVisibility;
    }
    public void setCheckVisibility(Boolean bCheckVisibility) {
        this.bCheckVisibility=bCheckVisibility;
    }



    public Bitmap getImage() {
        return imaBitmap;
    }
    public void setImage(Bitmap imaBitmap) {
        this.imaBitmap=imaBitmap;
    }

    public int getHash() {
        return hashall;
    }
    public void setHash(int hashall) {
        this.hashall=hashall;
    }


}
