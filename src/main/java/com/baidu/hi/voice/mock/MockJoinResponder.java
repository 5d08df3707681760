/*
 * Simulates server replies for the voice-conference join flow so the client can be exercised
 * without a real server. sendJoinAnswer builds a plain-text message (a start line, then colon
 * headers separated by CRLF) from the request's seq and the current call from CallHandler. It
 * queues that message through the inherited sendBytesDelayed, and on the success path it also
 * queues a join_notify for the local member. The three MockActions registered in the constructor
 * are exposed by getMocks, and handleMock maps each action name to one of the join_notify
 * builders. Every builder reads the current call when it runs, so a call must exist first.
 */
package com.baidu.hi.voice.mock;

import com.baidu.hi.net.NetManager;
import com.baidu.hi.utils.DelayedMessageSender;
import com.baidu.hi.utils.MockAction;
import com.baidu.hi.utils.MockProvider;
import com.baidu.hi.utils.MockServer;
import com.baidu.hi.voice.conference.BaseMessage;
import com.baidu.hi.voice.entities.ConferenceCall;
import com.baidu.hi.voice.entities.ConferenceMember;
import com.baidu.hi.voice.interactor.CallHandler;
import com.baidu.hi.voice.utils.ContactInfoProvider;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName MockJoinResponder
 * @Description {MockServer 加入应答}
 */
public class MockJoinResponder extends DelayedMessageSender implements MockProvider {
  /**
   * Single shared instance, created lazily by getInstance with double-checked locking; volatile
   * makes the fully built object visible to other threads.
   */
  private static volatile MockJoinResponder instance;

  /**
   * Mock actions offered through getMocks; filled once in the constructor with three entries, each
   * pointing back to this responder as provider.
   */
  private final List<MockAction> responses = new ArrayList<>();

  public static MockJoinResponder getInstance() {
    if (null == instance) {
      synchronized (MockJoinResponder.class) {
        if (null == instance) {
          instance = new MockJoinResponder();
        }
      }
    }
    return instance;
  }

  /**
   * Selects the reply sendJoinAnswer builds: 1 gives a code 200 answer plus a join notify, and 21
   * to 28 give an error answer whose code is chosen in buildJoinErrorAnswer. Any other value
   * leaves xml null, so sendJoinAnswer throws.
   */
  private int action = 1;
  /**
   * Member handed to buildMemberJoinNotify for the multi_accept_by_peer action; that builder
   * throws if it is null.
   */
  private ConferenceMember callee;

  /**
   * The action names set here must match the case labels in handleMock exactly, or running the
   * action sends nothing.
   */
  private MockJoinResponder() {
    MockAction action = new MockAction();
    action.setProvider(this);
    action.setAction("accept_by_self_other_client");
    responses.add(action);
    action = new MockAction();
    action.setProvider(this);
    action.setAction("double_accept_by_peer");
    responses.add(action);
    action = new MockAction();
    action.setProvider(this);
    action.setAction("multi_accept_by_peer");
    responses.add(action);
  }

  /**
   * Replies to a join request; the answer echoes message.seq so the client can pair it with its
   * request.
   */
  public void sendJoinAnswer(BaseMessage message) {
    String xml = null;
    switch(action) {
      case 1:
        xml = buildJoinAnswer(message);
        break;

      case 21: case 22: case 23: case 24: case 25: case 26: case 27: case 28:
        xml = buildJoinErrorAnswer(message);
        break;
    }

    if (null == xml) {
      throw new RuntimeException("mock join answer xml is null");
    }

    // The answer is queued first; on success a join notify marked plat android
    // (buildJoinNotify(true)) is queued after it.
    sendBytesDelayed(xml);

    if (action == 1) {
      sendBytesDelayed(buildJoinNotify(true));
    }
  }

  /**
   * Success answer with code 200 and the current call's conference type value and cid; relay_id is
   * fixed at 123 and keepalive at 0. Unlike the notify builders it has no body and no
   * content-length header.
   */
  private String buildJoinAnswer(BaseMessage message) {
    ConferenceCall call = CallHandler.getInstance().getCurrentCall();
    StringBuilder builder = new StringBuilder();
    builder.append("multimedia 1.0 A ").append(message.seq).append("\r\n");
    builder.append("method:join\r\n");
    builder.append("code:200\r\n");
    builder.append("type:").append(call.getConfType().value()).append("\r\n");
    builder.append("cid:").append(call.getCid()).append("\r\n");
    builder.append("relay_id:").append(123).append("\r\n");
    builder.append("keepalive:0").append("\r\n");

    return builder.toString();
  }

  /**
   * Error answer for action 21 to 28: 21 maps to HTTP_BAD_REQUEST (400) and 22 to 28 to the
   * literal codes below. For example, action 25 yields the line code:506. The type header comes
   * last and has no trailing CRLF.
   */
  private String buildJoinErrorAnswer(BaseMessage message) {
    ConferenceCall call = CallHandler.getInstance().getCurrentCall();
    StringBuilder builder = new StringBuilder();
    builder.append("multimedia 1.0 A ").append(message.seq).append("\r\n");
    builder.append("method:join\r\n");
    if (action == 21) {
      builder.append("code:").append(HttpURLConnection.HTTP_BAD_REQUEST).append("\r\n");
    } else if (action == 22) {
      builder.append("code:").append(466).append("\r\n");
    } else if (action == 23) {
      builder.append("code:").append(465).append("\r\n");
    } else if (action == 24) {
      builder.append("code:").append(476).append("\r\n");
    } else if (action == 25) {
      builder.append("code:").append(506).append("\r\n");
    } else if (action == 26) {
      builder.append("code:").append(525).append("\r\n");
    } else if (action == 27) {
      builder.append("code:").append(500).append("\r\n");
    } else if (action == 28) {
      builder.append("code:").append(888).append("\r\n");
    }
    builder.append("type:").append(call.getConfType().value());

    return builder.toString();
  }

