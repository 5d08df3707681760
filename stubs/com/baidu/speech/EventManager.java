// Stand-in for com.baidu.speech.EventManager, the speech SDK's event manager (wake-up, recognition,
// slot upload, event post). Commands go in by send; answers come back to the registered listeners.
// See EventManagerFactory: there is no recognition service here, so every start is answered with an
// error event.
package com.baidu.speech;

public interface EventManager {

    void registerListener(EventListener listener);

    void unregisterListener(EventListener listener);

    void send(String name, String params, byte[] data, int offset, int length);
}
