/*
 * Keeps the state of one current conference and a history of conferences stored in the database,
 * and wraps the blocking native conference calls behind network, login and host checks. Public
 * request methods validate on the caller's thread. They then either run a native call directly or
 * queue a FutureTask on the shared thread pool, whose static do* helpers log exceptions and always
 * clear the pool's call list. Status events go through conferenceStatusChange into
 * updateConferenceStatus, which edits a clone of the current conference and hands it to save; save
 * merges members with the stored record, writes it and makes it the new current conference.
 * startConference and endConferenceBlock share the single conferenceTask slot, which is cleared
 * when that task finishes or is cancelled.
 */
package com.jaltalin.linkus.service.conference;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import com.jaltalin.linkus.nativecode.YlsConference;
import com.jaltalin.linkus.nativecode.ManagerTask;
import com.jaltalin.linkus.service.base.YlsBaseManager;
import com.jaltalin.linkus.service.base.vo.ResultVo;
import com.jaltalin.linkus.service.call.YlsCallManager;
import com.jaltalin.linkus.service.callback.ConferenceCallback;
import com.jaltalin.linkus.service.callback.RequestCallback;
import com.jaltalin.linkus.service.conference.vo.ConferenceMemberVo;
import com.jaltalin.linkus.service.conference.vo.ConferenceVo;
import com.jaltalin.linkus.service.log.LogUtil;
import com.jaltalin.linkus.service.login.YlsLoginManager;
import com.jaltalin.linkus.service.wcdb.DatabaseManager;
import com.jaltalin.linkus.utils.BetterAsyncTask;
import com.jaltalin.linkus.utils.CommonUtil;
import com.jaltalin.linkus.utils.NetWorkUtil;
import com.jaltalin.linkus.utils.ThreadPoolManager;
import com.jaltalin.linkus.yls.sdk.R;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.FutureTask;
import java.util.regex.Pattern;

public class YlsConferenceManager {

    /**
     * Created lazily by getInstance with double-checked locking; volatile so another thread never
     * reads a reference to an instance whose construction it cannot yet see.
     */
    public volatile static YlsConferenceManager instance;

    /**
     * Cache of the stored conferences, refilled and sorted by getConferenceList and set to null by
     * clearCache; it is never null right after getConferenceList returns.
     */
    public ArrayList<ConferenceVo> conferenceList;
    /**
     * The one start or end task in flight; it is set back to null in onPostExecute and in both
     * onCancelled overloads, and while it is non-null startConference and endConferenceBlock build
     * no new task and call executeOnExecutor2 on the existing one.
     */
    public BetterAsyncTask<Void, Void, ResultVo> conferenceTask;
    /**
     * Current conference; setConferenceVo stores CommonUtil.deepClone of its argument rather than
     * the argument itself, and save replaces it after every write.
     */
    public ConferenceVo conferenceVo;
    /**
     * Listener for status changes and exceptions; it may be null, and every call site checks it
     * before use.
     */
    public ConferenceCallback conferenceCallback;
    /**
     * Milliseconds on the System.currentTimeMillis scale, used as the base of getCountDownTime.
     */
    public long endConferenceTime = 0L; //结束会议室 的 时间

    public static YlsConferenceManager getInstance() {
        // The outer check skips the lock once the instance exists; the inner check stops two
        // threads that both passed the outer one from creating two instances.
        if (instance == null) {
            synchronized (YlsConferenceManager.class) {
                if (instance == null) {
                    instance = new YlsConferenceManager();
                }
            }
        }
        return instance;
    }

    /**
     * Always rereads the database instead of returning the cache; synchronized so concurrent
     * callers do not interleave their reassignments of conferenceList.
     */
    public synchronized ArrayList<ConferenceVo> getConferenceList() {
        ArrayList<ConferenceVo> result = (ArrayList<ConferenceVo>) DatabaseManager.getInstance().getDatabase().getConferenceDao().getAllConferences();
        if (CommonUtil.isListNotEmpty(result)) {
            for (ConferenceVo vo : result) {
                // string2List is applied to every row read here, the counterpart of
                // members2JsonStr, which save calls before each insert.
                vo.string2List();
            }
        }
        conferenceList = result;
        if (CommonUtil.isListNotEmpty(conferenceList)) {
            // Sorted by ConferenceVo's own natural order; a null or empty query result is replaced
            // by a fresh empty list so callers never receive null.
            Collections.sort(conferenceList);
        } else {
            conferenceList = new ArrayList<>();
        }
        return conferenceList;
    }

    public ConferenceVo getConferenceVo() {
        return conferenceVo;
    }

