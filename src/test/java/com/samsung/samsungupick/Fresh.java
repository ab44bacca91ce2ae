package com.samsung.samsungupick;

import host.Host;

/**
 * A host for one test, on a device installed as the start command installs it.
 */
public final class Fresh {

    public static Host host() throws Exception {
        Host.install();
        return new Host();
    }
}
