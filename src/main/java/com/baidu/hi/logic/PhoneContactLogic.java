/*
 * Keeps the user's phone-contact cloud list in memory as a map from uuid to cloud list item. The
 * map is filled from the local cloud storage table for that list type. Add, delete and modify
 * requests go through the cloud list protocol with a 5000 ms callback. Each positive request id is
 * mapped to the uuid it concerns, and onListResponse uses that id to update the map and send UI
 * events. Sync replies reload the map from the database. The lookup methods read the map first and
 * fall back to querying the database directly. findContactWithFallback then falls back to device
 * contacts.
 */
package com.baidu.hi.logic;

import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import com.alibaba.fastjson.JSON;
import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.bean.command.ProtocolCommand;
import com.baidu.hi.bean.response.BaseResponse;
import com.baidu.hi.cloud.bean.CloudListItem;
import com.baidu.hi.cloud.channel.CloudListProtocol;
import com.baidu.hi.cloud.channel.CloudListProtocolChannel;
import com.baidu.hi.cloud.channel.CloudSyncListener;
import com.baidu.hi.cloud.command.Command;
import com.baidu.hi.cloud.command.error.ListAppendRequest;
import com.baidu.hi.cloud.command.error.ListItemDeleteRequest;
import com.baidu.hi.cloud.command.response.ListAppendResponse;
import com.baidu.hi.cloud.command.response.ListChangeNotifyResponse;
import com.baidu.hi.cloud.command.response.ListItemDeleteResponse;
import com.baidu.hi.cloud.command.response.ListItemModifyResponse;
import com.baidu.hi.cloud.command.response.ListResponse;
import com.baidu.hi.cloud.command.response.ListSyncResponse;
import com.baidu.hi.cloud.db.CloudStorageDBUtil;
import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.eapp.event.GetHiPhoneContactEvent;
import com.baidu.hi.eapp.logic.CorpLogic;
import com.baidu.hi.entity.Contact;
import com.baidu.hi.entity.json.PhoneContactEntity;
import com.baidu.hi.net.CommandReceiver;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.LogUtil;
import com.baidu.hi.utils.ThreadPoolManager;
import com.baidu.hi.utils.UIEvent;
import com.baidu.hi.voice.utils.PhoneContacts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 通讯录的同步逻辑
 */
public class PhoneContactLogic implements CloudSyncListener, CommandReceiver {
    /**
     * TAG
     */
    private static final String TAG = "PhoneContactLogic";

    /**
     * 实例
     */
    private static volatile PhoneContactLogic instance;

    /**云同步协议*/
    private final CloudListProtocol cloudSync = CloudListProtocolChannel.getInstance();

    /**map key为id,value为entity*/
    private final Map<String, CloudListItem> contactsByUuid;
    /**
     * Request id to uuid for add, delete and modify calls still awaiting a reply. An entry is
     * removed when a reply with that seq arrives. A reply whose seq is not here is ignored.
     */
    private final Map<Integer, String> uuidByRequestId;

    /**
     * 构造函数
     */
    private PhoneContactLogic() {
        // Registers under the name "PhoneContactLogic" so cloud list responses reach
        // onListResponse.
        cloudSync.addListener("PhoneContactLogic", this);
        contactsByUuid = new ConcurrentHashMap<>();
        uuidByRequestId = new ConcurrentHashMap<>();
    }

    /**
     * 单例模式生成实例
     */
    public static PhoneContactLogic getInstance() {
        // Double-checked locking on a volatile field. The constructor, and so the listener
        // registration, runs once.
        if (instance == null) {
            synchronized (PhoneContactLogic.class) {
                if (instance == null) {
                    instance = new PhoneContactLogic();
                }
            }
        }
        return instance;
    }

    /**
     * 发起云同步
     */
    public void startListSync() {
        // 发起同步请求
        LogUtil.d(TAG, "PhoneContactSync::startListSync");
        // Asks for a sync of the phone-contact list type only. The map is rebuilt later, when the
        // final ListSyncResponse arrives.
        cloudSync.sendListSync(Command.ListType.PHONE_CONTACT.getType());
    }