  /**
   * Notify that the local member from ContactInfoProvider joined the current call. anotherClient
   * picks the plat header: true gives android, false gives mac. The seq comes from
   * NetManager.allocateSeqId and s_basemsgid from MockServer.nextId, so each message gets fresh
   * ids.
   */
  private String buildJoinNotify(boolean anotherClient) {
    ConferenceCall call = CallHandler.getInstance().getCurrentCall();
    ConferenceMember member = ContactInfoProvider.getInstance().getCurrentMember();
    String body = "<join_notify>\r\n"
        + "    <member imid=\"" + member.imid
        + "\" lid=\"" + member.lid
        + "\" name=\"" + member.nickname
        + "\" />\r\n"
        + "</join_notify>";
    StringBuilder builder = new StringBuilder();
    builder.append("multimedia 1.0 N ").append(NetManager.allocateSeqId()).append("\r\n");
    builder.append("method:join_notify").append("\r\n");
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
    builder.append("keepalive:0").append("\r\n");
    builder.append("content-type:text").append("\r\n");
    // content-length is the character count of body; the headers end with an empty line (CRLF
    // CRLF) and the body follows directly.
    builder.append("content-length:").append(body.length()).append("\r\n\r\n");

    return builder.toString() + body;
  }

  /**
   * Same message as buildJoinNotify with plat mac, but for the call's peer member from
   * getPeerMember; throws if the call has no peer.
   */
  private String buildCalleeJoinNotify() {
    ConferenceCall call = CallHandler.getInstance().getCurrentCall();
    ConferenceMember callee = call.getPeerMember();
    if (null == callee) {
      throw new RuntimeException("callee is null");
    }
    String body = "<join_notify>\r\n"
        + "    <member imid=\"" + callee.imid
        + "\" lid=\"" + callee.lid
        + "\" name=\"" + callee.nickname
        + "\" />\r\n"
        + "</join_notify>";
    StringBuilder builder = new StringBuilder();
    builder.append("multimedia 1.0 N ").append(NetManager.allocateSeqId()).append("\r\n");
    builder.append("method:join_notify").append("\r\n");
    builder.append("uid:").append(callee.imid).append("\r\n");
    builder.append("s_basemsgid:").append(MockServer.nextId()).append("\r\n");
    builder.append("type:").append(call.getConfType().value()).append("\r\n");
    builder.append("cid:").append(call.getCid()).append("\r\n");
    builder.append("id:").append(call.getId()).append("\r\n");
    builder.append("plat:mac").append("\r\n");
    builder.append("keepalive:0").append("\r\n");
    builder.append("content-type:text").append("\r\n");
    builder.append("content-length:").append(body.length()).append("\r\n\r\n");

    return builder.toString() + body;
  }

  /**
   * Same format for the member passed in; the current call is read before the null check.
   */
  private String buildMemberJoinNotify(ConferenceMember callee) {
    ConferenceCall call = CallHandler.getInstance().getCurrentCall();
    if (null == callee) {
      throw new RuntimeException("callee is null");
    }
    String body = "<join_notify>\r\n"
        + "    <member imid=\"" + callee.imid
        + "\" lid=\"" + callee.lid
        + "\" name=\"" + callee.nickname
        + "\" />\r\n"
        + "</join_notify>";
    StringBuilder builder = new StringBuilder();
    builder.append("multimedia 1.0 N ").append(NetManager.allocateSeqId()).append("\r\n");
    builder.append("method:join_notify").append("\r\n");
    builder.append("uid:").append(callee.imid).append("\r\n");
    builder.append("s_basemsgid:").append(MockServer.nextId()).append("\r\n");
    builder.append("type:").append(call.getConfType().value()).append("\r\n");
    builder.append("cid:").append(call.getCid()).append("\r\n");
    builder.append("id:").append(call.getId()).append("\r\n");
    builder.append("plat:mac").append("\r\n");
    builder.append("keepalive:0").append("\r\n");
    builder.append("content-type:text").append("\r\n");
    builder.append("content-length:").append(body.length()).append("\r\n\r\n");

    return builder.toString() + body;
  }

  /**
   * Runs a registered action by name; an unknown name leaves body empty, so nothing is sent.
   * accept_by_self_other_client sends the local member's notify marked plat mac.
   */
  @Override
  public void handleMock(MockAction action) {

    String body = "";
    switch (action.getAction()) {
      case "accept_by_self_other_client":
        body = buildJoinNotify(false);
        break;

      case "double_accept_by_peer":
        body = buildCalleeJoinNotify();
        break;

      case "multi_accept_by_peer":
        body = buildMemberJoinNotify(callee);
        break;
    }
    if (!body.isEmpty()) {
      sendBytesDelayed(body);
    }
  }

  /**
   * Returns the internal list itself, so a caller that modifies it changes the registered actions.
   */
  @Override
  public List<MockAction> getMocks() {
    return responses;
  }
}
