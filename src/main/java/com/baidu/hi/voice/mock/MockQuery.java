/*
 * Mock provider that fakes the server's replies to conference queries. answerUsrConfQuery picks
 * one of three canned query_usrconf replies according to actionType. answerConfListQuery and
 * answerConfStatusQuery always answer query_conf_list and query_confsta with code 200. Each reply
 * echoes the request's seq and is queued through DelayedMessageSender. Every reply has the same
 * layout: a header line, CRLF-separated key:value fields ending with content-length, a blank line,
 * then the body that was counted.
 */
package com.baidu.hi.voice.mock;

import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.utils.DelayedMessageSender;
import com.baidu.hi.utils.MockAction;
import com.baidu.hi.utils.MockProvider;
import com.baidu.hi.voice.conference.QueryConfListRequest;
import com.baidu.hi.voice.conference.QueryConfStateRequest;
import com.baidu.hi.voice.conference.QueryUserConfCommand;
import com.baidu.hi.voice.entities.ConferenceInfo;

import java.util.ArrayList;
import java.util.List;

public class MockQuery extends DelayedMessageSender implements MockProvider{
    private static volatile MockQuery instance;
    private final List<MockAction> handlers = new ArrayList<>();
    /**
     * Chooses the answerUsrConfQuery scenario; it starts as QUERY_USR_CONF_IDEL, so the idle reply
     * is sent by default.
     */
    private QueryActionType actionType = QueryActionType.QUERY_USR_CONF_IDEL;

    public static MockQuery getInstance() {
        if (instance == null) {
            synchronized (MockQuery.class) {
                if (instance == null) {
                    instance = new MockQuery();
                }
            }
        }
        return instance;
    }

    /**
     * The QUERY_CONF_* values have no branch in answerUsrConfQuery. The QUERY_USR_CONF_* values
     * map to the idle, ongoing and no-permission replies, or to no reply.
     */
    public enum QueryActionType{
        QUERY_CONF_STATUS_IDEL,
        QUERY_CONF_STATUS_ONGOING,
        QUERY_CONF_TIMEOUT,
        QUERY_USR_CONF_IDEL,
        QUERY_USR_CONF_ONGOING,
        QUERY_USR_CONF_NO_PERMISSION,
        QUERY_USR_CONF_TIMEOUT
    }

    private MockQuery() {

    }


    /**
     * cmd supplies only the seq echoed in the header line; uid always comes from the logged-in
     * account via AccountUtil.
     */
    public void answerUsrConfQuery(QueryUserConfCommand cmd){
        String reply = null;
        // With actionType set to any QUERY_CONF_* value no case matches, reply stays null and the
        // check below throws.
        switch (actionType){
            case QUERY_USR_CONF_IDEL:
                reply = buildUsrConfIdleXml(cmd);
                break;
            case QUERY_USR_CONF_ONGOING:
                reply = buildUsrConfOngoingXml(cmd);
                break;
            case QUERY_USR_CONF_NO_PERMISSION:
                reply = buildUsrConfNoPermissionXml(cmd);
                break;
            // Returns without queuing anything, so the request never gets a reply.
            case QUERY_USR_CONF_TIMEOUT:
                return;
        }

        if(reply == null){
            throw new RuntimeException("mock query answer xml is null");
        }

        sendBytesDelayed(reply);
    }

    /**
     * No scenario switch here: it always answers with the fixed list built below.
     */
    public void answerConfListQuery(QueryConfListRequest req){
        String reply = buildConfListXml(req);
        sendBytesDelayed(reply);
    }

    /**
     * Always reports status 1 for every conference the request names.
     */
    public void answerConfStatusQuery(QueryConfStateRequest req){
        String reply = buildConfStatusXml(req);
        sendBytesDelayed(reply);
    }

