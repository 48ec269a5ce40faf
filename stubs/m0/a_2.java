// Stand-in for the BeiZi ad SDK: the splash events the project listens to (d = failed to load); not the real SDK.
package m0;

public interface a_2 {
    void onAdLoaded();

    void d(int errorCode);

    void onAdClosed();
}