    /**
     * 添加通讯录人员
     *
     * @param entity
     */
    public void addPhoneContact(PhoneContactEntity entity) {
        LogUtil.d(TAG, "PhoneContactSync::addPhoneContact");

        // The create time is server time, not device time. The uuid made below becomes the item's
        // unique id and the key used when the reply arrives.
        entity.setCreateTime(ServerTimeLogic.getInstance().getServerTime());
        List<CloudListItem> items = new ArrayList<>();
        CloudListItem item = new CloudListItem();
        String uuid = UUID.randomUUID().toString();
        item.setUniqueId(uuid);
        item.setData(JSON.toJSONString(entity));
        items.add(item);
        // The new item is not put into contactsByUuid here. It joins the map only after a
        // successful append reply, and only if the item is then found in the database.
        int req = cloudSync.sendListAppendWithCallback(Command.ListType.PHONE_CONTACT.getType(), items, this, 5000L);
        // A request id of 0 or less is not recorded, so any reply to it is not matched to this
        // uuid.
        if (req > 0) {
            uuidByRequestId.put(req, uuid);
        }
    }

    /**
     * 移除通讯录人员
     *
     * @param uuid
     */
    public void removePhoneContact(String uuid) {
        LogUtil.d(TAG, "PhoneContactSync::removePhoneContact");
        List<CloudListItem> items = new ArrayList<>();
        CloudListItem item;
        // Only a uuid already in the map can be deleted. The map entry stays until the delete
        // reply reports success.
        if ((item = contactsByUuid.get(uuid)) != null) {
            items.add(item);
            int req = cloudSync.sendListItemDeleteWithCallback(Command.ListType.PHONE_CONTACT.getType(), items, this, 5000L);
            if (req > 0) {
                uuidByRequestId.put(req, uuid);
            }
        }
    }

    /**
     * 修改通讯录联系人信息
     *
     * @param uuid
     * @param entity
     */
    public void modifyPhoneContact(String uuid, PhoneContactEntity entity) {
        LogUtil.d(TAG, "PhoneContactSync::modifyPhoneContact");
        List<CloudListItem> items = new ArrayList<>();
        CloudListItem item = contactsByUuid.get(uuid);
        // A null entity or an uncached uuid sends nothing.
        if (entity != null && item != null) {
            // The cached item's data is replaced in place before the request is sent.
            item.setData(JSON.toJSONString(entity));
            items.add(item);
            int req = cloudSync.sendListItemModifyWithCallback(Command.ListType.PHONE_CONTACT.getType(), items, this, 5000L);
            if (req > 0) {
                uuidByRequestId.put(req, uuid);
            }
        }
    }

    /**
     * 更新联系人拨打时间，更新最后排序时间
     *
     * @param contact
     */
    public void modifyPhoneContactLastCallTime(Contact contact) {
        LogUtil.d(TAG, "PhoneContactSync::modifyPhoneContactLastCallTime");
        // A contact whose uuid is not cached returns here with its sort key unchanged.
        CloudListItem item = contactsByUuid.get(contact.getUuid());// 修改最后拨打时间
        if (item == null) {
            return;
        }
        // The contact passed in is changed too. Its sort key becomes server time, and the same
        // value is sent as the last call time.
        contact.setSortKey(ServerTimeLogic.getInstance().getServerTime());// 设置最后排序时间为服务器时间
        List<CloudListItem> items = new ArrayList<>();

        PhoneContactEntity entity = new PhoneContactEntity();
        entity.setName(contact.getName());
        entity.setCellphone(contact.getCellphone());
        entity.setCompany(contact.getCompany());
        entity.setDepartment(contact.getDepartment());
        entity.setEmail(contact.getEmail());
        entity.setTelphone(contact.getTelphone());
        entity.setComment(contact.getComment());
        // The create time is copied from the contact so the rebuilt JSON keeps it.
        entity.setCreateTime(contact.getCreateTime());
        entity.setLastCallTime(contact.getSortKey());
        item.setData(JSON.toJSONString(entity));
        items.add(item);
        int req = cloudSync.sendListItemModifyWithCallback(Command.ListType.PHONE_CONTACT.getType(), items, this, 5000L);
        if (req > 0) {
            uuidByRequestId.put(req, contact.getUuid());
        }
    }

