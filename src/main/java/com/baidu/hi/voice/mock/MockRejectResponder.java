/*
 * Simulates server traffic for rejecting a call. sendRejectAnswer queues a code 200 answer that
 * echoes the request's seq, type and cid, then a reject_notify for the local member marked plat
 * android. The single registered action, reject_by_self_other_client, sends the same notify marked
 * plat mac through handleMock. Messages are plain text: a start line and CRLF-separated headers,
 * and for notifies a body after an empty line.
 */
package com.baidu.hi.voice.mock;

import com.baidu.hi.net.NetManager;
import com.baidu.hi.utils.DelayedMessageSender;
import com.baidu.hi.utils.MockAction;
import com.baidu.hi.utils.MockProvider;
import com.baidu.hi.utils.MockServer;
import com.baidu.hi.voice.conference.RejectCommand;
import com.baidu.hi.voice.entities.ConferenceCall;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.interactor.CallHandler;
import com.baidu.hi.voice.utils.ContactInfoProvider;

import java.util.ArrayList;
import java.util.List;

public class MockRejectResponder extends DelayedMessageSender implements MockProvider {
  /**
   * Lazily created with double-checked locking; volatile publishes the built instance to other
   * threads.
   */
  private static volatile MockRejectResponder instance;

  private final List<MockAction> responses = new ArrayList<>();

  public static MockRejectResponder getInstance() {
    if (null == instance) {
      synchronized (MockRejectResponder.class) {
        if (null == instance) {
          instance = new MockRejectResponder();
        }
      }
    }
    return instance;
  }

  private MockRejectResponder() {
    MockAction action = new MockAction();
    action.setProvider(this);
    action.setAction("reject_by_self_other_client");
    responses.add(action);
  }

  /**
   * Queues the answer first, then the notify.
   */
  public void sendRejectAnswer(RejectCommand command) {
    sendBytesDelayed(buildRejectAnswer(command));
    sendBytesDelayed(buildRejectNotify(true));
  }

  @Override
  public void handleMock(MockAction action) {
    String body = "";
    // Any other action name leaves body empty, so nothing is sent.
    if (action.getAction().equals("reject_by_self_other_client")) {
      body = buildRejectNotify(false);
    }
    if (!body.isEmpty()) {
      sendBytesDelayed(body);
    }
  }

  /**
   * Built only from the command's fields, not from the current call; code is the last header and
   * has no trailing CRLF.
   */
  private String buildRejectAnswer(RejectCommand command) {

    StringBuilder builder = new StringBuilder();
    builder.append("multimedia 1.0 A ").append(command.seq).append("\r\n");
    builder.append("method:reject").append("\r\n");
    builder.append("type:").append(command.type).append("\r\n");
    builder.append("cid:").append(command.cid).append("\r\n");
    builder.append("code:").append(200);

    return builder.toString();
  }

  /**
   * Reads the current call and member when it runs, so both must be non-null. The reason header is
   * fixed at 1. anotherClient true gives plat android and false gives plat mac.
   */
  private String buildRejectNotify(boolean anotherClient) {
    ConferenceCall call = CallHandler.getInstance().getCurrentCall();
    ConferenceMember member = ContactInfoProvider.getInstance().getCurrentMember();
    String body = "<reject_notify>\r\n"
        + "    <member imid=\"" + member.imid + "\" />\r\n"
        + "</reject_notify>";
    StringBuilder builder = new StringBuilder();
    builder.append("multimedia 1.0 N ").append(NetManager.allocateSeqId()).append("\r\n");
    builder.append("method:reject_notify").append("\r\n");
    builder.append("uid:").append(member.imid).append("\r\n");
    builder.append("s_basemsgid:").append(MockServer.nextId()).append("\r\n");
    builder.append("type:").append(call.getConfType().value()).append("\r\n");
    builder.append("cid:").append(call.getCid()).append("\r\n");
    builder.append("id:").append(call.getId()).append("\r\n");
    if (anotherClient) {
      builder.append("plat:").append("android").append("\r\n");
    } else {
      builder.append("plat:mac").append("\r\n");
    }
    builder.append("reason:").append(1).append("\r\n");
    builder.append("content-type:text").append("\r\n");
    builder.append("content-length:").append(body.length()).append("\r\n\r\n");

    return builder.toString() + body;
  }

  @Override
  public List<MockAction> getMocks() {
    return responses;
  }
}
