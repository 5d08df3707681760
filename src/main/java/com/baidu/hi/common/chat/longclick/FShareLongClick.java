/*
 * Long-press handler for file-share messages. For a non-system message with a share file, it
 * verifies the processing file, builds forward, cloud-forward and reply items, and, when the file
 * has an id, waits for Eapp extensions before showing the popup. Delete and more are appended only
 * at display time, in showFShareMenu. A chosen row with an EappEntity tag runs an Eapp action; any
 * other row runs the plain type action.
 */
package com.baidu.hi.common.chat.longclick;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.baidu.hi.R;
import com.baidu.hi.common.chat.action.ClickDispatcher;
import com.baidu.hi.common.chat.listitem.BaseChatItem;
import com.baidu.hi.eapp.entity.EappEntity;
import com.baidu.hi.eapp.entity.json.EappExtensionEntity;
import com.baidu.hi.eapp.logic.EappLogic;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.file.fileshare.FShareFile;
import com.baidu.hi.file.transfer.FShareLogic;
import com.baidu.hi.logic.ChatPopupLogic;
import com.baidu.hi.logic.SharePermissionLogic;
import com.baidu.hi.menu.LongClickMenuBuilder;
import com.baidu.hi.utils.BusinessReport;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.LogUtil;

import java.util.Map;

class FShareLongClick extends BaseLongClick {

    FShareLongClick(Context context, BaseChatItem listItem) {
        super(context, listItem);
    }

    @Override
    public boolean onLongClick(final View v) {
        final FShareFile fSharefile = chatInformation.getFileShareFile();
        // A null share file or a system message ends here with no menu.
        if (null != fSharefile) {
            if (!chatInformation.isSystemMsg()) {
            	// Called ahead of buildFShareMenu, which then reads the message's sent status and
            	// the file id.
            	FShareLogic.getInstance().verifyProcessingFile(fSharefile, chatInformation);
                final LongClickMenuBuilder menuBuilder = buildFShareMenu(chatInformation, fSharefile);

                // Without a file id no extensions are loaded, so the menu is shown directly
                // without extension names.
                if (fSharefile.fileId != null) {
                	EappLogic.getInstance().loadExtensionsAsync(new EappLogic.ExtensionLoadCallback() {
                		@Override
                		public void onExtensionsLoaded(Map<EappEntity, EappExtensionEntity> extensionMap) {
                			EappLogic.getInstance().fillExtensionNames(menuBuilder, extensionMap);
                			showFShareMenu(v, menuBuilder, fSharefile);
                		}
                		
                		@Override
                		public void onExtensionsEmpty() {
                			showFShareMenu(v, menuBuilder, fSharefile);
                		}
                	});
                } else {
                	showFShareMenu(v, menuBuilder, fSharefile);
                }
            }
        }

        // Returns false whether the menu was shown, is still waiting for extensions, or was never
        // built.
        return false;
    }
    
    void showFShareMenu(final View v, final LongClickMenuBuilder leftMenu, final FShareFile fSharefile) {
    	// Appended here rather than in buildFShareMenu, so delete and more are added after the
    	// extension step has run. Delete needs an emoji message or a send-ok status; more is added
    	// every time.
    	if (chatInformation.isEmojiMsg() || chatInformation.isSendOk()) {
            leftMenu.addDeleteItem();
        }
        leftMenu.addMoreItem();

        final String[] menuItems = leftMenu.getLabels();
        final Integer[] iconIds = leftMenu.getIconIds();
        final Integer[] types = leftMenu.getTypes();
        final Object[] extras = leftMenu.getTags();

        //防止其他错误，导致的长按菜单为空，生成菜单失败
        if(0 == types.length || null == menuItems || 0 == menuItems.length){
            return;
        }

        ChatPopupLogic.getInstance().show(context,
                v,
                listItem.getChatListView(),
                menuItems,
                iconIds,
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        // Report code 7 identifies this listener; position indexes types and
                        // extras in step with the shown labels.
                        BusinessReport.reportMsgOperation(7, types[position]);
                        if(null == fSharefile) {
                            CommonUtils.showReusableToast(R.string.fshare_detail_open_fail);
                            LogUtil.e("LeftFShareMessageOnLongClick", "ChatListViewAdpater::initFShareListener::ChatListItem::onItemClick::fSharefile == null");
                        } else {
                            if (extras[position] instanceof EappEntity) {
                                new ClickDispatcher()
                                        .createEappAction(types[position], context, listItem,
                                                (EappEntity) extras[position])
                                        .onClick();
                            } else {
                                new ClickDispatcher()
                                        .createAction(types[position], context, listItem)
                                        .onClick();
                            }
                        }
                    }
                }
        );
    }
    
    /**
     * Builds the items that do not depend on extensions. Card messages get forward and recall only
     * when sentStatus is 1, and nothing for other statuses; non-card messages always get forward.
     */
    private LongClickMenuBuilder buildFShareMenu(ChatInformation chatInfo, FShareFile fShareFile) {
    	LongClickMenuBuilder leftMenu = new LongClickMenuBuilder(context);
        if (chatInfo.isCardMsg()) {
            switch (chatInfo.sentStatus) {
                case 1:
                    //添加转发
                    leftMenu.addForwardItem()
                    .addRecallItem();
                    break;

                default:
                    break;
            }
        } else {
            leftMenu.addForwardItem();
        }
        
        // The last clause amounts to: an emoji message, or sent status 1. Example: a non-emoji
        // file with status 2 gets no cloud item even with permission and a file id, while the same
        // file with status 1 gets it.
        if (SharePermissionLogic.getInstance().isAgentAllowed(
        		SharePermissionLogic.getInstance().getSdurl())
        		&& null != fShareFile.fileId
                && (chatInformation.isEmojiMsg() 
                	|| chatInformation.getSentStatus() == 1 && !chatInformation.isEmojiMsg())) {
            leftMenu.addForwardToCloudItem();
        }

        if (chatInformation.isNotSystemMsg()) {
            leftMenu.addReplyItem();
        }
        
        return leftMenu;
    }
}
