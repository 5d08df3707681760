/*
 * Answers a meeting request on the Exchange server for one message and records the answer locally.
 * It binds the server item as an appointment by the message's server id, then sends accept,
 * decline or tentative according to action. It then stores the action in the message's status bits
 * and saves them through StoreManager. Errors go to the listener with the same codes as
 * FetchEmailTask.
 */
package com.baidu.hi.email.store;

import com.baidu.hi.utils.LogUtil;

import java.net.UnknownHostException;

import microsoft.exchange.webservices.data.EWSHttpException;
import microsoft.exchange.webservices.data.ServiceRequestException;
import microsoft.exchange.webservices.data.Strings;
import microsoft.exchange.webservices.data.ItemId;

public class MarkMessageTask extends EmailTask {
    private static final String TAG = MarkMessageTask.class.getSimpleName();

    private final EmailMessage mMessage;

    /**
     * One of 2 (accept), 4 (decline) or 8 (tentative); these values fit the 0xe status bits of
     * EmailMessage.
     */
    private final int action;

    public MarkMessageTask(EmailMessage message, int action, EmailTaskListener listener) {
        super(listener);
        mMessage = message;
        this.action = action;
    }

    @Override
    public void execute() {
        LogUtil.d(TAG, "start:" + mMessage.getFlags());
        updateMessageFlags();
    }

    /**
     * Always false, so FetchTaskManager cannot cancel or reattach this task by item.
     */
    @Override
    public boolean matchesItem(StoreItem item) {
        if (!(item instanceof EmailMessage)) {
        }
        return false;
    }

    private void updateMessageFlags() {
        try{
            microsoft.exchange.webservices.data.Appointment message = microsoft.exchange.webservices.data.Appointment.bind(service,
                    new ItemId(mMessage.getServerId()));
            switch (action) {
                case 2:
                    message.accept(true);
                    break;
                case 4:
                    message.decline(true);
                    break;
                case 8:
                    message.acceptTentatively(true);
                    break;
                // Any other action reports code 5 and leaves the flags unchanged.
                default:
                    notifyError(5, "参数错误");
                    return;
            }
            // Changes the caller's own message object before its flags are saved.
            mMessage.setStatusFlags(action);
            StoreManager.getInstance().updateMessageFlags(mMessage);
        }catch (EWSHttpException e){
            e.printStackTrace();
            notifyError(1, "HTTP 请求出错误");
        }catch (ServiceRequestException e){
            if (e.getCause() instanceof UnknownHostException){
                e.printStackTrace();
                notifyError(1, "无法连接到服务器");
            } else if(ExchangeServiceSupport.isUserNameOrPasswordInvalid(e)) {
                notifyError(2, "用户名或者密码错误");
            } else {
                notifyError(3, "EWS 请求请求错误");
            }
            e.printStackTrace();
        }catch (Exception e){
            notifyError(3, "处理异常");
            e.printStackTrace();
        }
    }

    @Override
	public boolean equals(Object o) {
        return this == o || (o instanceof MarkMessageTask && mMessage.equals(((MarkMessageTask)o).mMessage) &&
                action == ((MarkMessageTask) o).action);
	}
}
