/*
 * Lists the account's mail folders and delivers them to the listener as a single JSON string.
 * fetchFolderList() resets the service URL, binds the root message folder and pages through every
 * folder beneath it. serializeFolders() keeps only folders of class IPF.Note and writes each one
 * as an object with folderId, parentFolderId, childFolderCount and displayName. execute() puts the
 * JSON text in the folder id field of a FolderItem and passes that on.
 */
package com.baidu.hi.email.store;

import com.baidu.hi.utils.LogUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import microsoft.exchange.webservices.data.EWSHttpException;
import microsoft.exchange.webservices.data.FindFoldersResults;
import microsoft.exchange.webservices.data.FolderTraversal;
import microsoft.exchange.webservices.data.FolderView;
import microsoft.exchange.webservices.data.ServiceLocalException;
import microsoft.exchange.webservices.data.ServiceRequestException;
import microsoft.exchange.webservices.data.Strings;
import microsoft.exchange.webservices.data.WellKnownFolderName;
import microsoft.exchange.webservices.data.Folder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchFolderListTask extends EmailTask {

    private static final String TAG = FetchFolderListTask.class.getSimpleName();

    public FetchFolderListTask(EmailTaskListener listener) {
        super(listener);
    }

    private String fetchFolderList() {
        LogUtil.d(TAG, "getFolderList start");

        ArrayList<Folder> arrayList = new ArrayList<Folder>();

        // The URL is set again from the same setting configureService() uses, before any folder
        // request; a malformed value ends in code 5, the only place that code appears.
        try {
            //reset url
            service.setUrl(new URI(ewsUrl("https://mail.corp.example/EWS/exchange.asmx")));
            Folder rootFolder = Folder
                    .bind(service, WellKnownFolderName.MsgFolderRoot);

            // Pages hold up to 64 folders, and Deep traversal walks every level below the root
            // rather than only its direct children.
            FolderView myfolderView = new FolderView(64);
            myfolderView.setTraversal(FolderTraversal.Deep);
            myfolderView.setOffset(0);
            FindFoldersResults result;
            while (true) {
                result = rootFolder.findFolders(myfolderView);

                LogUtil
                        .d("getFolderList", "findFolders:" + result.getFolders().size() + "total:" + result.getTotalCount());

                arrayList.addAll(result.getFolders());

                // The offset advances by the number of folders actually returned. With 150
                // folders, the requests start at 0, 64 and 128, and the last one returns 22 with
                // no more available.
                myfolderView.setOffset(myfolderView.getOffset() +result.getFolders().size());

                if (!result.isMoreAvailable())
                    break;
            }

            LogUtil.d(TAG, "getFolderList normal end");
            return serializeFolders(arrayList);

        } catch (URISyntaxException e) {
            notifyError(5, "URI参数错误");
            LogUtil.e(TAG, "", e);
        } catch (EWSHttpException httpException) {
            LogUtil.e(TAG, "", httpException);
            notifyError(1, "HTTP 请求出错误");
        } catch (ServiceRequestException exception) {
            if (exception.getCause() instanceof UnknownHostException) {
                exception.printStackTrace();
                notifyError(1, "无法连接到服务器");
            } else if (ExchangeServiceSupport.isUserNameOrPasswordInvalid(exception)) {
                notifyError(2, "用户名或者密码错误");
            } else {
                notifyError(3, "EWS 请求请求错误");
            }
            LogUtil.e(TAG, "", exception);
        } catch (Error | Exception othersError) {
            notifyError(3, "处理异常");
            LogUtil.e(TAG, "", othersError);
        }

        LogUtil.d(TAG, "getFolderList normal end");

        return null;
    }

    private String serializeFolders(ArrayList<Folder> arrayList) {
        try {
            JSONArray array = new JSONArray();

            for (Folder aFolder : arrayList) {
                try {
                    // Folders of any other class, and folders whose class cannot be read, are left
                    // out of the JSON.
                    if (!"IPF.Note".equals(aFolder.getFolderClass())) {
                        continue;
                    }
                } catch (ServiceLocalException e) {
                    e.printStackTrace();
                    continue;
                }

                JSONObject dir = new JSONObject();
                dir.put("folderId", aFolder.getId());
                LogUtil.d(TAG, "DEBUG_MAIL::folderId: "
                         + aFolder.getId());

                // Each property sits in its own try, so a property that cannot be read only drops
                // that key and the folder is still included.
                try {
                    dir.put("parentFolderId", aFolder.getParentFolderId());
                } catch (ServiceLocalException e) {
                    e.printStackTrace();
                }

                try {
                    dir.put("childFolderCount", aFolder.getChildFolderCount());
                } catch (ServiceLocalException e) {
                    e.printStackTrace();
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }

                try {
                    dir.put("displayName", aFolder.getDisplayName());
                    LogUtil.d(TAG, "DEBUG_MAIL::FolderName:"
                            + aFolder.getDisplayName());
                } catch (ServiceLocalException e) {
                    e.printStackTrace();
                }

                array.put(dir);
            }
            return array.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only after a JSON failure, which discards the whole list; execute() then sends
        // no result.
        return null;
    }

    @Override
    public void execute() {

        LogUtil.d(TAG, "start: get folder");
        String result = fetchFolderList();

        // An account with no matching folders still yields "[]", which is non-empty, so the
        // listener gets a result that lists nothing.
        if (result != null && result.length() > 0) {
            FolderItem folder = new FolderItem();
            folder.setFolderId(result);
            notifyResult(folder);
        }
    }

    @Override
    public boolean matchesItem(StoreItem data) {
        // Always false, so no stored item is matched to this task.
        return false;
    }

    /**
     * Any two instances compare equal, since each one fetches the same list.
     */
    @Override
    public boolean equals(Object that) {
        return this == that || that instanceof FetchFolderListTask;
    }
}
