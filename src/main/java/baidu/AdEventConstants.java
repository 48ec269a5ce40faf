package baidu;

/**
 * Event codes of the reports.
 */
public interface AdEventConstants {
    String AD_EVENT_TYPE_START = "3";
    String AD_EVENT_TYPE_FINISH = "4";
    String AD_EVENT_TYPE_CLICK = "5";
    String AD_EVENT_TYPE_ERROR = "7";
}
