/*
 * Holds the data for one contact row: name, number, logo letter, three independent flags (check,
 * favourite, SOS), two integer progress values for the logo colors and two bitmaps.
 */
package com.telbevio.bigcontacts;

import android.graphics.Bitmap;

public class ContactList {
    String name;
    String letter;
    String number;
    /**
     * Kept separate from bPref and bSOS; each flag has its own getter and setter and none affects
     * the others.
     */
    boolean check;
    boolean bPref;
    boolean bSOS;
    /**
     * Stored as ints exactly as given, with no range check in the setters.
     */
    int colorProgress;
    int bckcolorProgress;
    /**
     * Both bitmaps are stored and returned by reference, so a caller that recycles one affects
     * every holder of this object.
     */
    Bitmap imageLogo;
    Bitmap imageFotoIcon;

    public String getName()
    {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getLetter() {
        return letter;
    }

    public void setLetter(String letter) {
        this.letter = letter;
    }

    public int getColorProgress() {
        return colorProgress;
    }

    public void setColorProgress(int colorProgress) {
        this.colorProgress = colorProgress;
    }

    public int getBckColorProgress() {
        return bckcolorProgress;
    }

    public void setBckColorProgress(int bckcolorProgress) {
        this.bckcolorProgress = bckcolorProgress;
    }

    public Bitmap getImageLogo() {
        return imageLogo;
    }

    public void setImageLogo(Bitmap imageLogo) {
        this.imageLogo=imageLogo;
    }

    public Bitmap getImageFotoIcon() {
        return imageFotoIcon;
    }

    public void setImageFotoIcon(Bitmap imageFotoIcon) {
        this.imageFotoIcon=imageFotoIcon;
    }

    public boolean getSOS() {
        return bSOS;
    }

    public void setSOS(boolean bSOS ) { this.bSOS=bSOS; }

    public boolean getPref() { return bPref; }

    public void setPref(boolean bPref ) { this.bPref=bPref; }

    public boolean getCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }
}
