/*
 * Parses an HTTP response body as JSON and exposes its "flag", "message" and "data" members. Null
 * or empty input gives flag false, with response and data left null. Text that is not a JSON
 * object makes the constructor throw JSONException.
 */
package com.talretra.wifishare.entity;

import com.dalvoro.serializer.json.JSONSerializer;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpResult extends JSONSerializer
{
    public boolean flag;
    public String message;
    public JSONObject data;
    public JSONObject response;
    
    public HttpResult(String json) throws JSONException
    {
        if(json==null || json.length()<1)
        {
            flag=false;
            message="data  is empty";
        }
        else
        {
            response=new JSONObject(json);
            flag=response.optBoolean("flag",false);
            message=response.optString("message");
            data=response.optJSONObject("data");
        }
    }

}
