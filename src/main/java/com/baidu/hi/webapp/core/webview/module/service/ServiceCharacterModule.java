/*
 * Answers the page's character chooser call by opening the app's share-target picker and sending
 * the chosen targets back through the JS callback. choose splits on whether the request carries a
 * data string: with data, chooseForEmployee builds a larger picker request and hands it to
 * ServiceAppModule; without data, it reads the options field and calls showShareTargetSelect in
 * this class. Both paths turn the list of type names into one integer with analysisType. When the
 * picker finishes, selectFinish converts the targets and replies either at once or after a confirm
 * dialog. Failures carry numeric codes: 1 for an unknown type name, 2 for an empty type list, 3
 * for missing or unparseable input, 4 when the target list cannot be built and 5 when nothing was
 * picked.
 */
package com.baidu.hi.webapp.core.webview.module.service;

import android.app.Activity;
import android.content.Context;
import android.os.Parcel;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.SparseArray;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.activities.SelectActivity;
import com.baidu.hi.entity.SelectParameters;
import com.baidu.hi.jsbridge.module.JBMap;
import com.baidu.hi.jsbridge.module.JSBridgeMethod;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.share.SelectCallback;
import com.baidu.hi.utils.ActivityNavigator;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ShareToOtherPlatformUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.webapp.utils.JsCallbackHelper;
import com.baidu.hi.webapp.utils.HiModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * 扩展系统api
 */
public class ServiceCharacterModule extends HiModule {
    @Override
    public String[] getMultiModule() {
        return new String[]{"service", "character"};
    }

    /**
     * 选择转发对象
     *
     * @param map 请求数据
     */
    @JSBridgeMethod
    public void choose(JBMap map) {
        // One helper holds both the request data and the reply channel; every later step,
        // including the picker callback, replies through this same object.
        final JsCallbackHelper result = new JsCallbackHelper(map);
        try {
            String data = result.getDataString();
            // A non-empty data string takes the employee path and the options field is ignored.
            // Otherwise options is required: fastjson returns null for a missing value, so the
            // next calls throw and the catch replies with code 3.
            if (!TextUtils.isEmpty(data)) {
                chooseForEmployee(data, result);
            } else {
                JSONObject options = JSON.parseObject(map.getString("options"));
                int type = analysisType("chooseTypes", options, result);
                // Here supportFileHelper defaults to true when the key is absent; only an explicit
                // false turns the file helper off.
                final boolean isSelectFileHelper = !options.containsKey("supportFileHelper")
                        || options.getBooleanValue("supportFileHelper");

                // analysisType has already sent its failure when it returns -1, so nothing more is
                // sent here.
                if (type != -1) {
                    showShareTargetSelect(result, type, isSelectFileHelper, getContext());
                }
            }
        } catch (Exception e) {
            //未传入有效的参数
            result.callFail(String.valueOf(3));
        }
    }

    /**
     * Reads the picker request from the data JSON: the type names under "types" (not
     * "chooseTypes"), multiple choice, preselected user ids, file helper support, and an optional
     * group of highlighted people with a title and display names.
     */
    private void chooseForEmployee(@NonNull String data, @NonNull final JsCallbackHelper result) {
        JSONObject options = JSON.parseObject(data);
        if (options != null) {
            LogUtil.d("ffffff", "data: " +  data);
            int type = analysisType("types", options, result);
            if (type == -1) {
                return;
            }
            boolean multipleChoice = options.getBooleanValue("multipleChoice");
            List<String> selectIds = new ArrayList<>();
            // Without selectedUserids the preselection stays an empty list.
            if (options.containsKey("selectedUserids")) {
                selectIds = JSONArray.parseArray(options.getString("selectedUserids"), String.class);
            }
            // Unlike choose, an absent supportFileHelper reads as false on this path.
            boolean sFileHelper = options.getBooleanValue("supportFileHelper");

            String vipPersonTitle = "";
            List<Long> vipPersonIds = new ArrayList<>();
            Map<Long, String> vipPersonInfos = new HashMap<>();

            if (options.containsKey("vipPersonTitle")) {
                vipPersonTitle = options.getString("vipPersonTitle");
            }
            // An absent or empty title falls back to the localized default string.
            if (!StringUtil.isNotEmpty(vipPersonTitle)) {
                vipPersonTitle = getContext().getString(R.string.share_target_vip_person_title);
            }

            // Only vipPersonIDs decides the 128 flag below; vipPersonInfos supplies display names
            // and does not change the type.
            if (options.containsKey("vipPersonIDs")) {
                vipPersonIds = JSONArray.parseArray(options.getString("vipPersonIDs"), Long.class);
            }

            // Each entry maps its imid to its name; if an imid repeats, the last name wins.
            if (options.containsKey("vipPersonInfos")) {

                JSONArray vipPersonArray = options.getJSONArray("vipPersonInfos");
                for (int i = 0; i < vipPersonArray.size(); i++) {
                    JSONObject vipPerson = vipPersonArray.getJSONObject(i);
                    vipPersonInfos.put(vipPerson.getLongValue("imid"), vipPerson.getString("name"));
                }
            }

            // A non-empty id list adds 128 to the type. For example, ["person"] gives 1 + 2 = 3,
            // and with VIP ids it becomes 131.
            if (!vipPersonIds.isEmpty()) {
                type += 128;
            }
            ServiceAppModule.showShareTargetSelect(result, type, multipleChoice, selectIds, sFileHelper, vipPersonTitle, vipPersonIds, vipPersonInfos, getContext());
        } else {
            // Reached when parseObject returns null. Malformed JSON throws instead and reaches
            // choose's catch, which replies with code 3.
            result.callFail("data error");
        }
    }

