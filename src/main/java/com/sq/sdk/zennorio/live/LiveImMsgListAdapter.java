/*
 * Binds chat message beans to rows of a single layout, each showing an icon, the sender's uid and
 * the message text on a background chosen through setMsgBackgroundResId.
 */
package com.sq.sdk.zennorio.live;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sq.sdk.zennorio.R;
import com.sq.sdk.zennorio.base.BaseRecyclerViewAdapter;
import com.sq.sdk.zennorio.base.BaseViewHolder;
import com.sq.sdk.zennorio.live.bean.LiveImMsgBean;

import java.util.List;

public class LiveImMsgListAdapter extends BaseRecyclerViewAdapter<LiveImMsgBean> {

    /**
     * Applied to every row's container on each bind; setMsgBackgroundResId(0) stores transparent
     * instead.
     */
    private int mMsgBackgroundResId = R.drawable.sq_live_im_message_item_bg;

    public LiveImMsgListAdapter(Context context) {
        super(context);
    }

    public LiveImMsgListAdapter(Context context, List<LiveImMsgBean> beans) {
        super(context, beans);
    }

    @Override
    public int getItemType(int position) {
        return R.layout.sq_item_live_im_message;
    }

    @Override
    public void onBindData(BaseViewHolder holder, LiveImMsgBean bean, final int position, int itemCount) {
        LinearLayout containerBg = holder.getView(R.id.sq_im_msg_container_bg);
        ImageView imMsgImage = holder.getView(R.id.sq_im_img);
        TextView nickName = holder.getView(R.id.sq_im_uid);
        TextView desc = holder.getView(R.id.sq_im_message);

        if (containerBg != null) {
            containerBg.setBackgroundResource(mMsgBackgroundResId);
        }

        // Default icons alternate by position: even rows get the first, odd rows the second, e.g.
        // position 3 gets msgicon_2. A bean's own non-zero image resource overrides this default.
        if (position % 2 == 0) {
            imMsgImage.setImageResource(R.mipmap.msgicon_1);
        } else {
            imMsgImage.setImageResource(R.mipmap.msgicon_2);
        }

        if (bean != null) {
            if (bean.getMsgImageResId() != 0) {
                imMsgImage.setImageResource(bean.getMsgImageResId());
            }
            nickName.setText(bean.getSenderUid());
            desc.setText(bean.getMessage());
        }
    }

    @Override
    public int getItemCount() {
        // Row count is the size of the base adapter's mDatas list.
        return mDatas.size();
    }

    public void setMsgBackgroundResId(int msgBackgroundResId) {
        // Zero is treated as no background and stored as transparent, so callers can clear the
        // background without knowing a resource id.
        if (msgBackgroundResId == 0) {
            mMsgBackgroundResId = android.R.color.transparent;
        } else {
            mMsgBackgroundResId = msgBackgroundResId;
        }
    }

}
