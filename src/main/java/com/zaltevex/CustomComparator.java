/*
 * A mutable holder for one app's data whose only behaviour is the label ordering in compareTo, and
 * every field stays null until its setter runs.
 */
package com.zaltevex;

import android.graphics.drawable.Drawable;

import java.io.File;

/**
 * One installed app in the list. Apps sort by label, ignoring case.
 */
public class CustomComparator implements Comparable<CustomComparator> {

    private String name;
    private String label;
    private Drawable icon;
    private File apkFile;
    private String pkgName;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public File getApkFile() {
        return apkFile;
    }

    public void setApkFile(File apkFile) {
        this.apkFile = apkFile;
    }

    public String getPkgName() {
        return pkgName;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    @Override
    public int compareTo(CustomComparator other) {
        // Ignoring case, "camera" sorts between "Calculator" and "Zaltevex": lowercased, "cal"
        // beats "cam" at the third letter, and "c" comes before "z". Both labels must be set
        // before sorting, because a null label on either side throws NullPointerException.
        return label.compareToIgnoreCase(other.label);
    }
}
