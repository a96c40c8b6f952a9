package com.squareup.a;

/** Stand-in for Picasso's singleton (obfuscated as a.a). The app only keeps it in a field; no image loading exists. */
public class a {
    public static final a a = new a();
}