    public void setEndConferenceTime(long endConferenceTime) {
        this.endConferenceTime = endConferenceTime;
    }

    public long getCountDownTime() {
        // Milliseconds left in a 10-second window after endConferenceTime; an end time 4000 ms ago
        // gives 10000 - 4000 = 6000, the value turns negative once the window has passed, and with
        // endConferenceTime still 0 it is a large negative number.
        return endConferenceTime + 10 * 1000 - System.currentTimeMillis();
    }

    public ConferenceVo getConferenceVoById(String id) {
        // Returns null when no row has this id; otherwise the row with string2List applied, as
        // getConferenceList does.
        ConferenceVo conferenceVo = DatabaseManager.getInstance().getDatabase().getConferenceDao().getByConferenceId(id);
        if (conferenceVo == null) {
            return null;
        }
        conferenceVo.string2List();
        return conferenceVo;
    }

    public void setConferenceCallback(Context context, ConferenceCallback conferenceCallback) {
        // Replaces any earlier callback; passing null stops all status and exception events.
        this.conferenceCallback = conferenceCallback;
    }

    public void setConferenceVo(ConferenceVo vo) {
        // A null argument clears the current conference; otherwise CommonUtil.deepClone(vo) is
        // stored, so the field never holds the caller's reference itself.
        if (vo == null) {
            this.conferenceVo = null;
        } else {
            this.conferenceVo = (ConferenceVo) CommonUtil.deepClone(vo);
        }
    }

    public void clearCache() {
        // Only drops the cache; the next getConferenceList call reloads it from the database.
        conferenceList = null;
    }

    public void deleteConferenceLog(String conferenceId) {
        // The database row is deleted first; getConferenceList then reloads the cache, and any
        // entry still carrying this id is removed from it.
        LogUtil.w("deleteConferenceLog conferenceId:" + conferenceId);
        DatabaseManager.getInstance().getDatabase().getConferenceDao().deleteByConferenceId(conferenceId);
        if (CommonUtil.isListNotEmpty(getConferenceList())) {
            int index = -1;
            for (int i = 0; i < conferenceList.size(); i++) {
                if (conferenceList.get(i).getConferenceId().equals(conferenceId)) {
                    index = i;
                    break;
                }
            }
            if (index > -1) {
                conferenceList.remove(index);
            }
        }
    }

    public void deleteAllConferenceLog() {
        // Clears the table only; conferenceList keeps its old contents until getConferenceList or
        // clearCache runs.
        LogUtil.w("deleteAllConferenceLog");
        DatabaseManager.getInstance().getDatabase().getConferenceDao().deleteAllConferences();
    }

    public void save(ConferenceVo conferenceVo) {
        // Merges the caller's members with the stored ones and makes the result current. memberVos
        // is held aside because the record's list may be replaced by the merged list before
        // insert, while the current conference must end up with only these members.
        List<ConferenceMemberVo> memberVos = conferenceVo.getMemberList();
        ConferenceVo dao = getConferenceVoById(conferenceVo.getConferenceId());
        if (dao == null) {
            // Only a conference with no stored row gets updateTime set, as
            // System.currentTimeMillis in string form; an existing one keeps whatever updateTime
            // the caller's object already holds.
            conferenceVo.setUpdateTime(System.currentTimeMillis() + "");
        } else {
            List<String> originalNumbers = new ArrayList<>();
            // Copy of the stored members, so the removals and appends below do not touch dao's own
            // list.
            List<ConferenceMemberVo> daoMemberVos = new ArrayList<>(dao.getMemberList());
            if (CommonUtil.isListNotEmpty(daoMemberVos)) {
                // 把原列表的号码提取
                for (ConferenceMemberVo item : dao.getMemberList()) {
                    originalNumbers.add(item.getNumber());
                }
                // 在原列表中移除重复了的
                List<ConferenceMemberVo> removeList = new ArrayList<>();
                for (ConferenceMemberVo memberVo : memberVos) {
                    String number = memberVo.getNumber();
                    // A stored member whose number also appears in the new list is dropped so it
                    // is not listed twice. For example, stored numbers [101, 102, 103] and new
                    // members [102, 104] put the stored 102 into removeList.
                    if (originalNumbers.indexOf(number) != -1) {
                        for (ConferenceMemberVo tmp : daoMemberVos) {
                            if (Objects.equals(tmp.getNumber(), number)) {
                                removeList.add(tmp);
                            }
                        }
                    }
                }
                if (CommonUtil.isListNotEmpty(removeList)) {
                    daoMemberVos.removeAll(removeList);
                }
            }
            // New members are appended after the remaining stored ones, so the example above
            // becomes [101, 103, 102, 104], with the most recent members at the end.
            daoMemberVos.addAll(memberVos);
            // Caps the history at 9 by dropping entries from the front; with 12 entries subList(0,
            // 3) is removed, leaving the 9 most recently appended.
            if (daoMemberVos.size() > 9) {
                daoMemberVos.removeAll(daoMemberVos.subList(0, daoMemberVos.size() - 9));
            }
            conferenceVo.setMemberList(daoMemberVos);
        }

        // Called right before insert so the record's stored form reflects the member list just
        // set; reads undo this with string2List.
        conferenceVo.members2JsonStr();
        Long id = DatabaseManager.getInstance().getDatabase().getConferenceDao().insertConference(conferenceVo);
        // The returned row id is written back onto the record, and through setConferenceVo below
        // it reaches the current conference.
        conferenceVo.setId(id);

        // 当前会议室信息只保留当前的参会人员，不重复保存
        addNullMember(memberVos);
        conferenceVo.setMemberList(memberVos);
        // The current conference becomes the just-saved record carrying the caller's members plus
        // any placeholder, not the merged history.
        setConferenceVo(conferenceVo);
    }

