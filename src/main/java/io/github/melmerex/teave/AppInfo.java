/*
 * Holds one installed app's label, package name, update time, source path, size, permission count
 * and search score; fields are set directly and read through getters.
 */
package io.github.melmerex.teave;

class AppInfo {
    public CharSequence getLabel() {
        return label;
    }

    public CharSequence getPackageName() {
        return packageName;
    }

    public int getPermissionCount() {
        return permissionCount;
    }

    public Double getScore() {
        return score;
    }

    public long getSize() {
        return size;
    }

    CharSequence label;
    CharSequence packageName;
    CharSequence lastUpdated;
    CharSequence sourceDir;
    Long size;
    int permissionCount;
    Double score;
}
