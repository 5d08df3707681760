/*
 * Maps an event's function id to a newly created operation and passes the entity to its handle
 * method. Ids 2 to 7 each get their own operation, and every other id, such as 0 or 1, falls
 * through to CancelOperation. Because a new instance is built for each event, each call also
 * creates a new dialog controller and goes through BaseOperation's bus registration.
 */
package com.baidu.hi.devicelinkage.operation;

import com.baidu.hi.devicelinkage.entity.DeviceEventEntity;

/**
 * 动作派发器，根据接收到的功能id派发对应的动作
 */
public class OperationDispatcher {
    public void dispatch(DeviceEventEntity entity) {
        int funcId = entity.getFuncId();
        BaseOperation op;
        switch (funcId) {
            case 2:
                op = new MeetingInOperation();
                break;
            case 3:
                op = new MeetingOutOperation();
                break;
            case 4:
                op = new CastCodeOperation();
                break;
            case 5:
                op = new CallPhoneOperation();
                break;
            case 6:
                op = new TransferPhoneOperation();
                break;
            case 7:
                op = new ConnectOperation();
                break;
            default:
                op = new CancelOperation();
                break;
        }
        op.handle(entity);
    }
}
