package org.chromium.arc.ime;

public final class R {
    public static final class string {
    }
    public static final class raw {
    }
    public static final class xml {
    }
}