    public void conferenceStatusChange(Context context, String conferenceId, String number, int status) {
        // Returns at once; the update and the callback run later on the shared pool through
        // handlerCall.
        FutureTask<Void> futureTask = new FutureTask<>(() -> {
            try {
                LogUtil.w("===============doConferenceStatusChange=================");
                LogUtil.w("doConferenceStatusChange  会议室状态     conferenceId==" + conferenceId + "  number==" + number + "  status==" + status + "  (status: 0.响铃 1.进入会议室 2.离开会议室 3.静音 4.取消静音 5.未接来电通知 6.异常掉线通知)");
                // Local state is updated before the callback, so a listener that reads
                // getConferenceVo already sees the new status.
                updateConferenceStatus(conferenceId, number, status);
                if (conferenceCallback != null) {
                    conferenceCallback.onConferenceStatusChange(conferenceId, number, status);
                }
            } catch (Exception e) {
                LogUtil.e(e, "doConferenceStatusChange");
            } finally {
                // Runs in finally so the pool's call list is cleared even when the update or the
                // listener throws.
                ThreadPoolManager.getInstance().clearCallList();
            }
            return null;
        });
        ThreadPoolManager.getInstance().handlerCall(futureTask);
    }

    public void updateConferenceStatus(String conferenceId, String number, int status) {
        // Edits newVo, obtained from CommonUtil.deepClone, and commits it only through save at the
        // end.
        ConferenceVo newVo = (ConferenceVo) CommonUtil.deepClone(conferenceVo);
        // The event cannot be applied with no current conference, a different conference id or an
        // empty member list. If it concerns this user's own extension the listener gets
        // onConferenceException(null); events for other numbers are dropped.
        if (newVo == null || !conferenceId.equals(newVo.getConferenceId()) || !CommonUtil.isListNotEmpty(newVo.getMemberList())) {
            if (Objects.equals(YlsLoginManager.getInstance().getMyExtension(), number)) {
                if (conferenceCallback != null) {
                    conferenceCallback.onConferenceException(null);
                }
            }
            return;
        }
        List<ConferenceMemberVo> members = newVo.getMemberList();
        // Placeholders are removed first so the lookup and the append below work on real members;
        // save adds the placeholder back.
        removeNullMember(members);
        ConferenceMemberVo currentMember = null;
        for (ConferenceMemberVo vo : members) {
            if (vo.getNumber().equals(number)) {
                currentMember = vo;
                break;
            }
        }
        // An unknown number gets a new member. A number containing a dot takes the second
        // dot-separated segment as its original number, so "9.1005" gives realNumber "1005".
        if (currentMember == null) {
            String realNumber = number;
            if (number.contains(".")) {
                realNumber = number.split("\\.")[1];
            }
            currentMember = new ConferenceMemberVo(number, realNumber, status, false);
        }
        int index = indexOfMember(members, number);
        switch (status) {
            // Status 2 removes the member, except the host and this user's own extension, which
            // stay listed and keep their previous status.
            case 2:
                String myNumber = YlsLoginManager.getInstance().getMyExtension();
                if (!Objects.equals(newVo.getAdmin(), number) && !Objects.equals(myNumber, number)) {
                    if (index > -1) {
                        members.remove(index);
                    }
                }
                break;
            default:
                // Any other non-negative status is stored on the member, and 3 and 4 also set and
                // clear the mute flag. A negative status changes nothing on an existing member.
                if (status >= 0) {
                    currentMember.setStatus(status);
                    if (status == 3) {
                        currentMember.setMute(true);
                    } else if (status == 4) {
                        currentMember.setMute(false);
                    }
                }
                // A member not yet in the list is appended only while its status is below 2, so a
                // new member first reported with 3 is built but not added.
                if (index == -1 && currentMember.getStatus() < 2) {
                    members.add(currentMember);
                }
                break;
        }
        LogUtil.i("updateConferenceStatus conferenceVo:%s", newVo.toString());
        // save merges newVo with the stored record and makes the result the current conference.
        save(newVo);
    }

