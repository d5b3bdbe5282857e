package com.tormevan.android.DoItTomorrow;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        /**
         * Must equal the package name plus ".permission.C2D_MESSAGE" declared in the manifest.
         */
        public static final String C2D_MESSAGE="com.tormevan.android.DoItTomorrow.permission.C2D_MESSAGE";
    }
}
