// Stand-in for the GDT ad SDK: the download-confirm policy the project sets; not the real SDK.
package com.qq.e.ads.cfg;

public enum DownAPPConfirmPolicy {
    Default
}