    public void updateAllConferenceStatusInThread() {
        // Queues a ManagerTask built with this manager on the shared pool and returns at once.
        FutureTask<Void> futureTask = new FutureTask<>(new ManagerTask(2, this));
        ThreadPoolManager.getInstance().handlerCall(futureTask);
    }

    /**
     * Static entry point that runs the full status refresh on the given manager with exceptions
     * logged and the call list cleared.
     */
    public static Void runUpdateAllConferenceStatus(YlsConferenceManager manager) {
        return manager.updateAllConferenceStatusSilently();
    }

    private Void updateAllConferenceStatusSilently() {
        // Exceptions are only logged, never rethrown to the pool thread, and clearCallList runs in
        // finally on every path.
        try {
            updateAllConferenceStatus("yes");
        } catch (Exception e) {
            LogUtil.e(e, "updateAllConferenceStatus");
        } finally {
            ThreadPoolManager.getInstance().clearCallList();
        }
        return null;
    }

    public void updateAllConferenceStatus(String requestFlag) {
        // Runs only while a current conference exists and its getInMeeting value is 1.
        if (conferenceVo == null) return;
        if (conferenceVo.getInMeeting() != 1) return;

        String conferenceId = getConferenceVo().getConferenceId();
        int code = -1;
        String info;
        int retry = 0;
        // Up to three attempts: a non-null result from checkNetworkAndLogin, a null native result
        // or a non-zero code each count as one retry, and the loop ends after the first code 0.
        // Being offline three times yields -1000 each time and ends with nothing saved.
        while (code != 0 && retry < 3) {
            ResultVo resultVo = checkNetworkAndLogin();
            if (resultVo == null) {
                resultVo = YlsConference.getConferenceInfoBlock(conferenceId, requestFlag);
            }
            if (resultVo == null) {
                retry++;
                continue;
            }
            code = resultVo.getCode();
            if (code == 0) {
                info = (String) resultVo.getObject();
            } else {
                retry++;
                continue;
            }

            // The stored record, not the in-memory one, is the base for the refresh; with no row
            // for this id the method returns without saving or notifying.
            ConferenceVo tmpVo = getConferenceVoById(conferenceId);
            if (tmpVo == null) return;
            // Replaces the member list with what the info string describes and marks the record as
            // in meeting before save merges it with the stored members.
            initMemberStatus(tmpVo, info);
            tmpVo.setInMeeting(1);
            save(tmpVo);
            String myNumber = YlsLoginManager.getInstance().getMyExtension();
            List<ConferenceMemberVo> list = tmpVo.getMemberList();
            // Only entries whose original number is this user's extension are reported to the
            // listener; if such an entry shows status 2 the current conference is cleared before
            // the callback.
            for (ConferenceMemberVo vo : list) {
                if (vo.getOriginalNumber().equals(myNumber)) {
                    if (vo.getStatus() == 2) {
                        setConferenceVo(null);
                    }
                    if (conferenceCallback != null) {
                        conferenceCallback.onConferenceStatusChange(tmpVo.getConferenceId(), vo.getOriginalNumber(), vo.getStatus());
                    }
                }
            }
        }
    }

