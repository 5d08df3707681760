/*
 * Runs a note search that combines a local pass over the notes database with a paged server query,
 * and posts each batch of results as a NoteSearchResultOttoEvent (searchWay 1 for local, 2 for
 * server). search resets all paging state, stores the keyword and starts both paths; resumeSearch
 * reruns them with the stored keyword to fetch the next local page and the next server page. The
 * shared currentKeyword works as a cancel token: the background local loop and the HTTP callback
 * each drop their work once it no longer equals the words they started with. Local hits are
 * matched and highlighted on the device, while server hits arrive with <em> markers that are
 * turned into highlight spans.
 */
package com.baidu.hi.notes.logic;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.alibaba.fastjson.JSONObject;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.common.Constant;
import com.baidu.hi.http.HttpCallback;
import com.baidu.hi.http.HttpClientManager;
import com.baidu.hi.notes.bean.NoteDetailsEntity;
import com.baidu.hi.notes.bean.NoteRenderData;
import com.baidu.hi.notes.bean.NoteRenderData.MatchedSpan;
import com.baidu.hi.notes.bean.NotesSearchResponseEntity;
import com.baidu.hi.notes.otto.NoteSearchResultOttoEvent;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.NetRequestUtils;
import com.baidu.hi.utils.NetworkUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.mail.utils.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @Description 记事本搜索对象
 */
public final class NoteSearchLogic {

    private static final String TAG = "NoteSearchLogic";

    /**
     * Created lazily by the first getInstance call and kept for the life of the process.
     */
    private static NoteSearchLogic mInstance;
    /**
     * 记事本搜索的当前关键词
     */
    String currentKeyword;
    /**
     * 记事本网络搜索的返回数据
     */
    NotesSearchResponseEntity.Data searchData;
    /**
     * 记事本搜索本地搜索的偏移量
     */
    int localOffset = 0;
    /**
     * 本地数据库搜索是否完成
     */
    boolean localSearchFinished;
    /**
     * Base for the temporary row ids given to server hits that have no local copy;
     * processNetResults pre-increments it, so the first such id after reset is 10000001.
     */
    private int dummyIdCnt = 10000000;
    // 高亮颜色
    private final int highlightColor;

    /**
     * construct
     */
    private NoteSearchLogic() {
        // One colour shared by title and content highlight spans.
        highlightColor = Color.parseColor("#007aff");
    }

    /**
     * 获取记事本搜索对象
     *
     * @return 记事本搜索对象
     */
    public static NoteSearchLogic getInstance() {
        if (null == mInstance) {
            mInstance = new NoteSearchLogic();
        }
        return mInstance;
    }

    /**
     * 记事本搜索开始
     *
     * @param words 关键词
     */
    public synchronized void search(final Context context, final String words) {
        // An empty keyword does nothing and leaves the previous search's state in place.
        if (TextUtils.isEmpty(words)) {
            return;
        }
        // Resetting before storing the new keyword clears the offset, the finished flag and
        // searchData, so the local loop starts from offset 0 and the server is asked for page 1;
        // changing the keyword also makes any older local loop or pending reply give up.
        reset();
        setCurrentKeyword(words);
        searchLocal(words);
        searchNet(context, words);
    }

    /**
     * No reset here, so the local offset and searchData carry over: the next local page is read
     * and the server is asked for searchData.getPage() + 1.
     */
    private synchronized void resumeSearchWithKeyword(final Context context) {
        final String keyword = getCurrentKeyword();
        if (TextUtils.isEmpty(keyword)) {
            return;
        }
        searchLocal(keyword);
        searchNet(context, keyword);
    }

    public void resumeSearch(Context context) {
        resumeSearchWithKeyword(context);
    }

    /**
     * 结束搜索
     */
    public void stopSearch() {
        // Setting the keyword to null makes a running local loop exit at its next check and makes
        // any server reply that arrives later be dropped.
        reset();
    }

    /**
     * 是否有更多的搜索结果
     *
     * @return boolean
     */
    public boolean hasMoreResults() {
        // More results remain while the server reports unfetched rows or the local pass has not
        // set its finished flag.
        return hasMoreNetResults() || !isLocalExhausted();
    }

