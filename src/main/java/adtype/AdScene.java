package adtype;

/**
 * The ad scenes a position can serve.
 */
public enum AdScene {
    TYPE_splash,
    TYPE_interaction,
    TYPE_banner,
    TYPE_Feed,
    TYPE_rewardVideo,
    TYPE_drawFeed,
    TYPE_native
}
