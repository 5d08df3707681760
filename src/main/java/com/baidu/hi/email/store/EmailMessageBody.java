/*
 * Holds a message body as HTML or plain text and turns it into a displayable HTML page, optionally
 * with an extra HTML fragment at the start of the body. When no HTML is stored, buildDisplayHtml
 * builds a page from the text; otherwise it patches the stored HTML through insertAfterTag.
 */
package com.baidu.hi.email.store;

/**
 * description: MessageBody
 */
public class EmailMessageBody {
    private int mId;
    private int bodyState;

    private int bodySize;
    private String htmlContent;
    private String textContent;

    public void setId(int mId) {
        this.mId = mId;
    }


    public int getBodyState() {
        return bodyState;
    }

    public void setBodyState(int bodyState) {
        this.bodyState = bodyState;
    }

    public int getBodySize() {
        return bodySize;
    }

    public void setBodySize(int bodySize) {
        this.bodySize = bodySize;
    }

    public String getHtmlContent() {
        return htmlContent;
    }

    public void setHtmlContent(String htmlContent) {

        this.htmlContent = htmlContent;
    }

    public String getTextContent() {
        return textContent;
    }

    public void setTextContent(String textContent) {
        // Null becomes "", so once set, textContent is never null.
        if (textContent == null) {
            textContent = "";
        }
        this.textContent = textContent;
    }


    /**
     * Matches the bare tag name rather than "<head", then inserts after the next '>'; e.g. in
     * "<html><head>" the name "head" is at 7 and '>' is 4 further, so the label goes at 12, right
     * after "<head>". With no match or no '>', the label is prepended.
     */
    private String insertAfterTag(String tag, String content, String insertLabel) {
        String htmlLabelResult = null;
        int tagPosition = content.indexOf(tag);
        if (tagPosition == -1) {
            htmlLabelResult = insertLabel + content;
        } else {
            int tagEndPostion = content.substring(tagPosition).indexOf('>');
            if (tagEndPostion == -1) {
                htmlLabelResult = insertLabel + content;
            } else {
                int endContendPosition = tagPosition + tagEndPostion + 1;
                htmlLabelResult = content.substring(0, endContendPosition) + insertLabel + content.substring(endContendPosition);
            }
        }
        return htmlLabelResult;
    }


    // Adds the style after the head tag, then the given html after the body tag
    private String injectStyle(String sourceHtml, String targetHtml) {
        String styledHtml = insertAfterTag("head", sourceHtml, "<style>.alsp{ font-family:\"\u9ed1\u4f53\";font-size:13pt}</style>");
        return insertAfterTag("body", styledHtml, targetHtml);
    }

    public String buildDisplayHtml(String textHtml) {
        if (htmlContent == null) {
            // "\r\n" is replaced before "\n" so each CRLF becomes one <br/> without a stray
            // carriage return; spaces become &nbsp; so runs of spaces survive HTML whitespace
            // collapsing.
            StringBuilder htmlStringBuilder = new StringBuilder();
            htmlStringBuilder
                    .append("<html><head><style>")
                    .append(".alsp{ font-family:\"\u9ed1\u4f53\";font-size:13pt}")
                    .append("</style></head><body>")
                    .append(textHtml == null ? "" : textHtml)
                    .append(textContent != null ? textContent.replace("\r\n", "<br/>")
                            .replace("\n", "<br/>").replace(" ", "&nbsp;") : "")
                    .append("</body></html>");
            return htmlStringBuilder.toString();
        } else {
            return textHtml != null ? injectStyle(htmlContent, textHtml) : htmlContent;
        }

    }

    public int getContentLength() {
        if (htmlContent == null) {
            // Counts the HTML length when present, else the text length, and 0 when neither is
            // set.
            return textContent == null ? 0 : textContent.length();
        }
        return htmlContent.length();
    }

}
