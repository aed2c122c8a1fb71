/*
 * Sends app-identifying HTTP POST requests to the app server through the inherited sendRequest:
 * getAdStatus fetches the ad configuration and feedback submits user feedback. Both build the same
 * identity parameters and parse the JSON reply into an HttpResult.
 */
package com.talretra.wifishare.util;

import android.content.Context;

import com.talretra.wifishare.R;
import com.talretra.wifishare.common.Constants;
import com.talretra.wifishare.entity.ADStatus;
import com.talretra.wifishare.entity.HttpResult;
import com.dalvoro.common.Mylog;
import com.dalvoro.net.HttpNetworkException;
import com.dalvoro.net.HttpParam;
import com.dalvoro.net.HttpServerConnector;
import com.dalvoro.serializer.json.JSONSerializingException;
import com.dalvoro.util.UtilEnvironment;

import org.json.JSONException;

public class UtilHttp extends HttpServerConnector {

    /**
     * Returns the ad status parsed from the reply's data, or null when the reply carries no data;
     * network and serialization failures propagate to the caller.
     */
    public ADStatus getAdStatus(Context context) throws HttpNetworkException, JSONSerializingException {
        UtilEnvironment utilEnvironment = new UtilEnvironment(context);

        // Identity parameters shared with feedback; the channel is a fixed literal, not read from
        // the build.
        HttpParam[] params = {
                new HttpParam("appName", context.getResources().getString(R.string.app_name)),
                new HttpParam("appPackage", context.getPackageName()),
                new HttpParam("appChannel", "华为市场"),
                new HttpParam("appVersionName", utilEnvironment.getCurrentVersionName()),
                new HttpParam("appVersionCode", utilEnvironment.getCurrentVersionCode()),
                new HttpParam("appSignatureSHA1", utilEnvironment.getAPKSignatureSHA1()),
        };

        // Plain concatenation, so APP_SERVER must end with a path separator for the endpoint path
        // to join correctly.
        String uri = String.format("%1$s%2$s", Constants.APP_SERVER, "app/ad");
        String json = this.sendRequest(uri, "POST", buildURLParam(params).toString());

        try {
            HttpResult httpResult = new HttpResult(json);
            if (httpResult.data != null) {
                return (ADStatus) httpResult.deSerialize(httpResult.data, ADStatus.class);
            }
        } catch (JSONException e) {
            Mylog.printStackTrace(e);
            throw new JSONSerializingException(3);
        } catch (JSONSerializingException e) {
            throw e;
        }
        return null;
    }

    /**
     * Submits the user's contact, suggestion and device info along with the identity parameters;
     * returns the parsed result only when it carries data.
     */
    public HttpResult feedback(Context context, String connection, String suggest, String phoneInfo) {
        UtilEnvironment utilEnvironment = new UtilEnvironment(context);

        HttpParam[] params = {
                new HttpParam("appName", context.getResources().getString(R.string.app_name)),
                new HttpParam("appPackage", context.getPackageName()),
                new HttpParam("appChannel", "华为市场"),
                new HttpParam("appVersionName", utilEnvironment.getCurrentVersionName()),
                new HttpParam("appVersionCode", utilEnvironment.getCurrentVersionCode()),
                new HttpParam("appSignatureSHA1", utilEnvironment.getAPKSignatureSHA1()),
                new HttpParam("connection", connection),
                new HttpParam("suggest", suggest),
                new HttpParam("phoneInfo", phoneInfo),
        };

        try {
            String uri = String.format("%1$s%2$s", Constants.APP_SERVER, "app/feedback");
            String json = this.sendRequest(uri, "POST", buildURLParam(params).toString());

            HttpResult httpResult = new HttpResult(json);
            if (httpResult.data != null) {
                return httpResult;
            }
        } catch (Exception e) {
            Mylog.printStackTrace(e);
        }

        return null;
    }
}
