package com.baidu.hi.logic;

public class QrCodeLogic {

    private static volatile QrCodeLogic instance;

    private QrCodeLogic() {
    }

    public static QrCodeLogic getInstance() {
        if (instance == null) {
            synchronized (QrCodeLogic.class) {
                if (instance == null) {
                    instance = new QrCodeLogic();
                }
            }
        }
        return instance;
    }
}