    /**
     * Fills the picker parameters with the type integer, the file helper flag and the localized
     * choose title, then starts the picker through ActivityNavigator.
     */
    private void showShareTargetSelect(final JsCallbackHelper result, final int type,
                                       final boolean isSelectFileHelper,
                                       Context context) {

        SelectParameters selectParameters = new SelectParameters();
        selectParameters.setMode(0);
        selectParameters.setSelectType(type);
        selectParameters.setSelectFlag(1);
        selectParameters.setSupportFileHelper(isSelectFileHelper);
        selectParameters.setTitle(HiApplication.context.getString(R.string.choose));

        // The finish callback is attached only when the context is a SelectActivity. For any other
        // context the picker still starts, but no reply is wired up from here.
        if (context instanceof SelectActivity) {
            ((SelectActivity) context).setSelectCallback(new SelectCallback<Long>() {
                @Override
                public void onSelectFinish(
                        final Activity[] activitys
                        , SparseArray<List<Long>> resultList) {
                    selectFinish(activitys, resultList, result);
                }

                // The Parcelable methods describe no contents and write nothing, so the callback
                // carries no state through a Parcel.
                @Override
                public int describeContents() {
                    return 0;
                }

                @Override
                public void writeToParcel(Parcel dest, int flags) {
                }
            });
        }
        ActivityNavigator.startShareTargetSelect(context, selectParameters, null);
    }

    /**
     * 由底层触发的选择完成回调
     *
     * @param activities     包含activity实例
     * @param result         回调结果
     * @param forwardTargets 转发目标
     */
    void selectFinish(final Activity[] activities, final SparseArray<List<Long>> forwardTargets,
                      final JsCallbackHelper result) {

        // buildChooseList turns the picked targets into maps. A null result and an empty result
        // lead to different failure codes.
        final List<Map<String, Object>> selectResultList = ShareToOtherPlatformUtil.buildChooseList(forwardTargets);
        if (selectResultList != null) {
            if (selectResultList.size() == 0) {
                //没有选择转发对象
                ShareToOtherPlatformUtil.finishActivities(activities);
                if (result != null) {
                    // Nothing was picked: the activities are closed and code 5 is sent.
                    result.callFail(String.valueOf(5));
                }
            } else {

                // alertToConfirm comes from the request's data string. It stays true when the data
                // is empty, is not valid JSON, or lacks the key.
                String confirmData = result.getDataString();
                boolean alertToConfirm = true;
                if (!TextUtils.isEmpty(confirmData)) {
                    try {
                        alertToConfirm = new org.json.JSONObject(confirmData).optBoolean("alertToConfirm", true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // With confirmation off, the picker activities close and the whole target list is
                // returned at once. Otherwise a dialog shows the first target's chooseName and
                // waits for a button.
                if (!alertToConfirm) {
                    ShareToOtherPlatformUtil.finishActivities(activities);
                    result.callSuccess(JSONObject.toJSON(selectResultList));

                } else {
                    //是否确认转发
                    DialogLogic.getInstance().showFourFieldDialog(activities[0],
                            HiApplication.context.getString(R.string.confirm_choose),
                            selectResultList.get(0).get("chooseName").toString(),
                            HiApplication.context.getString(R.string.forward_dialog_leftbtn),
                            HiApplication.context.getString(R.string.forward_dialog_rightbtn),
                            new DialogLogic.DialogCallback() {
                                // The left button returns true without closing the activities or
                                // replying to the page.
                                @Override
                                public boolean leftLogic() {
                                    return true;
                                }

                                // The right button closes the activities and returns the full
                                // target list, even though the dialog named only the first target.
                                @Override
                                public boolean rightLogic() {
                                    ShareToOtherPlatformUtil.finishActivities(activities);
                                    result.callSuccess(JSONObject.toJSON(selectResultList));
                                    return true;
                                }
                            });
                }
            }
        } else {
            ShareToOtherPlatformUtil.finishActivities(activities);
            //未选择有效的转发对象
            if (result != null) {
                result.callFail(String.valueOf(4));
            }
        }
    }

    /**
     * Turns the JSON array under paramsKey into one integer. It starts at 1; person adds 2, group
     * 4, topic 8 and service 16, so ["person","topic"] yields 11. An unknown name returns -1 with
     * code 1, a null or empty array with code 2, and a missing key with code 3. The failure is
     * sent only when result is non-null.
     */
    public static int analysisType(String paramsKey, JSONObject params, final JsCallbackHelper result) {
        if (params.containsKey(paramsKey)) {
            JSONArray typesArray = params.getJSONArray(paramsKey);
            if (typesArray == null || typesArray.size() == 0) {
                if (result != null) {
                    result.callFail(String.valueOf(2));
                }
            } else {
                int type = 1;
                int count = typesArray.size();
                for (int i = 0; i < count; i++) {
                    // Each entry is cast to String, so a non-string entry throws; when called from
                    // choose, that lands in its catch as code 3.
                    String typeStr = (String) typesArray.get(i);
                    switch (typeStr) {
                        case "person":
                            type += 2;
                            break;
                        case "topic":
                            type += 8;
                            break;
                        case "group":
                            type += 4;
                            break;
                        case "service":
                            type += 16;
                            break;
                        default:
                            if (result != null) {
                                //传入了无效的字段
                                result.callFail(String.valueOf(1));
                            }
                            return -1;
                    }
                }
                return type;
            }
        } else {
            if (result != null) {
                //未传入有效的参数
                result.callFail(String.valueOf(3));
            }
        }
        return -1;
    }
}