    @Override
    public void onListResponse(BaseResponse response) {
        if (response instanceof ListResponse) {
            ListResponse listResponse = (ListResponse) response;
            // Replies for other list types are ignored entirely. For this type, the stored
            // has-contacts flag is refreshed on every reply.
            if (Command.ListType.PHONE_CONTACT.getType().equals(listResponse.listType)) {
                LogUtil.d(TAG, "receivedMessage:" + listResponse.toString());
                //保存是否有电话通讯录
                saveHasPhoneContactPreference();
                if (listResponse instanceof ListSyncResponse) {
                    // 回包处理，还有更多数据时不做处理
                    if (listResponse.statusCode != Command.StatusCode.USER_LIST_RESULT_EXIST_MORE) {
                        reloadContacts(listResponse.statusCode == Command.StatusCode.USER_LIST_RESULT_SUCCESS);
                    }
                } else if (listResponse instanceof ListItemDeleteResponse) {
                    // The uuid comes from the request map. On success the cached entry is dropped
                    // and status 0 is sent; otherwise status -1 is sent with the uuid.
                    String uuid = uuidByRequestId.remove(listResponse.seq);
                    if (uuid != null && !uuid.isEmpty()) {
                        if (listResponse.statusCode == Command.StatusCode.USER_LIST_RESULT_SUCCESS) {
                            contactsByUuid.remove(uuid);
                            notifyContactStatus(uuid, 0);
                        } else {
                            notifyContactStatus(uuid, -1);
                        }
                    }
                } else if (listResponse instanceof ListAppendResponse) {
                    String uuid = uuidByRequestId.remove(listResponse.seq);
                    if (uuid != null && !uuid.isEmpty()) {
                        switch (listResponse.statusCode) {
                            case USER_LIST_RESULT_SUCCESS:
                                // The appended item is read back from the cloud storage table by
                                // list type and uuid. If no row is found, the map is not updated
                                // and nothing is sent.
                                CloudListItem item = CloudStorageDBUtil.getInstance().findOneWhere("list_type=? and _id=?",
                                        new String[]{listResponse.listType, uuid});
                                if (item != null) {
                                    PhoneContactEntity entity = JSON.parseObject(item.getData(), PhoneContactEntity.class);
                                    contactsByUuid.put(uuid, item);
                                    notifyPhoneContactEntity(entity, 0);
                                }
                                break;
                            // Codes: 0 success, -2 when the list holds too many items, -1 for any
                            // other failure.
                            case USER_LIST_RESULT_ITEM_TOO_MORE:
                                notifyPhoneContactEntity(null, -2);
                                break;
                            default:
                                notifyPhoneContactEntity(null, -1);
                                break;
                        }
                    }
                } else if (listResponse instanceof ListChangeNotifyResponse) {
                    ListChangeNotifyResponse resp = (ListChangeNotifyResponse) listResponse;
                    // Any change notice starts a new sync. Success also sends an immediate
                    // list-changed event, before the sync reply comes.
                    cloudSync.sendListSync(resp.listType);
                    if (listResponse.statusCode == Command.StatusCode.USER_LIST_RESULT_SUCCESS) {
                        notifyContactsChanged(0);
                    }
                } else if (listResponse instanceof ListItemModifyResponse) {
                    String uuid = uuidByRequestId.remove(listResponse.seq);
                    if (uuid != null && !uuid.isEmpty()) {
                        switch (listResponse.statusCode) {
                            case USER_LIST_RESULT_SUCCESS:
                                // As with append, the modified item is re-read from the table.
                                // Success sends the rebuilt Contact; failure sends null with -1.
                                CloudListItem item = CloudStorageDBUtil.getInstance().findOneWhere("list_type=? and _id=?",
                                        new String[]{listResponse.listType, uuid});
                                if (item != null) {
                                    PhoneContactEntity entity = JSON.parseObject(item.getData(), PhoneContactEntity.class);
                                    contactsByUuid.put(uuid, item);
                                    notifyContactUpdate(toContactEntity(uuid,entity), 0);
                                }
                                break;
                            default:
                                notifyContactUpdate(null, -1);
                                break;
                        }
                    }
                }
            }
        }
    }

    @WorkerThread
    private void reloadContacts(boolean force) {
        // The live map is passed in, so a reload clears and refills the shared cache.
        loadContacts(force, contactsByUuid);
    }

    @WorkerThread
    private void loadContacts(boolean force, Map<String, CloudListItem> lookup) {
        // When force is false and the map already has entries, nothing is read and no event is
        // sent. Otherwise the map is cleared, refilled by unique id, and a change event is sent
        // even if the query returned null.
        if (force || lookup.isEmpty()) {
            lookup.clear();
            List<CloudListItem> items = CloudStorageDBUtil.getInstance().queryByListType(Command.ListType.PHONE_CONTACT.getType());
            if (items != null) {
                for (CloudListItem item : items) {
                    lookup.put(item.getUniqueId(), item);
                }
            }
            notifyContactsChanged(0);
        }
    }