    public void checkConferenceException() {
        int code = -1;
        List<String> confIds = null;
        int retry = 0;
        // Up to three attempts at getConferenceStatusBlock; besides failed checks, null results
        // and non-zero codes, an empty id string also counts as a retry.
        while (code != 0 && retry < 3) {
            ResultVo resultVo = checkNetworkAndLogin();
            if (resultVo == null) {
                resultVo = YlsConference.getConferenceStatusBlock();
            }
            if (resultVo == null) {
                retry++;
                continue;
            }
            code = resultVo.getCode();
            if (code == 0) {
                String idsStr = (String) resultVo.getObject();
                if (TextUtils.isEmpty(idsStr)) {
                    code = -1;
                    retry++;
                } else {
                    confIds = new ArrayList<>();
                    // Ids arrive as one string separated by '-'; a string without '-' becomes a
                    // single id. Arrays.asList gives a fixed-size list, which is only read
                    // afterwards.
                    if (idsStr.contains("-")) {
                        String[] confIdsArr = idsStr.split("-");
                        confIds = Arrays.asList(confIdsArr);
                    } else {
                        confIds.add(idsStr);
                    }
                }
            } else {
                retry++;
            }
        }
        // With no ids after all attempts nothing is reported.
        if (confIds == null || !CommonUtil.isListNotEmpty(confIds)) return;
        // Only the last id is used, so "11-12" selects "12".
        String conferenceId = confIds.get(confIds.size() - 1);
        ConferenceVo tmpConferenceVo = getConferenceVoById(conferenceId);
        // With no row for the id, a new ConferenceVo with only that id is reported; addNullMember
        // returns early on a null or empty list, so it adds a placeholder only if a new
        // ConferenceVo already has members.
        if (tmpConferenceVo == null) {
            tmpConferenceVo = new ConferenceVo();
            tmpConferenceVo.setConferenceId(conferenceId);
            addNullMember(tmpConferenceVo.getMemberList());
        }
        if (conferenceCallback != null) {
            conferenceCallback.onConferenceException(tmpConferenceVo);
        }
    }

    public void initMemberStatus(ConferenceVo vo, String memberStr) {
        LogUtil.w("initMemberStatus memberStr:" + memberStr);
        // Parses '-'-separated entries of the form party:status:flag. For example,
        // "9.1005:1:3-1006:0:4" gives member 9.1005, original number 1005, with status 1 and
        // muted, and member 1006 with status 0 and not muted. Entries without ':' are skipped.
        if (TextUtils.isEmpty(memberStr)) return;
        String[] infoArr = memberStr.split("-");
        if (infoArr.length <= 0) return;

        List<ConferenceMemberVo> members = new ArrayList<>();
        for (String memberStatus : infoArr) {
            if (memberStatus.contains(":")) {
                String[] memberArr = memberStatus.split(":");
                String partyNumber = memberArr[0];
                String number = partyNumber;
                if (number.contains(".")) {
                    number = number.split("\\.")[1];
                }
                int status = Integer.parseInt(memberArr[1]);
                // This user's own entry is always given status 1, whatever the info string says.
                if (number.equals(YlsLoginManager.getInstance().getMyExtension())) {
                    status = 1;
                }
                boolean isMute = memberArr[2].equals("3");
                ConferenceMemberVo memberVo = new ConferenceMemberVo(partyNumber, number, status, isMute);
                members.add(memberVo);
            }
        }
        // indexOfMember matches on getNumber; an index of 0 or -1 leaves the order unchanged.
        int index = indexOfMember(members, vo.getAdmin());   // 主持人放在首位
        if (index > 0) {
            ConferenceMemberVo adminVo = members.remove(index);
            members.add(0, adminVo);
        }
        vo.setMemberList(members);
    }

    /**
     * 如果不够9个人，则最后加一个添加
     */
    public void addNullMember(List<ConferenceMemberVo> list) {
        // A null or empty list is left as is. ADD is appended only when there are fewer than 9
        // entries and the last one has a number, so repeated calls never put two placeholders in a
        // row.
        if (!CommonUtil.isListNotEmpty(list)) return;
        int len = list.size();
        ConferenceMemberVo lastVo = list.get(len - 1);
        if (len < 9 && !TextUtils.isEmpty(lastVo.getNumber())) {
            list.add(new ConferenceMemberVo(ConferenceMemberVo.MemberTag.ADD));
        }
    }

    /**
     * Rebuilds the trailing placeholders for the host view: old ones are removed, then ADD is
     * added under 9 entries and DELETE with more than one entry. len is measured before ADD is
     * added, so 1 member gives [m, ADD], 3 give [m1, m2, m3, ADD, DELETE] and 9 give the nine
     * members plus DELETE.
     */
    public void addNullMemberByAdmin(List<ConferenceMemberVo> list) {
        removeNullMember(list);
        if (!CommonUtil.isListNotEmpty(list)) return;
        int len = list.size();
        ConferenceMemberVo lastVo = list.get(len - 1);
        if (len < 9 && !TextUtils.isEmpty(lastVo.getNumber())) {
            list.add(new ConferenceMemberVo(ConferenceMemberVo.MemberTag.ADD));
        }
        if (len > 1 && !TextUtils.isEmpty(lastVo.getNumber())) {
            list.add(new ConferenceMemberVo(ConferenceMemberVo.MemberTag.DELETE));
        }
    }

