// Stand-in for the CSJ ad SDK: the dislike callback type the project implements; not the real SDK.
package com.bytedance.sdk.openadsdk;

public interface TTAdDislike {

    interface DislikeInteractionCallback {
        void onShow();

        void onSelected(int position, String value, boolean isValid);

        void onCancel();
    }
}