    private String buildConfListXml(QueryConfListRequest req){
        StringBuilder bizConf = new StringBuilder();
        // index, limit and time are echoed from the request, so the reply matches the page asked
        // for even though the list body never changes.
        bizConf.append("multimedia 1.0 A ")
                .append(req.seq)
                .append("\r\n")
                .append("method:query_conf_list\r\n")
                .append("uid:")
                .append(AccountUtil.getInstance().getImid())
                .append("\r\n")
                .append("code:")
                .append("200")
                .append("\r\n")
                .append("index:").append(req.index)
                .append("\r\nlimit:").append(req.limit)
                .append("\r\ntime:").append(req.time)
                .append("\r\n")
                .append("plat:android\r\n")
                .append("content-type:text\r\n")
                .append("content-length:");

        // The body is a fixed two-entry list; each data attribute is an opaque payload passed
        // through unchanged and not built from the request.
        String content = "<conflist>\r\n"+
                "<conf flag=\"1\" data=\"bXVsdGltZWRpYSAxLjAgTiAyNDYNCmNpZDoxMjY1NDQNCmNvbnRlbnQtbGVuZ3RoOjIyMQ0KY29udGVudC10eXBlOnRleHQNCmlkOjgyNDQ3ODYNCm1ldGhvZDpjcmVhdGVfbm90aWZ5DQpvcmRlcl9jb25mOjANCnBsYXQ6YW5kcm9pZA0KcmluZzoxDQpzX2Jhc2Vtc2dpZDoxNTQwMTY5NzQ2NTk1NDQ2Nzg1DQp0eXBlOjENCnVpZDoxMTkyMDc3ODY4DQoNCjxjb25mZXJlbmNlPgogICAgPGludml0ZXIgaW1pZD0iMTE5MjA3Nzg2OCIgbGlkPSJ0ZXN0NGhpMTQiIG5hbWU9InRlc3Q0aGkxNCIgLz4KICAgIDxtZW1iZXJfc2V0PgogICAgICAgIDxtZW1iZXIgaW1pZD0iODI0NDc4NiIgbGlkPSJzeHljaGVuamluZyIgbmFtZT0i6ZmI6Z2W8J+Ys/CfmK3wn5iK8J+YnCIgc3RhdGU9IjAiIC8+CiAgICA8L21lbWJlcl9zZXQ+CjwvY29uZmVyZW5jZT4K\" />\r\n"+
                "<conf flag=\"1\" data=\"bXVsdGltZWRpYSAxLjAgTiA0OA0KY2lkOjEyNjc3Mg0KY29udGVudC1sZW5ndGg6MjIxDQpjb250ZW50LXR5cGU6dGV4dA0KaWQ6NTAyMDc2MTcxNQ0KbWV0aG9kOmNyZWF0ZV9ub3RpZnkNCm9yZGVyX2NvbmY6MA0KcGxhdDphbmRyb2lkDQpyaW5nOjENCnNfYmFzZW1zZ2lkOjE1NDAxNzk0ODQzMzM4MzQyNDANCnR5cGU6MA0KdWlkOjgyNDQ3ODYNCg0KPGNvbmZlcmVuY2U+CiAgICA8aW52aXRlciBpbWlkPSI4MjQ0Nzg2IiBsaWQ9InN4eWNoZW5qaW5nIiBuYW1lPSLpmYjpnZbwn5iz8J+YrfCfmIrwn5icIiAvPgogICAgPG1lbWJlcl9zZXQ+CiAgICAgICAgPG1lbWJlciBpbWlkPSIxMTkyMDc3ODY4IiBsaWQ9InRlc3Q0aGkxNCIgbmFtZT0idGVzdDRoaTE0IiBzdGF0ZT0iMCIgLz4KICAgIDwvbWVtYmVyX3NldD4KPC9jb25mZXJlbmNlPgo=\" />\r\n"+
                "</conflist>\r\n";
        // content-length is content.length(), a count of chars, so it equals the byte count only
        // while the body stays single-byte text.
        bizConf.append(content.length()).append("\r\n\r\n");
        bizConf.append(content);
        return bizConf.toString();
    }

