package app.log;

import java.util.Date;

/**
 * What a native load hands the app with its ads: platform type, position id, request id twice,
 * and the request time.
 */
public class RequestInfo {
    public int priority;
    public String title;
    public String subtitle;
    public String content;
    public Date date;
}
