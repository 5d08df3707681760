/*
 * Lists task operation codes 0 to 9 and maps raw int codes to localized labels and display flags.
 * The static helpers take the int code rather than an enum constant, so a stored or received
 * number can be checked without converting it. Each helper compares the code against getValue of
 * the constants.
 */
package com.baidu.hi.task.models;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;

public enum OperationType {
    UNKNOWN(0),
    CREATE(1),
    MODIFY(2),
    FINISH(3),
    DELETE(4),
    ARCHIVE(5),
    DEADLINE(6),
    REMIND(7),
    DELETED(8),
    AllFINISHED(9);

    private final int value;

    private OperationType(int i) {
        this.value = i;
    }

    public int getValue() {
        return value;
    }

    /**
     * Codes 1 to 9 map to string resources. Any other code, including UNKNOWN's 0, yields unkown:
     * followed by the number; for example, 12 gives unkown:12.
     */
    public static String getStringValue(int input) {
        String operationText;
        switch (input) {
            case 1:
                operationText = HiApplication.context.getResources().getString(R.string.item_create_todo);
                break;
            case 2:
                operationText = HiApplication.context.getResources().getString(R.string.item_modify_todo);
                break;
            case 3:
                operationText = HiApplication.context.getResources().getString(R.string.item_finish_todo);
                break;
            case 4:
                operationText = HiApplication.context.getResources().getString(R.string.item_delete_todo);
                break;
            case 5:
                operationText = HiApplication.context.getResources().getString(R.string.item_archive_todo);
                break;
            case 6:
                operationText = HiApplication.context.getResources().getString(R.string.item_deadline_todo);
                break;
            case 7:
                operationText = HiApplication.context.getResources().getString(R.string.item_remind_todo);
                break;
            case 8:
                operationText = HiApplication.context.getResources().getString(R.string.item_delete_att);
                break;
            case 9:
                operationText = HiApplication.context.getResources().getString(R.string.item_all_finish);
                break;
            default:
                operationText = "unkown:" + input;
                break;
        }
        return operationText;
    }

    /**
     * True for CREATE, MODIFY, FINISH, DELETE, DEADLINE and REMIND, which are codes 1 to 4, 6 and
     * 7. ARCHIVE, DELETED, AllFINISHED and UNKNOWN give false.
     */
    public static boolean isHideType(int input){
        return  input == CREATE.getValue()
                || input == REMIND.getValue()
                || input == DELETE.getValue()
                || input == MODIFY.getValue()
                || input == FINISH.getValue()
                || input == DEADLINE.getValue();

    }

    /**
     * Only REMIND, code 7, returns true.
     */
    public static boolean isNotificationShow(int input){
        return  input == REMIND.getValue();

    }
}
