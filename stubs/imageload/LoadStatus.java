// Stand-in for an image-loading helper library: how an image load ended.
package imageload;

public enum LoadStatus {
    OK,
    FAILED
}