    private String buildConfStatusXml(QueryConfStateRequest req){
        StringBuilder reply = new StringBuilder();
        reply.append("<conflist>\r\n");

        // Writes one conf line per requested conference, each with status 1. req.conferences must
        // not be null, or the for-each throws NullPointerException. With an empty list the body is
        // just the two conflist lines, 12 + 13 = 25 chars.
        for(ConferenceInfo conference : req.conferences){
            reply.append("<conf cid=\"").append(conference.cid).append("\" status=\"1\" />\r\n");
        }

        reply.append("</conflist>\r\n");
        String content = reply.toString();

        // Here the body is built first, so its length is known before the header is written; the
        // other builders append content-length: last and add the number once the body exists.
        StringBuilder bizConf = new StringBuilder();
        bizConf.append("multimedia 1.0 A ")
                .append(req.seq)
                .append("\r\n")
                .append("method:query_confsta\r\n")
                .append("uid:")
                .append(AccountUtil.getInstance().getImid())
                .append("\r\n")
                .append("code:")
                .append("200")
                .append("\r\n")
                .append("plat:android\r\n")
                .append("content-type:text\r\n")
                .append("content-length:")
                .append(content.length()).append("\r\n\r\n");
        bizConf.append(content);
        return bizConf.toString();
    }

    /**
     * Ongoing reply: status 1 and a conf_set body naming cid 0, type 0 and an android self entry,
     * with cid 0 in the header too.
     */
    private String buildUsrConfOngoingXml(QueryUserConfCommand cmd){
        StringBuilder reply = new StringBuilder();
        reply.append("multimedia 1.0 A ")
                .append(cmd.seq)
                .append("\r\n")
                .append("method:query_usrconf\r\n")
                .append("uid:")
                        .append(AccountUtil.getInstance().getImid())
                        .append("\r\n")
                .append("cid:0")
                        .append("\r\n")
                .append("code:")
                        .append("200")
                        .append("\r\n")
                .append("status:")
                        .append(1)
                        .append("\r\n")
                .append("plat:android\r\n")
                .append("content-type:text\r\n")
                .append("content-length:");

        String content = "<conf_set >\r\n"+
                "<conf cid=\"0\" type=\"0\"/>\r\n" +
                "<self plat=\"android\"/>\r\n" +
                "</conf_set>\r\n";
        reply.append(content.length()).append("\r\n\r\n");
        reply.append(content);
        return reply.toString();
    }

    /**
     * Same header as the idle reply except status, with an empty conf_set body.
     */
    private String buildUsrConfNoPermissionXml(QueryUserConfCommand cmd){
        // 没有权限查看的话，此处status:3
        StringBuilder reply = new StringBuilder();
        reply.append("multimedia 1.0 A ")
                .append(cmd.seq)
                .append("\r\n")
                .append("method:query_usrconf\r\n")
                .append("uid:")
                .append(AccountUtil.getInstance().getImid())
                .append("\r\n")
                .append("cid:0")
                .append("\r\n")
                .append("code:")
                .append("200")
                .append("\r\n")
                .append("status:")
                .append(3)
                .append("\r\n")
                .append("plat:android\r\n")
                .append("content-type:text\r\n")
                .append("content-length:");

        String content = "<conf_set />\r\n";
        reply.append(content.length()).append("\r\n\r\n");
        reply.append(content);
        return reply.toString();
    }

    /**
     * Idle reply with status 0. Its body is the 12-char empty conf_set tag plus CRLF, so
     * content-length is 14.
     */
    private String buildUsrConfIdleXml(QueryUserConfCommand cmd){
        StringBuilder reply = new StringBuilder();
        reply.append("multimedia 1.0 A ")
                .append(cmd.seq)
                .append("\r\n")
                .append("method:query_usrconf\r\n")
                .append("uid:")
                .append(AccountUtil.getInstance().getImid())
                .append("\r\n")
                .append("cid:0")
                .append("\r\n")
                .append("code:")
                .append("200")
                .append("\r\n")
                .append("status:")
                .append(0)
                .append("\r\n")
                .append("plat:android\r\n")
                .append("content-type:text\r\n")
                .append("content-length:");

        String content = "<conf_set />\r\n";
        reply.append(content.length()).append("\r\n\r\n");
        reply.append(content);
        return reply.toString();
    }

    @Override
    public void handleMock(MockAction action) {

    }

    @Override
    public List<MockAction> getMocks() {
        return handlers;
    }
}
