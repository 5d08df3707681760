/*
 * Builds and shows a QR-code card for the logged-in user, a friend, a group, a public account, the
 * root department or the current company, picked by the "type" and "imid" intent extras. initParam
 * reads the extras, sets the title and hands mUITask to DataLoader. loadData gathers the QR
 * content, display name and entity, and loadFinish uses them. loadFinish sets scale, calls
 * drawHeader to size the code and prepare a circular avatar, shortens the URL and asks QrService
 * to encode it. The encoded bitmap comes back through WeakActivityHandler to drawQRCode, which
 * composes the card into tempBitmap, the source for the save and share actions.
 */
package com.baidu.hi.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import com.baidu.hi.BaseActivity;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.cache.GroupCache;
import com.baidu.hi.common.AccountUtil;
import com.baidu.hi.common.Constant;
import com.baidu.hi.eapp.entity.CorpInfoEntity;
import com.baidu.hi.eapp.entity.DepartmentEntity;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.eapp.logic.EmployeeLogic;
import com.baidu.hi.eapp.logic.ShortUrlLogic;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.entity.Friend;
import com.baidu.hi.entity.Group;
import com.baidu.hi.entity.PublicAccount;
import com.baidu.hi.logic.ContactManager;
import com.baidu.hi.logic.DialogLogic;
import com.baidu.hi.logic.GroupLogic;
import com.baidu.hi.logic.MessageLogic;
import com.baidu.hi.logic.PublicAccountLogic;
import com.baidu.hi.logic.QrCodeLogic;
import com.baidu.hi.mdc.core.MdcManager;
import com.baidu.hi.openapis.caller.QrBitmapResult;
import com.baidu.hi.openapis.caller.QrService;
import com.baidu.hi.task2.DataLoader;
import com.baidu.hi.utils.ApplicationInfoUtil;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.DataLoadListener;
import com.baidu.hi.utils.FileUtil;
import com.baidu.hi.utils.HeaderDrawableLookup;
import com.baidu.hi.utils.ImageCompressedResult;
import com.baidu.hi.utils.ImageCompressor;
import com.baidu.hi.utils.ImageLoader2;
import com.baidu.hi.utils.ImageLoaderManager;
import com.baidu.hi.utils.ImageUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.StatEventReportUtil;
import com.baidu.hi.utils.StringUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.utils.UrlPrefixer;
import com.baidu.hi.widget.NaviBar;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class QrCodeGen extends BaseActivity {

    /**
     * Log tag used by the share flow's compression callback.
     */
    private static final String TAG = "QrCodeGen";

    /**
     * Id passed to DataLoader; both callbacks act only when they receive this id.
     */
    private static final int LOAD_OBJ_ID = 0;

    /**
     * Shows the composed card; drawQRCode sets it again after each drawing step.
     */
    private ImageView qrCodeGenImage;

    private NaviBar naviBar;

    /**
     * Text encoded in the QR code. For types 643 and 644 it comes from the "content" extra;
     * otherwise loadData builds it with QrCodeLogic.buildQrUrl, and it stays null if the entity
     * lookup fails.
     */
    String content;
    /**
     * Name drawn beside the avatar; drawQRCode truncates it in place and adds an ellipsis, so
     * after one draw it may no longer hold the full name.
     */
    String name = "";
    /**
     * Target id and type from the intent extras, where -1 marks a missing extra.
     */
    long mChatImid;
    int mChatType;
    /**
     * Display density, set in loadFinish before drawHeader runs; every dp offset in drawHeader and
     * drawQRCode is multiplied by it.
     */
    float scale;

    /**
     * Pixel size requested from the QR encoder, set by drawHeader from the shorter screen side
     * minus a margin; it stays 0 for a type drawHeader does not handle.
     */
    int smallerDimension;

    /**
     * The finished card, owned by the activity; it is recycled when a new card replaces it or in
     * onDestroy, and save and share read it.
     */
    private Bitmap tempBitmap = null;

    /**
     * Entity found in loadData: a Friend, Group, PublicAccount, DepartmentEntity or CorpInfoEntity
     * by type; drawHeader casts it back using the same type test.
     */
    Object mObject = null;

    /**
     * Set only for groups; when above zero, drawQRCode narrows the name area and draws the
     * e_flag_icon after the name.
     */
    int corpId = 0;

    /**
     * Load callbacks: loadData fills content, name, mObject, corpId and, for companies,
     * headBitmap; loadFinish turns them into an encoding request.
     */
    private final DataLoadListener mUITask = new DataLoadListener() {

        @Override
        public void loadData(int id) {
            // 0000 is an octal literal equal to 0, the value of LOAD_OBJ_ID.
            if (id == 0000) {
                switch (mChatType) {
                    case 1:
                        // 自己
                        if (mChatImid == AccountUtil.getInstance().getNowUser().imid) {
                            content = QrCodeLogic.getInstance().buildQrUrl(mChatType, mChatImid, AccountUtil.getInstance().getNowUser().account);
                            name = AccountUtil.getInstance().getNowUser().getDisplayName();
                        } else {
                            Friend obj = ContactManager.getInstance().getFriend(mChatImid);
                            // When the friend is unknown, content stays null and name stays empty.
                            if (obj != null) {
                                content = QrCodeLogic.getInstance().buildQrUrl(mChatType, mChatImid, obj.baiduId);
                                name = obj.getSubtitle();
                            }
                            // Stored even when null, so drawHeader repeats the lookup itself.
                            mObject = obj;
                        }
                        break;
                    case 2:
                        // The cached group supplies the URL and name; it is then reread from the
                        // database by gid, and that copy, if any, overrides corpId and refreshes
                        // GroupCache.
                        Group groupData = GroupLogic.getInstance().getGroup(mChatImid);
                        if (groupData != null) {
                            content = QrCodeLogic.getInstance().buildQrUrl(mChatType, mChatImid, groupData.groupName);
                            name = groupData.getDisplayName();
                            corpId = groupData.corpId;
                            long gid = groupData.gid;
                            groupData = GroupLogic.getInstance().getGroupFromDb(gid);
                            if (null != groupData) {
                                corpId = groupData.corpId;
                                GroupCache.getInstance().putGroup(groupData);
                            }
                        }
                        // groupData now holds the database copy, so mObject is null whenever the
                        // database read returned null, even if the cached group existed.
                        mObject = groupData;
                        break;
                    case 7:
                        PublicAccount publicAccount = PublicAccountLogic.getInstance().getCachedPublicAccount(mChatImid);
                        if (publicAccount != null) {
                            content = QrCodeLogic.getInstance().buildQrUrl(mChatType, mChatImid, publicAccount.getName());
                            name = publicAccount.getSubtitle();
                        }
                        mObject = publicAccount;
                        break;
                    case 643:
                        // For 643 only the name is loaded here because content came from the
                        // intent; the cast and call need getRootDepartment to return a
                        // DepartmentEntity.
                        mObject = EmployeeLogic.getInstance().getRootDepartment();
                        name = ((DepartmentEntity) mObject).getDepartmentName();
                        break;
                    case 644:
                        // The company logo is loaded into headBitmap here, because drawHeader
                        // clears headBitmap for every type except 644.
                        mObject = CorpLogic.getInstance().getCurrentCorp();
                        name = ((CorpInfoEntity) mObject).getCorpAbbr();
                        headBitmap = ImageLoaderManager.getInstance().loadBitmapSync(((CorpInfoEntity) mObject).getLogo());
                        break;
                    default:
                        break;
                }
            }

        }

        @Override
        public void loadFinish(int id) {
            if (id == 0000) {
                // scale must be set before drawHeader, which uses it to compute smallerDimension.
                scale = getResources().getDisplayMetrics().density;
                // drawHeader runs before the encoding request because the encoder needs
                // smallerDimension.
                drawHeader();
                try {
                    // The shortened URL, not content, is what gets encoded; the result flag is not
                    // checked, so url is passed on as given.
                    ShortUrlLogic.shortenUrl(content, new ShortUrlLogic.ShortUrlCallback() {
                        @Override
                        public void onShortUrl(boolean result, String url) {
                            // The encoder is reached through MdcManager's protocol interpreter and
                            // returns the bitmap through QrBitmapResult.
                            MdcManager.getInstance().getProtocolInterpreter().create(QrService.class).encodeAsBitmap(QrCodeGen.this, url, smallerDimension, scale, new QrBitmapResult() {
                                @Override
                                public void onResult(Bitmap bitmap) {
                                    // The bitmap travels as a Message on mUiHandler, so drawQRCode
                                    // runs on the thread that created the activity.
                                    Message msg = new Message();
                                    msg.obj = bitmap;
                                    mUiHandler.sendMessage(msg);
                                }
                            });
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(QrCodeGen.this, R.string.qr_gen_fail, Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    /**
     * Weakly bound handler, so a queued QR result does not keep a finished activity alive.
     */
    final Handler mUiHandler = new WeakActivityHandler(this);

    /**
     * Avatar bitmap: for 644 filled in loadData, then replaced by drawHeader with a circular copy,
     * which drawQRCode draws and recycles.
     */
    Bitmap headBitmap = null;

    /**
     * Receives the encoder result; a missing message or bitmap is ignored, which leaves the image
     * view empty.
     */
    void handleMessage(Message msg) {
        if (msg == null) {
            return;
        }
        Bitmap bitmap = (Bitmap) msg.obj;
        if (bitmap == null) {
            return;
        }
        drawQRCode(bitmap);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.qr_code_gen;
    }

    @Override
    protected void initView(Context context) {
        qrCodeGenImage = (ImageView) findViewById(R.id.qr_code_gen_image);
        naviBar = (NaviBar) findViewById(R.id.navibar_layout);
        naviBar.setForwardVisibility(View.VISIBLE);
    }

    @Override
    protected void initParam(Context context) {
        // Both extras default to -1, which marks a missing extra.
        mChatType = getIntent().getIntExtra("type", -1);
        mChatImid = getIntent().getLongExtra("imid", -1);
        if (mChatType == -1 || mChatImid == -1) {
            finish();
        }
        // Reported for every type; types 1 and 2 also send a type-specific event below.
        StatEventReportUtil.reportQrGen(String.valueOf(mChatImid));
        switch (mChatType) {
            case 1:
                StatEventReportUtil.reportQrGenDouble(String.valueOf(mChatImid));
                naviBar.setTitle(getResources().getString(R.string.qr_gen_title));
                break;
            case 2:
                StatEventReportUtil.reportQrGenGroup(String.valueOf(mChatImid));
                naviBar.setTitle(getResources().getString(R.string.qr_gen_title_group));
                break;
            case 7:
                naviBar.setTitle(getResources().getString(R.string.qr_gen_title_public_account));
                break;
            case 643:
                // Department and company cards take their QR content from the caller and get the
                // menu icon, because their forward button opens a share or save menu.
                content = getIntent().getStringExtra("content");
                naviBar.setTitle(getResources().getString(R.string.corp_card_qrcode));
                naviBar.setForwardImg(R.drawable.friend_data_title_right_btn_selector);
                break;
            case 644:
                content = getIntent().getStringExtra("content");
                naviBar.setTitle(getResources().getString(R.string.corp_card_qrcode));
                naviBar.setForwardImg(R.drawable.friend_data_title_right_btn_selector);
                break;
            default:
                break;
        }
        // Starts the load whose callbacks are mUITask; the QR image only appears after both
        // callbacks and the encoder have finished.
        DataLoader.getInstance().loadWithCallback(this, LOAD_OBJ_ID, mUITask);
    }

    @Override
    protected Handler initHandler() {
        // No handler is given to the base class; QR results arrive through mUiHandler instead.
        return null;
    }

    @Override
    protected void initListener(Context context) {
        // Types 643 and 644 get a two-item menu where position 0 shares and position 1 saves, so
        // the order of staff_invite_by_qrcode must match; other types save straight away.
        if (mChatType == 643 || mChatType == 644) {
            naviBar.setForwardListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogLogic.getInstance().showListDialog(QrCodeGen.this, getString(R.string.staff_invite_qrcode),
                            getResources().getStringArray(R.array.staff_invite_by_qrcode), new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    switch (position) {
                                        case 0:
                                            shareQrCodeToFriend();
                                            break;
                                        case 1:
                                            saveQrCodeToAlbum();
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            });
                }
            });
        } else {
            naviBar.setForwardListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveQrCodeToAlbum();
                }
            });
        }
    }

    /**
     * Picks the QR size and builds a circular avatar for the card by type, first trying a bundled
     * drawable, then a local file, then a default drawable.
     */
    void drawHeader() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            finish();
            return;
        }
        Display display = wm.getDefaultDisplay();
        Point outSize = new Point();
        display.getSize(outSize);
        int width = outSize.x;
        int height = outSize.y;
        // A zero screen size closes the activity.
        if (width == 0 || height == 0) {
            finish();
        }
        // use the smaller screen side
        if (width >= height) {
            width = height;
        }
        // Reset so that a type not handled below leaves the encoder size at 0.
        smallerDimension = 0;
        // Only the company logo loaded in loadData survives; every other type rebuilds the avatar
        // from scratch.
        if (mChatType != 644) {
            headBitmap = null;
        }
        // Target avatar height in pixels: 108 for department and company cards, the chat_head
        // dimension otherwise.
        int headSize = 108;
        if (mChatType == 644 || mChatType == 643) {
            headSize = 108;
        } else {
            headSize = getResources().getDimensionPixelSize(R.dimen.chat_head);
        }
        if (mChatType == 1 && mChatImid == AccountUtil.getInstance().getNowUser().imid) {
            // Person cards keep a 50 dp margin; at width 1080 and scale 3 the QR side is 1080 -
            // 150 = 930 px.
            smallerDimension = (int) (width - 50 * scale);
            String headName = AccountUtil.getInstance().getNowUser().head;
            String hh = "";
            if (headName != null && headName.length() > 0) {
                // The head hash is the file name before the first dot, so "abc.png" gives "abc";
                // an empty or null head gives "" and falls through to the file and default checks.
                String head[] = headName.split("\\.");
                if (head.length >= 1) {
                    hh = head[0];
                }
            }
            if (HeaderDrawableLookup.containsHeaderHash(hh)) {
                Integer resource = HeaderDrawableLookup.getHeaderDrawable(hh);
                // A mutable ARGB_8888 copy, so the later recycle acts on this copy and not on the
                // drawable's own bitmap.
                headBitmap = ((BitmapDrawable) HiApplication.context.getResources().getDrawable(resource)).getBitmap().copy(Bitmap.Config.ARGB_8888, true);
            } else {
                // Without a bundled match, the avatar is loaded from the local file named by
                // prependPrefix5, scaled to headSize, only if that file exists.
                String headpath = UrlPrefixer.prependPrefix5(headName);
                File headfile = new File(headpath);
                if (headfile.exists()) {
                    headBitmap = ImageUtils.loadScaledBitmap(headpath, headSize, Bitmap.Config.RGB_565);
                }
            }
            if (headBitmap == null) {
                // Default online head icon when neither a drawable nor a file was found.
                headBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_headicon_online);
            }
        } else if (mChatType == 1 && mChatImid != AccountUtil.getInstance().getNowUser().imid) {
            smallerDimension = (int) (width - 50 * scale);
            Friend obj = null;
            // Reuses the Friend loaded in loadData and looks it up again only if that was null.
            if (mObject != null) {
                obj = (Friend) mObject;
            }
            if (obj == null) {
                obj = ContactManager.getInstance().getFriend(mChatImid);
            }
            if (obj != null) {
                String headName = obj.head;
                String hh = "";
                if (headName != null && headName.length() > 0) {
                    String head[] = headName.split("\\.");
                    if (head.length >= 1) {
                        hh = head[0];
                    }
                }
                if (HeaderDrawableLookup.containsHeaderHash(hh)) {
                    Integer resource = HeaderDrawableLookup.getHeaderDrawable(hh);
                    headBitmap = ((BitmapDrawable) HiApplication.context.getResources().getDrawable(resource)).getBitmap().copy(Bitmap.Config.ARGB_8888, true);
                } else {
                    String headpath = UrlPrefixer.prependPrefix5(headName);
                    File headfile = new File(headpath);
                    if (headfile.exists()) {
                        headBitmap = ImageUtils.loadScaledBitmap(headpath, headSize, Bitmap.Config.RGB_565);
                    }
                }
            }
            if (headBitmap == null) {
                headBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_headicon_online);
            }
        } else if (mChatType == 2) {
            // Groups, public accounts, departments and companies use a 65 dp margin; at width 1080
            // and scale 3 that gives 1080 - 195 = 885 px.
            smallerDimension = (int) (width - 65 * scale);
            Group groupData = null;
            if (mObject != null) {
                groupData = (Group) mObject;
            }
            if (groupData == null) {
                groupData = GroupLogic.getInstance().getGroup(mChatImid);
            }
            if (groupData != null) {
                corpId = groupData.corpId;
                // The group head name is normalized before the hash is taken, then follows the
                // same drawable-then-file order as person heads.
                String headName = Group.normalizeHeadName(groupData.head);
                String hh = "";
                if (headName != null && headName.length() > 0) {
                    String head[] = headName.split("\\.");
                    if (head.length >= 1) {
                        hh = head[0];
                    }
                }
                if (HeaderDrawableLookup.containsHeaderHash(hh)) {
                    Integer resource = HeaderDrawableLookup.getHeaderDrawable(hh);
                    headBitmap = ((BitmapDrawable) HiApplication.context.getResources().getDrawable(resource)).getBitmap().copy(Bitmap.Config.ARGB_8888, true);
                } else {
                    String headpath = UrlPrefixer.prependPrefix5(headName);
                    File headfile = new File(headpath);
                    if (headfile.exists()) {
                        headBitmap = ImageUtils.loadScaledBitmap(headpath, headSize, Bitmap.Config.RGB_565);
                    }
                }
            }
            // Group fallback: a cached text avatar keyed by gid and display name is copied; if
            // none is cached, a new text avatar of size hw_1 is made; an empty name or missing
            // group gets the default group icon.
            if (headBitmap == null) {
                if (groupData != null) {
                    String gName = Group.getDisplayName(groupData.remark, groupData.groupName);
                    if(!TextUtils.isEmpty(gName)){
                        final long groupGid = groupData.gid;
                        final String imgCacheKey = groupGid + "@11@" + gName;

                        Bitmap avatar = ImageLoader2.getInstance().getCachedBitmap(imgCacheKey);
                        if (avatar != null) {
                            headBitmap = avatar.copy(Bitmap.Config.ARGB_8888, true);
                        } else {
                            int avatarSize2 = (int) getResources().getDimension(R.dimen.hw_1);
                            headBitmap = ImageUtils.createTextAvatar(groupGid, gName, avatarSize2, avatarSize2);
                        }
                    }else{
                        headBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_headicon_group);
                    }
                } else {
                    headBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_headicon_group);
                }
            }
        } else if (mChatType == 7) {
            smallerDimension = (int) (width - 65 * scale);
            PublicAccount obj = null;
            if (mObject != null) {
                obj = (PublicAccount) mObject;
            }
            if (obj == null) {
                obj = PublicAccountLogic.getInstance().getCachedPublicAccount(mChatImid);
            }
            if (obj != null) {
                // The public account avatar file is named by the md5 of its status text plus
                // ".png" under PUBLIC_ACCOUNT_HEAD_PATH; if that file is missing, the default
                // public icon is used.
                String imageKey = obj.getStatusText();
                String hash = StringUtil.md5Hex(imageKey);
                String cookiePath = Constant.PUBLIC_ACCOUNT_HEAD_PATH + hash + ".png";
                File file = new File(cookiePath);
                if (file.exists()) {
                    headBitmap = ImageUtils.decodeSampledBitmap(cookiePath, 1);
                } else {
                    headBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_headicon_public);
                }
            }
            if (headBitmap == null) {
                headBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_headicon_public);
            }
        } else if (mChatType == 643) {
            smallerDimension = (int) (width - 65 * scale);
            // The department avatar is keyed by the md5 of the current user's corp id, checked
            // first among bundled drawables and then as a local png.
            String rootDepartId = AccountUtil.getInstance().getNowUser().getCorpId() + "";

            String hash = StringUtil.md5(rootDepartId);
            if (hash != null) {
                if (HeaderDrawableLookup.containsHeaderHash(hash)) {
                    Integer resource = HeaderDrawableLookup.getHeaderDrawable(hash);
                    headBitmap = ((BitmapDrawable) HiApplication.context.getResources().getDrawable(resource)).getBitmap().copy(Bitmap.Config.ARGB_8888, true);
                } else {
                    String headpath = UrlPrefixer.prependPrefix5(hash + ".png");
                    File headfile = new File(headpath);
                    if (headfile.exists()) {
                        headBitmap = ImageUtils.loadScaledBitmap(headpath, headSize, Bitmap.Config.RGB_565);
                    }
                }
            }
            if (headBitmap == null) {
                headBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_headicon_online);
            }
        } else if (mChatType == 644) {
            smallerDimension = (int) (width - 65 * scale);
            // The default company logo is used only when the logo load in loadData produced
            // nothing.
            if (headBitmap == null) {
                headBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_corp_logo);
            }
        }

        // Scales the avatar uniformly so its height becomes headSize, with the width keeping its
        // aspect, e.g. 216x216 with headSize 108 scales by 0.5 to 108x108; then it is cropped to a
        // circle of radius hw_1 / 2, and the two intermediate bitmaps are recycled.
        if (headBitmap != null) {
            float headh = headBitmap.getHeight();
            float headw = headBitmap.getWidth();
            Matrix matrix = new Matrix();
            matrix.postScale((float) headSize / headh, (float) headSize / headh);
            Bitmap temp = Bitmap.createBitmap(headBitmap, 0, 0, (int) headw, (int) headh, matrix, true);
            Bitmap circleBitmap = ImageUtils.cropToCircle(temp,(int) (getResources().getDimension(R.dimen.hw_1) / 2));
            if (headBitmap != null) {
                headBitmap.recycle();
                headBitmap = null;
            }
            temp.recycle();
            temp = circleBitmap;
            headBitmap = temp;
        }
    }

    /**
     * Composes the card: a canvas 12 px wider than the QR and taller by avatar height + gap + 32,
     * with the QR at (6,6) on a white rounded panel with a grey border, a centre logo, a divider,
     * the avatar bottom-left and two text lines beside it.
     */
    private void drawQRCode(Bitmap bitmap) {
        Bitmap mid = headBitmap;
        if (mid == null) {
            if ("com.baidu.hi.duenergy".contains("duenergy")) {
                mid = BitmapFactory.decodeResource(getResources(), R.drawable.qr_mid_duenergy);
            } else {
                mid = BitmapFactory.decodeResource(getResources(), R.drawable.qr_mid);
            }
        }
        if (bitmap != null) {
            if (qrCodeGenImage != null) {
                // Frees the view's previous drawing cache before the new card is drawn.
                Bitmap old = qrCodeGenImage.getDrawingCache();
                if (old != null) {
                    old.recycle();
                }
                Paint paint = new Paint();
                // gap is 11.666667 dp in pixels; at scale 3 that is 35 px.
                int gap = (int) (11.666667f * scale);
                Bitmap qrMid;
                Canvas canvas;
                try {
                    // Example: a QR of 885 px, an avatar of 108 and a gap of 35 give 897 x (885 +
                    // 108 + 35 + 32) = 897 x 1060; if memory runs out, a failure toast is shown
                    // and nothing is drawn.
                    qrMid = Bitmap.createBitmap(bitmap.getWidth() + 12, bitmap.getHeight() + headBitmap.getHeight() + gap + 32, Bitmap.Config.ARGB_8888);
                } catch (OutOfMemoryError e) {
                    CommonUtils.runGcIfOldVm();
                    Toast.makeText(this, R.string.qr_gen_fail, Toast.LENGTH_LONG).show();
                    return;
                }
                // Transparent fill so the area outside the rounded corners stays clear.
                qrMid.eraseColor(Color.TRANSPARENT);
                canvas = new Canvas(qrMid);
                qrCodeGenImage.setImageBitmap(qrMid);
                if (headBitmap != null) {
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    paint.setColor(Color.WHITE);
                    paint.setFlags(Paint.ANTI_ALIAS_FLAG);
                    RectF rectFull = new RectF();
                    // The panel is 1 px smaller than the canvas on each axis so the rounded rect
                    // fits inside it.
                    rectFull.set(0, 0, bitmap.getWidth() + 11, bitmap.getHeight() + headBitmap.getHeight() + gap + 31);
                    canvas.drawRoundRect(rectFull, 6 * scale, 6 * scale, paint);
                    qrCodeGenImage.setImageBitmap(qrMid);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(0xFFCCCCCC);
                    paint.setStrokeWidth(2);
                    RectF rectLine = new RectF();
                    rectLine.set(0, 0, bitmap.getWidth() + 11, bitmap.getHeight() + headBitmap.getHeight() + gap + 31);
                    canvas.drawRoundRect(rectLine, 6 * scale, 6 * scale, paint);
                    qrCodeGenImage.setImageBitmap(qrMid);
                    // Offset 6 on both axes centres the QR within the 12 px of extra width.
                    canvas.drawBitmap(bitmap, 6, 6, null);
                    qrCodeGenImage.setImageBitmap(qrMid);
                    // 往中间添加logo
                    float mleft = (bitmap.getWidth() - mid.getWidth()) / 2 + 5;
                    float mtop = (bitmap.getHeight() - mid.getHeight()) / 2 + 5;

                    // Department and company cards get a white rounded pad 5 px wider than the
                    // logo on every side.
                    if (mChatType == 643 || mChatType == 644) {
                        paint.setStyle(Paint.Style.FILL);
                        paint.setColor(0xFFFFFFFF);
                        RectF rect = new RectF(mleft - 5, mtop - 5, mid.getWidth() + mleft + 5, mid.getHeight() + mtop + 5);
                        canvas.drawRoundRect(rect, 15, 15, paint);
                    }
                    // mid is usually the same bitmap as headBitmap, so the circular avatar appears
                    // both at the centre and below the code.
                    canvas.drawBitmap(ImageUtils.toRoundedCorners(mid, 5), mleft, mtop, null);
                    qrCodeGenImage.setImageBitmap(qrMid);
                    // 画吸附在二维码下面的线段
                    paint.setColor(0xFFCCCCCC);
                    paint.setStrokeWidth(1);
                    // Divider 1 px below the QR, inset by m_4 at both ends.
                    float px4 = getResources().getDimension(R.dimen.m_4);
                    canvas.drawLine(0 + px4, bitmap.getHeight() + 1, bitmap.getWidth() + 12 - px4, bitmap.getHeight() + 1, paint);
                    qrCodeGenImage.setImageBitmap(qrMid);
                    // Avatar sits gap pixels from the left edge and gap pixels below the QR.
                    canvas.drawBitmap(headBitmap, gap, bitmap.getHeight() + gap, null);
                    qrCodeGenImage.setImageBitmap(qrMid);
                    mid.recycle();

                    // 画头像右边的文字
                    paint.setStyle(Paint.Style.FILL);
                    // First text line: name in the f_2 size and c_2 colour, sans-serif,
                    // anti-aliased.
                    paint.setTextSize(getResources().getDimension(R.dimen.f_2));
                    paint.setColor(getResources().getColor(R.color.c_2));
                    paint.setTextAlign(Paint.Align.LEFT);
                    paint.setTypeface(Typeface.SANS_SERIF);
                    paint.setAntiAlias(true);

                    Bitmap bmp = null;
                    int width = 0;

                    // Text width left beside the avatar is QR width minus avatar width minus three
                    // gaps, less the flag width for company groups; e.g. 885 - 108 - 105 = 672 px.
                    if (this.corpId > 0) {
                        Drawable d = getResources().getDrawable(R.drawable.e_flag_icon);
                        bmp = ((BitmapDrawable) d).getBitmap();
                        width = bitmap.getWidth() - headBitmap.getWidth() - gap * 3 - d.getIntrinsicWidth();
                    } else {
                        width = bitmap.getWidth() - headBitmap.getWidth() - gap * 3;
                    }

                    String scropName = this.name;
                    // Drops trailing characters until the name fits; if anything was cut, it
                    // appends "..." and keeps trimming until name plus "..." fits. The result is
                    // written back into name.
                    while (paint.measureText(this.name) > width) {
                        this.name = this.name.substring(0, this.name.length() - 1);
                    }
                    if (this.name.length() < scropName.length()) {
                        String ellipsized = this.name + "...";
                        while (paint.measureText(ellipsized) > width) {
                            this.name = this.name.substring(0, this.name.length() - 1);
                            ellipsized = this.name + "...";
                        }
                        this.name = ellipsized;
                    }

                    // Name baseline is 30 dp below the QR bottom, starting two gaps right of the
                    // avatar's width.
                    canvas.drawText(this.name, headBitmap.getWidth() + gap + gap, bitmap.getHeight() + 30 * scale, paint);

                    // The measured width of the drawn name places the flag right after it, at
                    // avatar width + 3 gaps + fw, 1.5 gaps below the QR.
                    int fw = (int) paint.measureText(this.name);

                    if (this.corpId > 0) {
                        canvas.drawBitmap(bmp, fw + (headBitmap.getWidth() + gap * 3), bitmap.getHeight() + gap * 1.5f, null);
                    }
                    qrCodeGenImage.setImageBitmap(qrMid);


                    // Second line in the smaller f_3 size and c_3 colour, 20 dp below the name;
                    // its text depends on type, and the person text includes the app name.
                    paint.setTextSize(getResources().getDimension(R.dimen.f_3));
                    paint.setTypeface(Typeface.DEFAULT);
                    paint.setColor(getResources().getColor(R.color.c_3));
                    paint.setAntiAlias(true);
                    if (mChatType == 1) {
                        canvas.drawText(getResources().getString(R.string.qr_gen_scan_p, ApplicationInfoUtil.getAppName(this)), headBitmap.getWidth() + gap + gap,
                                bitmap.getHeight() + 30 * scale + 20 * scale, paint);
                        qrCodeGenImage.setImageBitmap(qrMid);
                    } else if (mChatType == 2) {
                        canvas.drawText(getResources().getString(R.string.qr_gen_scan_g), headBitmap.getWidth() + gap + gap,
                                bitmap.getHeight() + 30 * scale + 20 * scale, paint);
                        qrCodeGenImage.setImageBitmap(qrMid);
                    } else if (mChatType == 7) {
                        canvas.drawText(getResources().getString(R.string.qr_gen_scan_pa), headBitmap.getWidth() + gap + gap,
                                bitmap.getHeight() + 30 * scale + 20 * scale, paint);
                        qrCodeGenImage.setImageBitmap(qrMid);
                    } else if (mChatType == 643 || mChatType == 644) {
                        canvas.drawText(getResources().getString(R.string.qr_gen_scan_corp), headBitmap.getWidth() + gap + gap,
                                bitmap.getHeight() + 30 * scale + 20 * scale, paint);
                        qrCodeGenImage.setImageBitmap(qrMid);
                    }
                }
                qrCodeGenImage.setImageBitmap(qrMid);

                // The new card replaces and recycles the old one; the QR and avatar bitmaps are
                // recycled because their pixels are now copied into qrMid.
                if (tempBitmap != null) {
                    tempBitmap.recycle();
                    tempBitmap = null;
                }
                tempBitmap = qrMid;
                bitmap.recycle();
                if (headBitmap != null) {
                    headBitmap.recycle();
                    headBitmap = null;
                }
            } else {
                // Without an image view the encoded bitmap is simply freed.
                bitmap.recycle();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Frees the composed card when the activity ends.
        if (tempBitmap != null) {
            tempBitmap.recycle();
            tempBitmap = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch goes through the base class's dispatchTouchProcess.
        return dispatchTouchProcess(ev);
    }

    @Override
    protected void checkFling(int code) {
        // Code 4 closes the activity; all other codes are ignored.
        switch (code) {
            case 4:
                finish();
                break;

            default:
                break;
        }
    }

    /**
     * Shares the card: writes tempBitmap as a quality-100 JPEG, then on the thread pool names it
     * by its file md5 and compresses it; a type-1 result is forwarded as an image message. Nothing
     * happens before a card exists or if the write fails.
     */
    void shareQrCodeToFriend() {

        ImageCompressor.CompressCallback compressCallback = new ImageCompressor.CompressCallback() {
            @Override
            public void onResult(int compressedType, ImageCompressedResult compressedResult) {
                LogUtil.i(TAG, "onOperateFinish->resultCode:" + compressedType);
                switch (compressedType) {
                    case 1:
                        if(compressedResult != null && compressedResult.bitmap != null
                                && StringUtil.isNotBlank(compressedResult.md5)){
                            // Only the md5 fields are needed from here on, so the compressed
                            // bitmap is recycled at once.
                            compressedResult.bitmap.recycle();
                            ChatInformation chatInformation;
                            chatInformation = new ChatInformation();
                            // Display type 3 with the md5 as thumbnail URL makes the forwarded
                            // item an image message built from the uploaded file's hash.
                            chatInformation.setDisplayMsgType(3);
                            final String md5Str = compressedResult.md5;
                            chatInformation.setThumbnailUrl(md5Str);
                            // For a full image, the xlarge md5 and size are carried in the
                            // sharedTitle and serverTime fields.
                            if(compressedResult.isFullImage) {
                                chatInformation.setSharedTitle(compressedResult.xlargeMd5);
                                chatInformation.setServerTime(compressedResult.xlargeSize);
                            }
                            List<ChatInformation> messageInfoList = new ArrayList<>();
                            messageInfoList.add(chatInformation);
                            MessageLogic.getInstance().forwardMessages(QrCodeGen.this, messageInfoList, false);
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        final Bitmap tempBitmap = this.tempBitmap;
        if (this.tempBitmap != null) {
            // File name is the current millis, a dash and a random double below 1000, so two saves
            // in the same millisecond still get different names.
            final String path = Constant.IMAGE_SAVE_PATH + System.currentTimeMillis() + "-" + Math.random() * 1000 + ".jpg";
            if (ImageUtils.saveBitmap(tempBitmap, path, 100, Bitmap.CompressFormat.JPEG)) {
                    final File imageFile = new File(path);
                    if (imageFile.exists()) {
                    ThreadPoolManager.getInstance().addTask(new Runnable() {
                            @Override
                            public void run() {
                        final String md5Fname = FileUtil.getFileMd5(path);
                        final String filename = md5Fname + ".jpg";
                        LogUtil.i(TAG, "filename:" + filename);
                        ImageCompressor.compressWithCallback(true, imageFile.length(), false, path, filename, compressCallback);
                            }
                        });
                    }
                }
            }
        }

    /**
     * Saves the card as a quality-100 JPEG, broadcasts a media-scanner request for the file and
     * toasts the result; a successful save is reported. Nothing happens before a card exists.
     */
    void saveQrCodeToAlbum() {
        if (qrCodeGenImage != null) {
            Bitmap tempBitmap = this.tempBitmap;
            if (this.tempBitmap != null) {
                String path = Constant.IMAGE_SAVE_PATH + System.currentTimeMillis() + "-" + Math.random() * 1000 + ".jpg";
                if (ImageUtils.saveBitmap(tempBitmap, path, 100, Bitmap.CompressFormat.JPEG)) {
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri uri = Uri.fromFile(new File(path));
                    intent.setData(uri);
                    sendBroadcast(intent);
                    Toast.makeText(this, R.string.qr_gen_save_success, Toast.LENGTH_LONG).show();
                    StatEventReportUtil.reportQrGenSave(mChatImid + "");
                } else {
                    Toast.makeText(this, R.string.qr_gen_save_fail, Toast.LENGTH_LONG).show();
                }
            }
        }
    }


    /**
     * Forwards messages to the activity only while it is still reachable; messages that arrive
     * after it has been collected are dropped.
     */
    private static class WeakActivityHandler extends Handler {

        private final WeakReference<QrCodeGen> activityRef;

        WeakActivityHandler(final QrCodeGen activity) {
            activityRef = new WeakReference<QrCodeGen>(activity);
        }

        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);

            final QrCodeGen activity = activityRef.get();
            if (activity != null) {
                activity.handleMessage(msg);
            }
        }
    }
}
