package com.baidu.hi.voicecontrol.parse;

import android.text.TextUtils;

import com.baidu.hi.voicecontrol.d.BaseCommand;
import com.baidu.hi.voicecontrol.e.CommandFactory;
import com.baidu.hi.voicecontrol.model.OriginResult;
import com.baidu.hi.voicecontrol.model.Result;
import com.baidu.hi.voicecontrol.model.Results;
import com.baidu.hi.voicecontrol.model.Content;
import com.baidu.hi.voicecontrol.model.JsonRes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonResultParser {

    /**
     * Returns the json_res string nested inside the content string. Returns null when content is
     * empty or either level fails to parse.
     */
    public static String extractJsonRes(String originResult) {
        String jsonRes = null;
        try {
            JSONObject json = new JSONObject(originResult);
            String content = json.optString("content");
            if (!TextUtils.isEmpty(content)) {
                JSONObject contentJson = new JSONObject(content);
                jsonRes = contentJson.optString("json_res");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonRes;
    }

    /**
     * 从origin_result解析出json对象。
     */
    public static OriginResult parseResult(String originResult) {
        if (TextUtils.isEmpty(originResult)) {
            return null;
        }
        OriginResult result = new OriginResult();
        JSONObject originResultJson;
        try {
            originResultJson = new JSONObject(originResult);
            // content and result arrive as JSON encoded inside strings, so each one is parsed a
            // second time below.
            String content = originResultJson.optString("content");
            String resultStr = originResultJson.optString("result");
            if (!TextUtils.isEmpty(content)) {
                JSONObject contentJson = new JSONObject(content);
                Content c = new Content();
                JSONArray items = contentJson.optJSONArray("item");
                c.setItems(parseStringList(items));
                String json_res = contentJson.optString("json_res");
                if (!TextUtils.isEmpty(json_res)) {
                    JSONObject jsonResJson = new JSONObject(json_res);
                    JsonRes jsonRes = new JsonRes();
                    String parsed_text = jsonResJson.optString("parsed_text");
                    jsonRes.setParsedText(splitParsedText(parsed_text));
                    jsonRes.setRawText(jsonResJson.optString("raw_text"));
                    // Each results entry becomes a Results whose object is built according to its
                    // domain.
                    JSONArray resJsonArray = jsonResJson.optJSONArray("results");
                    jsonRes.setResults(parseIntents(resJsonArray));
                    c.setJsonRes(jsonRes);
                }
                result.setContent(c);
            }
            if (!TextUtils.isEmpty(resultStr)) {
                JSONObject resultJson = new JSONObject(resultStr);
                Result r = new Result();
                // The opt getters default to 0 or an empty string when a key is missing, so absent
                // fields do not fail parsing.
                r.setCorpusNo(resultJson.optLong("corpus_no"));
                r.setErrorNo(resultJson.optInt("err_no"));
                r.setIdx(resultJson.optInt("idx"));
                r.setResType(resultJson.optInt("res_type"));
                r.setSn(resultJson.optString("sn"));
                result.setResult(r);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 按空格拆分parsed_text。
     */
    private static List<String> splitParsedText(String parsedText) {
        List<String> strs = null;
        if (!TextUtils.isEmpty(parsedText)) {
            strs = Arrays.asList(parsedText.split(" "));
        }
        return strs;
    }

    /**
     * 解析json_res对象中的results数组。
     * 
     * @param jsonArray
     *            results对应的json数组。
     * @return Results对象列表。
     */
    private static List<Results> parseIntents(JSONArray jsonArray) {
        int length = jsonArray == null ? 0 : jsonArray.length();
        if (length > 0) {
            try {
                List<Results> results = new ArrayList<Results>(length);
                for (int i = 0; i < length; i++) {
                    Results r = new Results();
                    JSONObject intent = jsonArray.getJSONObject(i);
                    r.setDemand(intent.optInt("demand"));
                    String domain = intent.optString("domain");
                    r.setDomain(domain);
                    r.setIntent(intent.optString("intent"));
                    // The domain string is passed to the factory as the category that selects the
                    // command type.
                    r.setObject(parseObject(intent.optJSONObject("object"), domain));
                    r.setScore(intent.optDouble("score"));
                    r.setUpdate(intent.optInt("update"));
                    results.add(r);
                }
                return results;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns null when the intent carries no object.
     */
    private static BaseCommand parseObject(JSONObject jsonObject, String category) {
        BaseCommand instructionObject = null;
        if (jsonObject != null) {
            instructionObject = CommandFactory.createCommand(jsonObject, category);
        }
        return instructionObject;
    }

    /**
     * Returns null for an empty array or when any element cannot be read as a string.
     */
    private static List<String> parseStringList(JSONArray jsonArray) {
        int length = jsonArray == null ? 0 : jsonArray.length();
        if (length > 0) {
            try {
                List<String> strs = new ArrayList<String>(length);
                for (int i = 0; i < length; i++) {
                    strs.add(jsonArray.getString(i));
                }
                return strs;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

}