    /**
     * 触发列表变化消息
     * @param statusCode
     */
    void notifyContactsChanged(int statusCode) {
        // An empty uuid with this code marks a whole-list change, not a single contact.
        UIEvent.getInstance().sendStringWithArg(131136, "", statusCode);
    }

    /**
     * 触发通讯录列表更新状态
     * @param uuid
     * @param statusCode
     */
    void notifyContactStatus(String uuid, int statusCode) {
        // Every delete reply sends both codes, carrying the uuid and the status.
        UIEvent.getInstance().sendStringWithArg(131136, uuid, statusCode);
        UIEvent.getInstance().sendStringWithArg(131137, uuid, statusCode);
    }

    /**
     * 触发通讯录单项列表信息变更
     * @param entity
     * @param statusCode
     */
    void notifyContactUpdate(Contact entity, int statusCode) {
        // The uuid sent is empty when entity is null, as on a failed modify.
        UIEvent.getInstance().sendStringWithArg(131136, entity != null ? entity.getUuid() : "", statusCode);
        UIEvent.getInstance().sendObjectWithArg(131138, entity, statusCode);
    }

    /**
     * 触发通讯录增加列表信息
     * @param entity
     * @param statusCode
     */
    void notifyPhoneContactEntity(PhoneContactEntity entity, int statusCode) {
        // Sent with the same code as the other list events but with an entity object, or null on
        // failure.
        UIEvent.getInstance().sendObjectWithArg(131136, entity, statusCode);
    }

    @Override
    public void onResponse(BaseResponse response, ProtocolCommand request) {

    }

    @Override
    public void onTimeout(ProtocolCommand request) {
        // Only append and delete timeouts show a toast. A modify timeout is silent, and its
        // request-map entry stays.
        if (request instanceof ListAppendRequest ||
                request instanceof ListItemDeleteRequest) {
            CommonUtils.showToast(R.string.time_out);
        }
    }

    @Override
    public List<String> getKeys() {
        // Returns null, not a list of keys.
        return null;
    }

    /**
     * 取得所有联系人
     *
     * @return 所有联系人
     */
    public List<Contact> getAllContacts() {
        // Only contacts with at least one cellphone are returned. Iterating the concurrent map's
        // keys tolerates changes made by other threads.
        List<Contact> des = new ArrayList<>();
        Iterator<String> iterator = contactsByUuid.keySet().iterator();
        while (iterator.hasNext()) {
            String uuid = iterator.next();
            CloudListItem item = contactsByUuid.get(uuid);
            if (item != null) {
                PhoneContactEntity entity = JSON.parseObject(item.getData(), PhoneContactEntity.class);
                if (entity.getCellphone() != null && entity.getCellphone().length > 0) {
                    des.add(toContactEntity(uuid, entity));
                }
            }
        }
        // When the map gives no contacts, the table is queried directly. The map is not filled
        // from that result.
        if (des.size() == 0) {// 如果联系人列表为空时，再次进行获取尝试
            List<CloudListItem> items1 = CloudStorageDBUtil.getInstance().queryByListType(Command.ListType.PHONE_CONTACT.getType());
            for (CloudListItem item : items1) {
                PhoneContactEntity entity = JSON.parseObject(item.getData(), PhoneContactEntity.class);
                if (entity.getCellphone() != null && entity.getCellphone().length > 0) {
                    des.add(toContactEntity(item.getUniqueId(), entity));
                }
            }
        }
        return des;
    }

    /**
     * 通讯录进行排序
     * @param contacts
     * @return
     */
    public List<Contact> sortContacts(List<Contact> contacts) {
        // Sorts the given list in place by pinyin name. A null or empty argument returns a new
        // empty list instead.
        if (contacts != null && contacts.size() != 0) {
            Collections.sort(contacts, new Comparator<Object>() {
                @Override
                public int compare(Object object, Object t1) {
                    return compareContacts((Contact) object, (Contact) t1);
                }

                public int compareContacts(Contact o1, Contact o2) {
                    return o1.getPinyinName().compareTo(o2.getPinyinName());
                }
            });
        } else {
            contacts = new ArrayList<>();
        }
        return contacts;
    }

