// Stand-in for the com.avenan.json library, which the registry does not serve: what one request sends.
package com.avenan.json;

import org.json.JSONObject;

public class RequestObject {
    public String Url;
    public JSONObject Jobject;
}
