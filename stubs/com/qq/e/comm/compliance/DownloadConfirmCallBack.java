// Stand-in for the GDT ad SDK: the answer to a download-confirm question; not the real SDK.
package com.qq.e.comm.compliance;

public interface DownloadConfirmCallBack {
    void onConfirm();

    void onCancel();
}