    /**
     * 移除空的成员
     */
    public void removeNullMember(List<ConferenceMemberVo> list) {
        if (!CommonUtil.isListNotEmpty(list)) return;
        // Walks backwards so removing an entry does not shift the entries still to be checked; the
        // loop stops before index 0, so the first entry is never removed.
        for (int i = list.size() - 1; i > 0; i--) {
            ConferenceMemberVo memberVo = list.get(i);
            if (TextUtils.isEmpty(memberVo.getNumber())) {
                list.remove(i);
            }
        }
    }

    public final int indexOfMember(List<ConferenceMemberVo> list, String number) {
        // Returns the index of the first entry whose getNumber equals number, or -1 for a null or
        // empty list or no match.
        int index = -1;
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                ConferenceMemberVo vo = list.get(i);
                if (vo.getNumber().equals(number)) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    public final ResultVo checkNetworkAndLogin() {
        // Returns null only when both the network and the login connection are up. Otherwise it
        // returns -1000 for no network, which is checked first, or -2000 when not connected;
        // callers return any non-null result as the error.
        ResultVo resultVo = null;
        if (!NetWorkUtil.isNetworkConnected(YlsBaseManager.getInstance().getContext())) {
            resultVo = new ResultVo(-1000, null);
        } else if (!YlsLoginManager.getInstance().isConnected()) {
            resultVo = new ResultVo(-2000, null);
        }
        return resultVo;
    }

    public final ResultVo checkAdmin() {
        // Returns null when this user's extension equals the current conference's admin, -5000
        // with no current conference and -6000 for any other user.
        if (conferenceVo == null) {
            return new ResultVo(-5000, null);
        }
        if (!Objects.equals(conferenceVo.getAdmin(), YlsLoginManager.getInstance().getMyExtension())) {
            return new ResultVo(-6000, null);
        }
        return null;
    }

    public void startConference(Context context, String name, String[] members, RequestCallback callback) {
        LogUtil.w("startConference:" + name);
        // Returns at once; validation and the native start run in doInBackground, and
        // onPostExecute passes either the result object or the error code to the callback.
        if (conferenceTask == null) {
            conferenceTask = new BetterAsyncTask<Void, Void, ResultVo>() {
                @Override
                public ResultVo doInBackground(Void... voids) {
                    return startConferenceTask(context, name, members);
                }

                @Override
                public void onPostExecute(ResultVo result) {
                    super.onPostExecute(result);
                    if (callback != null) {
                        if (result.getCode() == 0) {
                            callback.onSuccess(result.getObject());
                        } else {
                            callback.onFailed(result.getCode());
                        }
                    }
                    // Clearing the slot lets the next start or end build a fresh task; both cancel
                    // overrides do the same.
                    conferenceTask = null;
                }

                @Override
                public void onCancelled(ResultVo resultVo) {
                    super.onCancelled(resultVo);
                    conferenceTask = null;
                }

                @Override
                public void onCancelled() {
                    super.onCancelled();
                    conferenceTask = null;
                }
            };
        }
        conferenceTask.executeOnExecutor2(ThreadPoolManager.getInstance().getCallPool());
    }

    /**
     * Checks run in order and the first failure wins: a name over 63 UTF-8 bytes gives -3000, a
     * listed character -4000, no members -8000 and more than 9 members -7000. For example, 22
     * three-byte characters make 66 bytes and fail the first check.
     */
    private ResultVo startConferenceTask(Context context, String name, String[] members) {
        // 会议室名称：UTF-8 不超过 63 字节，且不含特殊字符
        Pattern pattern = Pattern.compile("[^:!$()/#;,\\[\\]\"=<>&\\\\'`^%@{}|\\s]*");
        ResultVo resultVo = null;
        if (name.getBytes(StandardCharsets.UTF_8).length > 63) {
            resultVo = new ResultVo(-3000, null);
        } else if (pattern != null && !pattern.matcher(name).matches()) {
            resultVo = new ResultVo(-4000, null);
        }
        if (resultVo != null) {
            return resultVo;
        }

        // 成员不能为空，且不超过 9 个
        if (members == null || members.length == 0) {
            resultVo = new ResultVo(-8000, null);
        } else if (members.length > 9) {
            resultVo = new ResultVo(-7000, null);
        }
        if (resultVo != null) {
            return resultVo;
        }

        // Posted to YlsBaseManager.handler before the network check, so the message is sent even
        // when the start then fails.
        Message msg = new Message();
        msg.what = 1001;
        msg.obj = context;
        YlsBaseManager.handler.sendMessage(msg);

        resultVo = checkNetworkAndLogin();
        if (resultVo == null) {
            resultVo = YlsConference.startConferenceBlock(name, members);
        }
        // On success the current conference, which must already be set through setConferenceVo,
        // gets the returned id and a name, falling back to the conference_conference string when
        // its name is empty, and is then saved.
        if (resultVo.getCode() == 0) {
            String confName = conferenceVo.getName();
            if (TextUtils.isEmpty(confName)) {
                confName = context.getString(R.string.conference_conference);
            }
            String conferenceId = (String) resultVo.getObject();
            conferenceVo.setConferenceId(conferenceId);
            conferenceVo.setName(confName);

            save(conferenceVo);
        }
        return resultVo;
    }

    public void endConferenceBlock(Context context, int callId, ConferenceVo conferenceVo, RequestCallback callback) {
        LogUtil.w("endConferenceBlock callId:%d, conferenceVo:%s", callId, conferenceVo == null ? "null" : conferenceVo.toString());
        // Shares the conferenceTask slot with startConference. On code 0 the call with callId is
        // hung up, the callback gets success and the current conference is cleared; all three
        // steps run only when callback is non-null. A start or end still running keeps its task, so
        // this end gets one of its own, which the one-thread call pool runs after that one.
        if (conferenceTask == null || conferenceTask.getStatus() != BetterAsyncTask.Status.PENDING) {
            conferenceTask = new BetterAsyncTask<Void, Void, ResultVo>() {
                @Override
                public ResultVo doInBackground(Void... voids) {
                    return endConference(conferenceVo);
                }

                @Override
                public void onPostExecute(ResultVo result) {
                    super.onPostExecute(result);
                    if (callback != null) {
                        if (result.getCode() == 0) {
                            YlsCallManager.getInstance().hangUpCall(context, callId);
                            callback.onSuccess(result.getObject());
                            setConferenceVo(null);
                        } else {
                            callback.onFailed(result.getCode());
                        }
                    }
                    conferenceTask = null;
                }

                @Override
                public void onCancelled(ResultVo resultVo) {
                    super.onCancelled(resultVo);
                    conferenceTask = null;
                }

                @Override
                public void onCancelled() {
                    super.onCancelled();
                    conferenceTask = null;
                }
            };
        }
        conferenceTask.executeOnExecutor2(ThreadPoolManager.getInstance().getCallPool());
    }

    private ResultVo endConference(ConferenceVo conferenceVo) {
        // Network and login are checked before the null check, so an offline caller gets -1000 or
        // -2000 even with no conference. Only the host calls the native end; anyone else gets code
        // 0 at once, so onPostExecute only hangs up their own call.
        ResultVo resultVo = checkNetworkAndLogin();
        if (resultVo != null) return resultVo;
        if (conferenceVo == null)
            return new ResultVo(-5000, null);

        int code;
        if (Objects.equals(conferenceVo.getAdmin(), YlsLoginManager.getInstance().getMyExtension())) {
            code = YlsConference.endConferenceBlock(conferenceVo.getConferenceId(), YlsLoginManager.getInstance().getMyExtension());
        } else {
            code = 0;
        }
        return new ResultVo(code, null);
    }

    public ResultVo inviteConferenceMemberBlock(String conferenceId, String number) {
        LogUtil.w("inviteConferenceMemberBlock conferenceId:%s, number:%s", conferenceId, number);
        // Any member may invite; there is no host check. -7000 is returned when there are 9
        // entries and the ninth has a number, meaning the list is full with no ADD placeholder.
        ResultVo resultVo = checkNetworkAndLogin();
        if (resultVo != null) return resultVo;
        if (conferenceVo == null)
            return new ResultVo(-5000, null);
        if (conferenceVo.getMemberList().size() == 9 && !TextUtils.isEmpty(conferenceVo.getMemberList().get(8).getNumber()))
            return new ResultVo(-7000, null);

        // Code 0 only means the request was queued; the native result is not reported back,
        // because the pool-side helper only logs exceptions.
        FutureTask<Void> futureTask = new FutureTask<>(new ConferenceDispatchCallable(1, conferenceId, number));
        ThreadPoolManager.getInstance().handlerCall(futureTask);
        return new ResultVo(0, null);
    }

    public static Void doInviteConferenceMember(String conferenceId, String number) {
        // Runs on the pool thread; exceptions are logged and clearCallList always runs in finally.
        try {
            YlsConference.inviteConferenceMemberBlock(conferenceId, number);
        } catch (Exception e) {
            LogUtil.e(e, "inviteConferenceMemberBlock");
        } finally {
            ThreadPoolManager.getInstance().clearCallList();
        }
        return null;
    }

    public ResultVo kickConferenceMemberBlock(String conferenceId, String number) {
        LogUtil.w("kickConferenceMemberBlock conferenceId:%s, number:%s", conferenceId, number);
        // Kicking needs connectivity and host rights; checkAdmin's -5000 or -6000 is returned
        // unchanged.
        ResultVo resultVo = checkNetworkAndLogin();
        if (resultVo != null) return resultVo;
        resultVo = checkAdmin();
        if (resultVo != null) return resultVo;

        FutureTask<Void> futureTask = new FutureTask<>(new ConferenceDispatchCallable(0, conferenceId, number));
        ThreadPoolManager.getInstance().handlerCall(futureTask);
        return new ResultVo(0, null);
    }

    public static Void doKickConferenceMember(String conferenceId, String number) {
        try {
            YlsConference.kickConferenceMemberBlock(conferenceId, number);
        } catch (Exception e) {
            LogUtil.e(e, "kickConferenceMemberBlock");
        } finally {
            ThreadPoolManager.getInstance().clearCallList();
        }
        return null;
    }

    public ResultVo muteConferenceMemberBlock(String conferenceId, String number, boolean muted) {
        LogUtil.w("muteConferenceMemberBlock conferenceId:%s, number:%s, isMute:%b", conferenceId, number, muted);
        ResultVo resultVo = checkNetworkAndLogin();
        if (resultVo != null) return resultVo;
        resultVo = checkAdmin();
        if (resultVo != null) return resultVo;

        // Host-only like kick; it differs from muteAllConferenceMemberBlock only in the int passed
        // to ConferenceFlagCallable, 1 here and 0 there.
        FutureTask<Void> futureTask = new FutureTask<>(new ConferenceFlagCallable(conferenceId, number, 1, muted));
        ThreadPoolManager.getInstance().handlerCall(futureTask);
        return new ResultVo(0, null);
    }

    public static Void doMuteConferenceMember(String conferenceId, String number, boolean muted) {
        try {
            YlsConference.muteConferenceMemberBlock(conferenceId, number, muted);
        } catch (Exception e) {
            LogUtil.e(e, "muteConferenceMemberBlock");
        } finally {
            ThreadPoolManager.getInstance().clearCallList();
        }
        return null;
    }

    public ResultVo muteAllConferenceMemberBlock(String conferenceId, String number, boolean muted) {
        LogUtil.w("muteAllConferenceMemberBlock conferenceId:%s, member:%s, isMute:%b", conferenceId, number, muted);
        ResultVo resultVo = checkNetworkAndLogin();
        if (resultVo != null) return resultVo;
        resultVo = checkAdmin();
        if (resultVo != null) return resultVo;

        FutureTask<Void> futureTask = new FutureTask<>(new ConferenceFlagCallable(conferenceId, number, 0, muted));
        ThreadPoolManager.getInstance().handlerCall(futureTask);
        return new ResultVo(0, null);
    }

    public static Void doMuteAllConferenceMember(String conferenceId, String number, boolean muted) {
        try {
            YlsConference.muteAllConferenceMemberBlock(conferenceId, number, muted);
        } catch (Exception e) {
            LogUtil.e(e, "endConferenceBlock");
        } finally {
            ThreadPoolManager.getInstance().clearCallList();
        }
        return null;
    }

    public ResultVo reInviteConferenceMemberBlock(String conferenceId, String number) {
        LogUtil.w("reInviteConferenceMemberBlock conferenceId:%s, number:%s", conferenceId, number);
        // Unlike kick and mute there is no host check; only network and login are required.
        ResultVo resultVo = checkNetworkAndLogin();
        if (resultVo != null) return resultVo;

        FutureTask<Void> futureTask = new FutureTask<>(new ConferenceDispatchCallable(2, conferenceId, number));
        ThreadPoolManager.getInstance().handlerCall(futureTask);
        return new ResultVo(0, null);
    }

    public static Void doReInviteConferenceMember(String conferenceId, String number) {
        try {
            YlsConference.reinviteConferenceMemberBlock(conferenceId, number);
        } catch (Exception e) {
            LogUtil.e(e, "reInviteConferenceMemberBlock");
        } finally {
            ThreadPoolManager.getInstance().clearCallList();
        }
        return null;
    }

    public ResultVo returnConferenceBlock(String conferenceId, String myNumber) {
        LogUtil.w("returnConferenceBlock conferenceId:%s, member:%s", conferenceId, myNumber);
        ResultVo resultVo = checkNetworkAndLogin();
        if (resultVo != null) return resultVo;

        // Unlike the other member actions, this one runs the native call on the calling thread and
        // returns its code directly, so the caller waits for the result.
        int code = YlsConference.returnConferenceBlock(conferenceId, myNumber);
        return new ResultVo(code, null);
    }

}
