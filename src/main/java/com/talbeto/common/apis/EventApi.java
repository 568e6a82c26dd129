/*
 * Reports an ad event for a position. The constructor copies the position name, the ad's code and
 * sub type, the action's enum name and an optional extra into the body. Every triggerEvent
 * overload funnels into the five-argument one, which builds and sends a fresh request on each
 * call.
 */
package com.talbeto.common.apis;

import com.talbeto.common.manager.vo.AdParams;
import com.talbeto.common.manager.vo.Pos;

import org.json.JSONObject;

/** Reports an ad event; the answer's data is an org.json JSONObject (its "app" may carry a group). */
public class EventApi extends BaseApi<JSONObject> {
    /**
     * Private: instances are only made by triggerEvent.
     */
    private EventApi(Pos pos, AdParams ad, Pos.AdAction action, String extra) {
        super("/geeputao/event", JSONObject.class);
        body.put("pos", pos.getName());
        body.put("code", ad.getCode());
        body.put("sub_type", ad.getSub_type());
        // The enum constant's name is sent, so renaming an AdAction changes what the server
        // receives.
        body.put("action", action.name());
        body.put("extra", extra);
    }

    /**
     * Without a callback, BaseApi.answer drops the server's reply.
     */
    public static void triggerEvent(Pos pos, AdParams ad, Pos.AdAction action) {
        triggerEvent(pos, ad, action, null, null);
    }

    public static void triggerEvent(Pos pos, AdParams ad, Pos.AdAction action, String extra) {
        triggerEvent(pos, ad, action, extra, null);
    }

    public static void triggerEvent(Pos pos, AdParams ad, Pos.AdAction action, Response<JSONObject> cb) {
        triggerEvent(pos, ad, action, null, cb);
    }

    public static void triggerEvent(Pos pos, AdParams ad, Pos.AdAction action, String extra, Response<JSONObject> cb) {
        new EventApi(pos, ad, action, extra).sendRequest(cb);
    }
}
