/*
 * Turns the HTTP status and response body of a CloudEvent into its result fields. processBody
 * marks status codes of 300 and above as failures. Otherwise it picks a parser by event id, which
 * builds a model object from the JSON and stores it in event.data. Every parser goes through
 * safeParseJson, so a body that is a bare JSON array is treated as an object with that array under
 * "items". On failure event.data ends up holding the server's "msg" text where one can be read; on
 * success event.data2 also keeps the raw body.
 */
package cn.ixvivex.event;

import cn.ixvivex.model.internal.Announcement;
import cn.ixvivex.model.internal.GameCommentList;
import cn.ixvivex.model.internal.GameInfo;
import cn.ixvivex.model.internal.GameInfoBaseList;
import cn.ixvivex.model.internal.GameInfoCategoryList;
import cn.ixvivex.model.internal.GameInfoHistroyList;
import cn.ixvivex.model.internal.GameInfoLite;
import cn.ixvivex.model.internal.GameLoadingPic;
import cn.ixvivex.model.internal.GameSysNotice;
import cn.ixvivex.model.internal.GameTopicInfo;
import cn.ixvivex.model.internal.GameTopicListInfo;
import cn.ixvivex.model.internal.Version;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventResultParser
{
    private static final String KEY_NEW = "new";
    private static final String KEY_ITEMS = "items";
    private static final String KEY_RANK = "rank";
    private static final String KEY_TOTAL_COUNT = "total_count";
    private static final String KEY_RECHARGE_ID = "order_id";
    private static final String KEY_TOPIC = "topic";
    private static final String KEY_REDIRECT_URL = "redirect_url";

    private static JSONObject safeParseJson(String json) throws JSONException
    {
        JSONObject jsonObj;
        // A top-level array is wrapped into an object under the "items" key
        if (json.startsWith("["))
        {
            // For example, the body [{"a":1}] becomes {"items":[{"a":1}]}.
            final StringBuilder buf = new StringBuilder();
            buf.append("{\"").append(KEY_ITEMS).append("\":");
            buf.append(json);
            buf.append('}');
            jsonObj = new JSONObject(buf.toString());
        }
        else
        {
            // Any other text, including a body that is not JSON, goes straight to JSONObject,
            // which throws JSONException for invalid input.
            jsonObj = new JSONObject(json);
        }
        return jsonObj;
    }

    public static void processBody(String body, CloudEvent event)
    {
        try
        {
            // HTTP_MULT_CHOICE is 300, so any redirect, client or server error status counts as a
            // failure, and the raw body is kept in data for the message lookup below.
            if (event.statusCode >= HttpURLConnection.HTTP_MULT_CHOICE)
            {
                event.failed = true;
                event.data = body;
            }
            else
            {
                // Ids with no case here, such as EV_POST_FEEDBACK, leave event.data as it was and
                // are treated as successes.
                switch (event.id)
                {
                case CloudEvent.EV_GET_VERSION:
                    processGetVersion(body, event);
                    break;

                case CloudEvent.EV_GET_GAMEINFO:
                    processGetGameInfo(body, event);
                    break;
                case CloudEvent.EV_GET_SYSPUSHANNO:
                    processGetSysPushAnno(body,event);
                    break;
                    
                case CloudEvent.EV_GET_AD:
                case CloudEvent.EV_GET_GAMETODAY:
                case CloudEvent.EV_GET_GAMECATEGORY:
                case CloudEvent.EV_GET_TOPIC_AD:
                    processGetGameInfoLite(body, event);
                    break;
                case CloudEvent.EV_GET_GAMEHISTORY:
                    processGetGameInfoHistoryList(body, event);
                    break;
                case CloudEvent.EV_GET_GAMECATEGORYITEM:
                case CloudEvent.EV_GET_GAMETAGS:
                    processGetGameInfoCategoryList(body, event);
                    break;
                case CloudEvent.EV_GET_SYSNOTICE:
                    processGetSysNotice(body, event);
                    break;
                case CloudEvent.EV_GET_LOADINGPIC:
                    processGetLoadingPic(body, event);
                    break;
                case CloudEvent.EV_GET_GAMECOMMENT:
                    processGetGameCommentList(body, event);
                    break;
                case CloudEvent.EV_GET_GAMETOPICLIST:
                    processGetGameTopicList(body, event);
                    break;
                case CloudEvent.EV_GET_GAMETOPIC:
                case CloudEvent.EV_GET_TAGGAMELIST:
                    processGetGameTopic(body, event);
                    break;
                case CloudEvent.EV_GET_GAMESEARCH:
                case CloudEvent.EV_GET_RECOMMEND_APPS:
                    processGetGameBaseList(body, event);
                    break;
                default:
                    break;
                }
            }
        }
        catch (final JSONException e)
        {
            // Malformed JSON or any other exception from a parser marks the event failed;
            // event.data keeps whatever the parser had set before throwing.
            event.failed = true;
        }
        catch (final Exception e)
        {
            event.failed = true;
        }
        if (event.failed)
        {
            // Only when data is already set is it replaced by the body's "msg" field. optString
            // gives an empty string if that field is absent. A body that does not parse, such as
            // an HTML error page from a 500 response, leaves data unchanged.
            if (event.data != null)
            {
                try
                {
                    JSONObject json = safeParseJson(body);
                    event.data = json.optString("msg");
                }
                catch (JSONException e)
                {
                    
                }
            }
        }
        else
        {
            // On success the raw body is kept beside the parsed result.
            event.data2 = body;
        }
    }

    private static void processGetVersion(String body, CloudEvent event) throws JSONException
    {
        JSONObject json = safeParseJson(body);
        // Only the first element of "items" is used; if there is no array or it is empty, fromJson
        // gets an empty object instead.
        JSONArray jsonArr = json.optJSONArray(KEY_ITEMS);
        if (jsonArr != null && jsonArr.length() > 0)
        {
            // getJSONObject throws JSONException if that element is not an object, and processBody
            // turns that into a failure.
            JSONObject jsonObj = jsonArr.getJSONObject(0);
            event.data = Version.fromJson(jsonObj);
        }
        else 
        {
            event.data = Version.fromJson(new JSONObject("{}"));
        }
        // A null from Version.fromJson is treated as a failed response carrying the body's "msg",
        // or an empty string.
        if (event.data == null)
        {
            event.failed = true;
            event.data = json.optString("msg", "");
        }
    }
    
   private static void processGetGameInfo(String body, CloudEvent event) throws JSONException
   {
       JSONObject json = safeParseJson(body);
       // The whole body object goes to the model parser; no "items" lookup happens here.
       event.data = GameInfo.fromJson(json);
       if (event.data == null)
       {
           event.failed = true;
           event.data = json.optString("msg", "");
       }
   }
    
   private static void processGetGameInfoLite(String body, CloudEvent event) throws JSONException
   {
       JSONObject json = safeParseJson(body);
       // Shared by the ad, today, category and topic-ad events. Missing "items" yields an empty
       // list rather than a failure, and entries for which GameInfoLite.fromJson returns null are
       // skipped; for example, three items with one null result give a list of two.
       JSONArray jsonArr = json.optJSONArray(KEY_ITEMS);
       List<GameInfoLite> list = new ArrayList<GameInfoLite>();
       if (jsonArr != null)
       {
           int count = jsonArr.length();
           for (int i = 0; i < count; i ++)
           {
               JSONObject jsonObj = jsonArr.getJSONObject(i);
               GameInfoLite c = GameInfoLite.fromJson(jsonObj);
               if (c != null) 
               {
                   list.add(c);
               }
           }
       }
       event.data = list;
       if (event.data == null)
       {
           event.failed = true;
           event.data = json.optString("msg", "");
       }
   }
   
   /**
    * This parser and the category, loading-picture, comment, topic and base-list parsers below
    * each pass the whole object to their model's fromJson. When that returns null, they fail with
    * "msg".
    */
   private static void processGetGameInfoHistoryList(String body, CloudEvent event) throws JSONException
   {
       JSONObject json = safeParseJson(body);
       event.data = GameInfoHistroyList.fromJson(json);
       if (event.data == null)
       {
           event.failed = true;
           event.data = json.optString("msg", "");
       }
   }
   
   private static void processGetGameInfoCategoryList(String body, CloudEvent event) throws JSONException
   {
       JSONObject json = safeParseJson(body);
       // Serves both EV_GET_GAMECATEGORYITEM and EV_GET_GAMETAGS, so both responses are read with
       // the same layout.
       event.data = GameInfoCategoryList.fromJson(json);
       if (event.data == null)
       {
           event.failed = true;
           event.data = json.optString("msg", "");
       }
   }
   
   private static void processGetSysNotice(String body, CloudEvent event) throws JSONException
   {
       JSONObject json = safeParseJson(body);
       // As in processGetVersion, only the first notice in "items" is read, with an empty object
       // standing in when there is none.
       JSONArray jsonArr = json.optJSONArray(KEY_ITEMS);
       if (jsonArr != null && jsonArr.length() > 0)
       {
           JSONObject jsonObj = jsonArr.getJSONObject(0);
           event.data = GameSysNotice.fromJson(jsonObj);
       }
       else 
       {
           event.data = GameSysNotice.fromJson(new JSONObject("{}"));
       }
       if (event.data == null)
       {
           event.failed = true;
           event.data = json.optString("msg", "");
       }
   }
   
   private static void processGetSysPushAnno(String body, CloudEvent event) throws JSONException
   {
       JSONObject json = safeParseJson(body);
       // Reads the first announcement in "items" for EV_GET_SYSPUSHANNO, or an empty object when
       // the array is missing or empty.
       JSONArray jsonArr = json.optJSONArray(KEY_ITEMS);
       if (jsonArr != null && jsonArr.length() > 0)
       {
           JSONObject jsonObj = jsonArr.getJSONObject(0);
           event.data = Announcement.fromJson(jsonObj);
       }
       else 
       {
           event.data = Announcement.fromJson(new JSONObject("{}"));
       }
       if (event.data == null)
       {
           event.failed = true;
           event.data = json.optString("msg", "");
       }
   }
   
   private static void processGetLoadingPic(String body, CloudEvent event) throws JSONException
   {
       JSONObject json = safeParseJson(body);
       event.data = GameLoadingPic.fromJson(json);
       if (event.data == null)
       {
           event.failed = true;
           event.data = json.optString("msg", "");
       }
   }
   
   private static void processGetGameCommentList(String body, CloudEvent event) throws JSONException
   {
       JSONObject json = safeParseJson(body);
       event.data = GameCommentList.fromJson(json);
       if (event.data == null)
       {
           event.failed = true;
           event.data = json.optString("msg", "");
       }
   }
   
   private static void processGetGameTopicList(String body, CloudEvent event) throws JSONException
   {
       JSONObject json = safeParseJson(body);
       event.data = GameTopicListInfo.fromJson(json);
       if (event.data == null)
       {
           event.failed = true;
           event.data = json.optString("msg", "");
       }
   }
   
   private static void processGetGameTopic(String body, CloudEvent event) throws JSONException
   {
       JSONObject json = safeParseJson(body);
       // Used for both EV_GET_GAMETOPIC and EV_GET_TAGGAMELIST, so a tag's game list is read as
       // topic info.
       event.data = GameTopicInfo.fromJson(json);
       if (event.data == null)
       {
           event.failed = true;
           event.data = json.optString("msg", "");
       }
   }
   
   private static void processGetGameBaseList(String body, CloudEvent event) throws JSONException
   {
       JSONObject json = safeParseJson(body);
       // Shared by search results and recommended apps.
       event.data = GameInfoBaseList.fromJson(json);
       if (event.data == null)
       {
           event.failed = true;
           event.data = json.optString("msg", "");
       }
   }
}