    /**
     * Null before the first successful reply. Example: rows 30, page 1 and total 100 give
     * 30 < 100, so more remain.
     */
    private boolean hasMoreNetResults() {
        return searchData != null
                && (searchData.getRows() * searchData.getPage() < searchData.getTotal());
    }

    private synchronized int takeLocalOffset(final String words) {
        // Hands out the current offset and advances it under the lock, so each offset is used
        // once; for example the first call after reset returns 0 and the next returns 1. A changed
        // keyword yields -1, which stops the caller.
        return words.equals(currentKeyword) ? localOffset++ : -1;
    }

    private boolean isLocalExhausted() {
        return localSearchFinished;
    }

    /**
     * 记事本本地搜索
     *
     * @param words 搜索关键字
     */
    private void searchLocal(final String words) {
        // Database reads and matching run on the thread pool, so the caller returns before any
        // local result is posted.
        ThreadPoolManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                // Counts hits across every page read in this run, not per page.
                int matchedCount = 0;
                // 关键字保持一致时继续搜索
                while (words.equals(currentKeyword)) {
                    final int offset = takeLocalOffset(words);
                    if (offset < 0) {
                        return;
                    }
                    // Reads 30 notes at the taken offset; an empty page skips matching and falls
                    // through to the zero-hit check below.
                    List<NoteDetailsEntity> localResult = NoteDbLogic.getInstance().getItemsByPage(offset, 30);
                    if (null == localResult || localResult.isEmpty()) {
                        LogUtils.d(TAG, "searchLocal no note item in db");
                    } else {
                        // Space-separated terms are combined with AND: a note matches only when
                        // every term hits its title, or failing that, every term hits its content.
                        final String[] wordsArray = words.split(" ");
                        for (NoteDetailsEntity _local : localResult) {
                            if (!words.equals(currentKeyword)) {
                                // 关键字已变化，直接退出
                                LogUtils.d(TAG, "searchLocal finish：" + words + ":" + currentKeyword);
                                return;
                            }
                            List<NoteRenderData> renderDatas = new ArrayList<NoteRenderData>();
                            // Content is tried only when the title fails, so a hit carries either
                            // title spans or content spans, never both from this path.
                            NoteRenderData renderData = matchTitle(wordsArray, _local);
                            if (renderData == null) {
                                if (!TextUtils.isEmpty(_local.getContent())) {
                                    renderData = matchContent(wordsArray, _local);
                                }
                            }


                            if (renderData != null) {
                                renderDatas.add(renderData);
                                if (!words.equals(currentKeyword)) {
                                    // 关键字已变化，直接退出
                                    LogUtils.d(TAG, "searchLocal finish：" + words + ":" + currentKeyword);
                                    return;
                                }
                                LogUtils.d(TAG, "searchLocal get matched item:" + _local.getNoteId());
                                matchedCount++;
                                // 关键字有效，返回本地结果
                                NoteSearchResultOttoEvent resultsEntity = new NoteSearchResultOttoEvent();
                                resultsEntity.setCode(0);
                                resultsEntity.setKeyWords(words);
                                resultsEntity.setSearchWay(1);
                                resultsEntity.setNoteSearchResultEntitys(renderDatas);
                                HiApplication.getInstance().postBusEvent(resultsEntity);
                            } else {
                                LogUtils.d(TAG, "searchLocal not matched:" + _local.getNoteId());
                            }
                        }

                        // 匹配数不足一页且本页已满，继续查询下一页
                        if (matchedCount < 30) {
                            // A full page with fewer than 30 hits so far loops for the next
                            // offset; a short page means the database is exhausted. Example: 30
                            // rows and 4 hits continue, 12 rows and 4 hits finish. Reaching 30
                            // hits stops without setting the finished flag, so resumeSearch can go
                            // on.
                            if (localResult.size() >= 30) {
                                continue;
                            }
                            LogUtils.d(TAG, "searchLocal no more note item in db");
                            localSearchFinished = true;
                        } else {
                            LogUtils.d(TAG, "searchLocal finish one time");
                        }
                    }

                    // No hit in the whole run: the pass is marked finished and an empty list is
                    // posted so listeners still get a local reply.
                    if (matchedCount == 0) {
                        localSearchFinished = true;
                        // 本地没有结果，返回空
                        NoteSearchResultOttoEvent resultsEntity = new NoteSearchResultOttoEvent();
                        resultsEntity.setCode(0);
                        resultsEntity.setKeyWords(words);
                        resultsEntity.setSearchWay(1);
                        resultsEntity.setNoteSearchResultEntitys(new ArrayList<NoteRenderData>());
                        HiApplication.getInstance().postBusEvent(resultsEntity);
                    }
                    // Only the continue above repeats the loop; every other path leaves after one
                    // page.
                    break;
                }
            }
        });
    }

    /**
     * 收集结果中连续值为2的区间，遇到0结束
     *
     * @param result 匹配结果
     * @param res    命中区间列表
     */
    private void collectMatchRanges(final byte[] result, final List<MatchedSpan> res) {
        // Walks the buffer with a two-state machine: status 1 while inside a run of 2s, closing a
        // half-open span at the first other byte or at the buffer end, and stopping after the
        // first 0. Example: {1,2,2,1,0} adds span [1,3) and stops at index 4. Spans are appended,
        // so calls for several terms add to one list.
        int status = 0;
        final int len = result.length;
        int s = 0;
        for (int i = 0; i < len; ++i) {
            if (status == 0 && result[i] == 2) {
                status = 1;
                s = i;
            } else if (status != 0 && result[i] != 2) {
                final MatchedSpan one = new MatchedSpan();
                one.setStart(s);
                one.setEnd(i);
                res.add(one);
                status = 0;
            } else {
                if (status != 0 && i == len - 1) {
                    final MatchedSpan one = new MatchedSpan();
                    one.setStart(s);
                    one.setEnd(i + 1);
                    res.add(one);
                }
            }

            if (result[i] == 0) {
                break;
            }
        }
    }

    /**
     * 转成unicode码点数组，最多50个字符，以0结尾
     *
     * @param str 字符串
     * @return 码点数组
     */
    private int[] toCodePoints(String str) {
        // Copies at most 50 chars, one codePointAt value per char index, then writes the 0
        // terminator; the 51-slot array leaves room for it even when the text is cut. Example:
        // "abc" gives a, b, c, 0.
        int maxlen = 50;
        int[] r = new int[maxlen + 1];
        int len = str.length();
        if (len > maxlen) {
            len = maxlen;
        }
        int i = 0;
        for (; i < len; i++) {
            r[i] = str.codePointAt(i);
        }
        r[i] = 0;
        return r;
    }

    /**
     * 记事本网络搜索
     *
     * @param words 搜索关键字
     */
    private void searchNet(final Context context, final String words) {
        LogUtil.d(TAG, "Note::searchNet words：" + words);

        // Offline: posts code 2 for the server path and sends no request, the same code fail uses
        // for 499.
        if (!NetworkUtil.isConnected()) {
            NoteSearchResultOttoEvent resultsEntity = new NoteSearchResultOttoEvent();
            resultsEntity.setKeyWords(words);
            resultsEntity.setSearchWay(2);
            resultsEntity.setCode(2);
            HiApplication.getInstance().postBusEvent(resultsEntity);
        } else {
            // buildSearchUrl reads searchData now, so the page number requested depends on the
            // last stored reply.
            HttpClientManager.getInstance().postEmpty(buildSearchUrl(words), null, new HttpCallback() {
                @Override
                public void receive(final String data) {
                    LogUtil.e(TAG, "Note::searchNet onSuccess:" + words);
                    // 网络搜索结果回来时，如果关键字不一致，不做处理
                    if (!words.equals(getCurrentKeyword())) {
                        return;
                    }

                    if (!TextUtils.isEmpty(data)) {
                        try {
                            // Any exception while parsing or reading the reply is reported as 498.
                            final NotesSearchResponseEntity result = JSONObject.parseObject(data, NotesSearchResponseEntity.class);
                            if (result.getCode() == 0 && result.getData() != null) {
                                // Storing the reply advances the paging state read by
                                // hasMoreNetResults and the next buildSearchUrl.
                                searchData = result.getData();
                                List<NoteDetailsEntity> entitys = searchData.getItems();
                                // 发布搜索结果
                                NoteSearchResultOttoEvent resultsEntity = new NoteSearchResultOttoEvent();
                                resultsEntity.setCode(0);
                                resultsEntity.setKeyWords(words);
                                resultsEntity.setSearchWay(2);
                                resultsEntity.setNoteSearchResultEntitys(processNetResults(entitys));
                                HiApplication.getInstance().postBusEvent(resultsEntity);
                            } else {
                                // A non-zero server code or missing data is passed to fail, which
                                // posts it as code 3.
                                fail(result.getCode(), null);
                            }
                        } catch (final Exception e) {
                            // json 解析错误
                            fail(498, null);
                        }
                    } else {
                        // An empty body becomes 499, which fail posts as code 2, the same as being
                        // offline.
                        fail(499, null);
                    }
                }

                @Override
                public void fail(int statusCode, String desc) {
                    LogUtil.e(TAG, "Note::searchNet onFailure:" + statusCode);
                    NoteSearchResultOttoEvent resultsEntity = new NoteSearchResultOttoEvent();
                    resultsEntity.setKeyWords(words);
                    resultsEntity.setSearchWay(2);
                    // Only 499 maps to code 2; every other status, including 498, becomes 3. A
                    // toast is shown in both cases.
                    if (statusCode == 499) {
                        resultsEntity.setCode(2);
                    } else {
                        resultsEntity.setCode(3);
                    }
                    HiApplication.getInstance().postBusEvent(resultsEntity);
                    CommonUtils.showToast(R.string.note_search_fail);
                }
            });
        }
    }

    /**
     * Returns null, not an empty list, when nets is null or empty. Each server note gets
     * lastUpdateTime from updateTime and a row id from the database or a temporary one, then
     * highlight spans are built from the <em> markers in its title and content.
     */
    List<NoteRenderData> processNetResults(List<NoteDetailsEntity> nets) {
        List<NoteRenderData> results = null;
        if (nets != null && !nets.isEmpty()) {
            results = new ArrayList<NoteRenderData>();

            for (NoteDetailsEntity net : nets) {
                LogUtil.d(TAG, "processNetSearchResult:" + net);
                net.setLastUpdateTime(net.getUpdateTime());

                // 如果库中没有该笔记，则分配一个临时ID
                NoteDetailsEntity local = NoteDbLogic.getInstance().getNoteByNoteId(net.getNoteId());
                // Example: the first note missing locally after reset gets id 10000001 and is
                // marked synced; a note found locally keeps its local row id.
                if (local == null) {
                    net.setId(++dummyIdCnt);
                    net.setSynced(true);
                } else {
                    net.setId(local.getId());
                }

                final NoteRenderData result = new NoteRenderData();
                results.add(result);
                result.setNoteDetails(net);
                // Spans are computed on the raw HTML title and the title is stripped only
                // afterwards, so the offsets hold as long as the <em> tags are the only markup in
                // it.
                if (!TextUtils.isEmpty(net.getTitle())) {
                    markHighlights(net.getTitle(), result.getMatchedSpans());
                    // Set title
                    if (result.getMatchedSpans() != null && !result.getMatchedSpans().isEmpty()) {
                        // 如果标题可以匹配，则去除html标签
                        net.setTitle(Html.fromHtml(net.getTitle()).toString());
                        decorateTitle(result, net.getTitle());
                    }
                }

                if (!TextUtils.isEmpty(net.getContent())) {
                    markHighlights(net.getContent(), result.getOtherSpans());
                    // Set summary
                    if (result.getOtherSpans() != null && !result.getOtherSpans().isEmpty()) {
                        // 先把空白替换成&nbsp;，转成text后再替换成\\s
                        String summary = StringUtil.whitespacePattern.matcher(net.getContent()).replaceAll("&nbsp;");
                        summary = Html.fromHtml(summary).toString();
                        summary = summary.replace("&nbsp;", "\\s");
                        result.setContent(summary);
                        decorateContent(result);
                        // The raw content is dropped once the summary holds it; notes whose
                        // content has no <em> marker keep their content.
                        net.setContent(null);
                    }
                }
            }
        }
        return results;
    }

    private void markHighlights(final String source, List<MatchedSpan> spans) {
        // Each tag-wrapped hit adds one span, shifted back by the tags of earlier hits. Example:
        // for "a<em>bc</em>d<em>e</em>" the first match [1,12) becomes [1,3) and the second
        // [13,23) becomes [4,5), which is "bc" and "e" in "abcde". The inner text may not contain
        // '>'.
        Pattern pattern = Pattern.compile("<em>[^>]*</em>");
        Matcher matcher = pattern.matcher(source);
        int matchCnt = 0;
        // 每个<em></em>占9个字符，去掉标签后修正位置
        while (matcher.find()) {
            MatchedSpan span = new MatchedSpan();
            spans.add(span);
            span.setStart(matcher.start() - matchCnt * 9);
            span.setEnd(matcher.end() - (matchCnt + 1) * 9);
            matchCnt++;
        }
    }

    private String buildSearchUrl(String words) {
        StringBuilder sb = new StringBuilder(100);
        // The first request asks for page 1, later ones for the last reply's page plus one; the
        // page size of 30 matches the local page size, and the words are URI-encoded.
        sb.append(Constant.NOTE_SEARCH_URL).append("?q=").append(Uri.encode(words)).append("&page=")
                .append(searchData == null ? 1 : searchData.getPage() + 1).append("&pageSize=")
                .append(30).append("&hlFragsize=100");
        return sb.toString();
    }

    /**
     * 回复初始状态
     */
    private void reset() {
        // The keyword is cleared first so running work sees the change as early as possible.
        setCurrentKeyword(null);
        localSearchFinished = false;
        localOffset = 0;
        searchData = null;
        dummyIdCnt = 10000000;
    }

    /**
     * 获取当前搜索关键词
     *
     * @return 当前搜索关键词
     */
    synchronized String getCurrentKeyword() {
        return currentKeyword;
    }

    /**
     * 设置当前搜索关键词
     *
     * @param keyword 关键词
     */
    private synchronized void setCurrentKeyword(final String keyword) {
        currentKeyword = keyword;
    }

    /**
     * 将标题和所有关键词匹配。
     * 如果全部匹配，则NoteRenderData里面的setStyledContent被设置。
     *
     * @param keywords 输入关键词
     * @param info     搜索的实体
     * @return 匹配结果，没有匹配返回null
     */
    NoteRenderData matchTitle(final String[] keywords, final NoteDetailsEntity info) {
        // An empty title returns null, so searchLocal falls back to the content.
        if (info == null || TextUtils.isEmpty(info.getTitle())) {
            return null;
        }
        NoteRenderData result = null;
        for (final String searchKey : keywords) {
            // 输入词，默认是以0结尾
            int[] searchWords = new int[51];
            // 输出结果
            byte[] res = new byte[50];
            // A key is cut to 50 chars so its 0 terminator fits in the 51-slot searchWords.
            int i = 0;
            for (; i < searchKey.length() && i < 50; i++) {
                // 转成unicode
                searchWords[i] = searchKey.codePointAt(i);
            }
            // 以0结尾
            searchWords[i] = 0;
            // The title's code points, the term and the output buffer res are passed in; a zero
            // return counts as the term not being found, and otherwise res is read for runs of 2.
            int matchResult = NetRequestUtils.sendPacketWithFlag(toCodePoints(info.getTitle()), searchWords, res, 30);
            if (0 == matchResult) {
                // 因为是且关键字，如果有一个没有匹配，则全部不匹配。
                result = null;
                // One missing term discards the spans already gathered from earlier terms.
                break;
            }
            if (null == result) {
                result = new NoteRenderData();
            }

            /* 收集总命中结果 */
            collectMatchRanges(res, result.getMatchedSpans());
            StringBuilder sb = new StringBuilder();
            sb.append("searchTitle:").append(searchKey).append(" ")
                    .append(String.valueOf(result.getMatchedSpans().get(result.getMatchedSpans().size() - 1)));
            LogUtil.d(TAG, sb.toString());
        }

        if (null != result) {
            result.setNoteDetails(info);
            // Spans from all terms are sorted and applied to the whole title as its styled text.
            decorateTitle(result, info.getTitle());
        }
        return result;
    }

    /**
     * 将内容和所有关键词匹配
     *
     * @param keywords 输入关键词
     * @param entry    搜索的实体
     * @return 匹配结果，没有匹配返回null
     */
    NoteRenderData matchContent(String[] keywords, final NoteDetailsEntity entry) {
        // 在移动端进行遍历
        String title = Html.fromHtml(entry.getContent()).toString();
        // Each replacement swaps one char for one char, so indexes found in this text stay valid
        // for the highlight spans.
        title = title.replace("\n", " ");
        title = title.replace("\ufffc", " ");
        // 去掉图片回车符号

        if (TextUtils.isEmpty(title)) {
            return null;
        }
        int ret = -1;
        NoteRenderData result = null;
        for (String searchKey : keywords) {
            // Only the first occurrence of each term is marked. Example: in "buy milk now" the
            // term "milk" gives span [4,8).
            ret = title.indexOf(searchKey.trim());
            if (ret == -1) {
                // 因为是且关键字，如果有一个没有匹配，则全部不匹配。
                result = null;
                break;
            }
            if (null == result) {
                result = new NoteRenderData();
                result.setNoteDetails(entry);
            }

            MatchedSpan span = new MatchedSpan();
            span.setStart(ret);
            span.setEnd(ret + searchKey.length());
            result.getOtherSpans().add(span);
            StringBuilder sb = new StringBuilder();
            sb.append("searchContent:").append(searchKey).append(" ").append(span);
            LogUtil.d(TAG, sb.toString());
        }

        if (null != result) {
            // The stored content is the flattened text, not the HTML, so the span offsets match
            // it.
            result.setContent(title);
            decorateContent(result);
        }

        return result;
    }

    /**
     * 内容由空格隔开, 匹配就某些字就高亮显示
     *
     * @param result 匹配结果
     */
    private void decorateContent(final NoteRenderData result) {
        if (result == null || result.getOtherSpans().isEmpty()) {
            return;
        }
        // Sorting by start puts the earliest hit first, which sets how much leading text is cut.
        Collections.sort(result.getOtherSpans(), new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareSpans((MatchedSpan) lhs, (MatchedSpan) rhs);
            }

            public int compareSpans(MatchedSpan lhs, MatchedSpan rhs) {
                return CommonUtils.compare(lhs.getStart(), rhs.getStart());
            }
        });

        int beginIndex = result.getOtherSpans().get(0).getStart();
        int magicNo = 12;

        // 第一个命中位置之前最多保留12个字符，前面加省略号
        if (beginIndex > magicNo) {
            result.setContent("..." + result.getContent().substring(beginIndex - magicNo));
            for (MatchedSpan range : result.getOtherSpans()) {
                range.setStart(range.getStart() - beginIndex + magicNo + 3);
                range.setEnd(range.getEnd() - beginIndex + magicNo + 3);
            }
        }

        SpannableStringBuilder sb = new SpannableStringBuilder(result.getContent());
        for (MatchedSpan range : result.getOtherSpans()) {
            // Spans include the start index and exclude the end index.
            sb.setSpan(new ForegroundColorSpan(highlightColor), range.getStart(), range.getEnd(),
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        result.setStyledSummary(sb);
    }

    /**
     * 标题需要全部匹配才显示出来
     *
     * @param result 匹配结果
     * @param title  标题
     */
    private void decorateTitle(NoteRenderData result, String title) {
        if (result == null || result.getMatchedSpans().isEmpty()) {
            // 如果没有命中结果直接返回。
            return;
        }

        Collections.sort(result.getMatchedSpans(), new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareSpans((MatchedSpan) lhs, (MatchedSpan) rhs);
            }

            public int compareSpans(MatchedSpan lhs, MatchedSpan rhs) {
                return CommonUtils.compare(lhs.getStart(), rhs.getStart());
            }
        });

        // The spans index chars of the full title, and the styled result is stored with
        // setStyledContent.
        SpannableStringBuilder sb = new SpannableStringBuilder(title);
        for (MatchedSpan range : result.getMatchedSpans()) {
            sb.setSpan(new ForegroundColorSpan(highlightColor), range.getStart(), range.getEnd(),
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        result.setStyledContent(sb);
    }
}
