/*
 * Simulates the server's reply to a get_member sync request: onGetMemberRequest builds a fixed
 * answer and queues it through the inherited sendBytesDelayed. The constructor registers no mock
 * actions, so getMocks returns an empty list and handleMock does nothing.
 */
package com.baidu.hi.voice.mock;

import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.utils.DelayedMessageSender;
import com.baidu.hi.utils.MockAction;
import com.baidu.hi.utils.MockProvider;
import com.baidu.hi.voice.conference.SyncCommand;

import java.util.ArrayList;
import java.util.List;

public class MockMemberSetResponder extends DelayedMessageSender implements MockProvider {
  private static volatile MockMemberSetResponder instance;

  private final List<MockAction> responses = new ArrayList<>();

  /**
   * Lazily created shared instance using double-checked locking on a class lock.
   */
  public static MockMemberSetResponder getInstance() {
    if (null == instance) {
      synchronized (MockJoinResponder.class) {
        if (null == instance) {
          instance = new MockMemberSetResponder();
        }
      }
    }
    return instance;
  }

  private MockMemberSetResponder() {

  }

  public void onGetMemberRequest(SyncCommand cmd) {
    sendBytesDelayed(buildMemberSetXml(cmd));
  }

  /**
   * Echoes seq, confType and id from the command and the logged-in user's imid. The member list
   * holds one fixed member, and cid, status and timestamp are constants. content-length is the
   * character count of memberSetXml.
   */
  private String buildMemberSetXml(SyncCommand cmd) {

    String memberSetXml = "<member_set>\r\n" +
        "<member imid=\"123\" lid=\"MM\" name=\"MM\" />\r\n" +
        "</member_set>";
    String xml = "multimedia 1.0 A " + cmd.seq + "\r\n"
        + "method:get_member\r\n"
        + "uid:" + AccountUtil.getInstance().getImid() + "\r\n"
        + "cid:" + 0 + "\r\n"
        + "code:" + 200 + "\r\n"
        + "type:" + cmd.confType + "\r\n"
        + "id:" + cmd.id + "\r\n"
        + "status:" + 0 + "\r\n"
        + "timestamp:123456789\r\n"
        + "plat:" + "android" + "\r\n"
        + "content-type:text" + "\r\n"
        + "content-length:" + memberSetXml.length() + "\r\n\r\n" + memberSetXml;
    return xml;
  }

  @Override
  public void handleMock(MockAction action) {
  }

  @Override
  public List<MockAction> getMocks() {
    return responses;
  }
}
