package com.sq.sdk.zennorio.live.event;

import com.sq.sdk.zennorio.live.bean.MemberBean;

import java.util.List;

/**
 * EventBus event: the members of a live room, or (isDelete) the ones that left it.
 */
public class ImMembersEvent {
    public String groupId;
    public boolean isDelete;
    public List<MemberBean> memberBeanList;

    public ImMembersEvent(String groupId, boolean isDelete, List<MemberBean> memberBeanList) {
        this.groupId = groupId;
        this.isDelete = isDelete;
        this.memberBeanList = memberBeanList;
    }
}
