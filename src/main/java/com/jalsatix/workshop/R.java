package com.jalsatix.workshop;

public final class R {
    private R() {
    }
}
