package cn.ixvivex.event;

/**
 * Cloud event passed through the event dispatcher.
 */
public class CloudEvent
{
    /**
     * EventResultParser.processBody parses the body by these ids. An id it does not list gets no
     * parsing.
     */
    public static final int EV_AJAX_EVENT = 1;

    /** Event id of checking software version. */
    public static final int EV_GET_VERSION = 2;
    
    /** Event id of acquire push message. */
    public static final int EV_GET_PUSHMESSAGE = 3;

    /** Event id of acquiring game related information. */
    public static final int EV_GET_GAMEINFO = 4;
    public static final int EV_PUT_GAMERECORDEVENT = 5;
    public static final int EV_GET_SYSPUSHANNO = 6;
    public static final int EV_GET_AD = 7;
    public static final int EV_GET_GAMETODAY = 8;
    public static final int EV_GET_GAMEHISTORY = 9;
    public static final int EV_GET_GAMECATEGORY = 10;
    public static final int EV_GET_GAMECATEGORYITEM = 11;
    public static final int EV_GET_SYSNOTICE = 12;
    public static final int EV_POST_FEEDBACK = 13;
    public static final int EV_GET_LOADINGPIC = 14;
    public static final int EV_POST_GAMEERROR = 15;
    public static final int EV_GET_GAMECOMMENT = 16;
    public static final int EV_POST_GAMECOMMENT = 17;
    public static final int EV_GET_GAMETOPICLIST = 18;
    public static final int EV_GET_TOPIC_AD = 19;
    public static final int EV_GET_GAMETOPIC = 20;
    public static final int EV_POST_APPLIST = 21;
    public static final int EV_GET_GAMETAGS = 22;
    public static final int EV_GET_TAGGAMELIST = 23;
    public static final int EV_GET_GAMESEARCH = 24;
    public static final int EV_GET_RECOMMEND_APPS = 25;

    /***************** Public Properties of CloudEvent ***************************/
    public int id;

    /** Whether doit this event. Used to intercept the event. */
    public boolean doit;
    

    public Object data;

    public int intData;
    
    public int intData2;
    /** Key-Value pair list. */
    public String[] keyValues;

    public long callId;

    /**
     * HTTP status of the response. Values of 300 or more make processBody mark the event failed.
     */
    public int statusCode;
    
    public Object data2;

    /**
     * Set by EventResultParser when the status is 300 or more, when parsing throws, or when a
     * model parser returns null.
     */
    public boolean failed;

    /***************** Public Methods for CloudEvent ***************************/
    
    public CloudEvent()
    {
        // True by default, so the event reaches interceptors and listeners until one of them
        // clears it.
        doit = true;
    }

    /**
     * Function for obtaining the value for specified key.
     * @param key The key.
     * @return The value for the equivalent key.
     */
    public String valueForKey(String key)
    {
        String value = null;
        if (keyValues != null)
        {
            // keyValues alternates key, value. Stopping at length - 1 means a trailing key with no
            // value is never matched; for example, length 5 checks indices 0 and 2. The first
            // match wins, and a null key entry throws.
            int size = keyValues.length - 1;
            for (int i = 0; i < size; i += 2)
            {
                if (keyValues[i].equals(key))
                {
                    value = keyValues[i + 1];
                    break;
                }
            }
        }
        return value;
    }
}