    /**
     * 查找联系人
     * @param cellphone
     * @return
     */
    public Contact findContactByPhone(@NonNull String cellphone) {
        // The cached pass compares only each contact's first cellphone, and only for an exact
        // match.
        Iterator<String> iterator = contactsByUuid.keySet().iterator();
        while (iterator.hasNext()) {
            String uuid = iterator.next();
            CloudListItem item = contactsByUuid.get(uuid);
            if (item == null) {
                continue;
            }
            PhoneContactEntity entity = JSON.parseObject(item.getData(), PhoneContactEntity.class);

            if (entity.getCellphone() != null && entity.getCellphone().length > 0 && cellphone.equals(entity.getCellphone()[0])) {
                return toContactEntity(uuid, entity);
            }
        }

        // 如果按照方式一的时候没有查到这个电话，此时再按照方式二进行查找，确保结果的正确性
        List<CloudListItem> items1 = CloudStorageDBUtil.getInstance().queryByListType(Command.ListType.PHONE_CONTACT.getType());
        // The table pass matches any of a contact's cellphones exactly. For example, a contact
        // with numbers ["111", "222"] searched by "222" is missed above but found here.
        for (CloudListItem item : items1) {
            PhoneContactEntity entity = JSON.parseObject(item.getData(), PhoneContactEntity.class);
            if (entity != null && entity.getCellphone() != null) {
                List<String> cellPhones = Arrays.asList(entity.getCellphone());
                if (cellPhones != null && cellPhones.contains(cellphone)) {
                    return toContactEntity(item.getUniqueId(), entity);
                }
            }
        }
        return null;
    }

    /**
     * 查找联系人
     * @param cellphone
     * @return
     */
    public Contact findContactWithFallback(String cellphone) {
        Contact value = findContactByPhone(cellphone);
        if (value == null) {
            // When neither the cache nor the table matches, the device's own contacts are
            // searched.
            value = PhoneContacts.findContact(HiApplication.getInstance(), cellphone);
        }
        return value;
    }

    /**
     * 查找联系人
     * @param cellphone
     * @return
     */
    public List<Contact> searchContactsByPhone(String cellphone) {
        List<Contact> value = new ArrayList<>();
        List<CloudListItem> items1 = CloudStorageDBUtil.getInstance().queryByListType(Command.ListType.PHONE_CONTACT.getType());
        // Reads the table directly, not the map, and matches substrings. Searching "1234" finds
        // "5551234".
        for (CloudListItem item : items1) {
            PhoneContactEntity entity = JSON.parseObject(item.getData(), PhoneContactEntity.class);
            if (entity != null && entity.getCellphone() != null) {
                String[] cellPhones = entity.getCellphone();
                for (String phone: cellPhones) {
                   // The break adds a contact at most once, even if several of its numbers match.
                   if (phone.contains(cellphone)) {
                       value.add(toContactEntity(item.getUniqueId(), entity));
                       break;
                   }
                }
            }
        }
        return value;
    }

    /**
     * 判断自己是否上传通讯录
     * @return true:已上传 false:未上传
     */
    public static boolean hasPhoneContacts() {
        // Returns false whenever a current corp exists, whatever the table holds.
        if (!CorpLogic.getInstance().hasCurrentCorp()) {
            List<CloudListItem> items = CloudStorageDBUtil.getInstance().queryByListType(Command.ListType.PHONE_CONTACT.getType());
            return items.size() > 0;
        }
        return false;
    }

    /**
     * 保存否上传通讯的标志位
     */
    public void saveHasPhoneContactPreference() {
        List<CloudListItem> items1 = CloudStorageDBUtil.getInstance().queryByListType(Command.ListType.PHONE_CONTACT.getType());
        LogUtil.d(TAG, "setMemberHasPhoneContact:: " + items1.size());
        // Stores true when the table has at least one phone-contact item for this list type.
        PreferenceUtil.setVoipTopMgrHasPhoneContact(items1.size() > 0);

    }

    /**
     * 发送事件 是否有电话通讯录
     */
    public void postPhoneContactEvent(){
        // The database check runs on a pool thread, and its result is posted as a bus event.
        ThreadPoolManager.getInstance().submitTask(new Runnable() {
            @Override
            public void run() {
                HiApplication.getInstance().postBusEvent(new GetHiPhoneContactEvent(hasPhoneContacts()));
            }
        });
    }

    /**
     * Carries the uuid, name, numbers, company, department, email, comment and telephone only.
     * Create time and last call time are not copied into the Contact.
     */
    private Contact toContactEntity(String uuid, PhoneContactEntity entity){
        return new Contact(uuid,entity.getName(),entity.getCellphone(), entity.getCompany(),entity.getDepartment(),
                entity.getEmail(), entity.getComment(), entity.getTelphone());

    }

}
