package com.tencent.capacitor.localnotifications;

public final class R {
    private R() {}
}
