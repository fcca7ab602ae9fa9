/*
 * Binds each MemberBean to one avatar row that shows a name, keeps the follow button hidden and
 * shows an invite button. An empty bean becomes an add-user placeholder. Rows are recycled, so
 * every bind first restores the invite button's visibility and its default text before applying
 * the bean.
 */
package com.sq.sdk.zennorio.live;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sq.sdk.zennorio.R;
import com.sq.sdk.zennorio.base.BaseRecyclerViewAdapter;
import com.sq.sdk.zennorio.base.BaseViewHolder;
import com.sq.sdk.zennorio.live.bean.MemberBean;

import java.util.List;

public class LiveImUserAvatarListAdapter extends BaseRecyclerViewAdapter<MemberBean> {

    public LiveImUserAvatarListAdapter(Context context) {
        super(context);
    }

    public LiveImUserAvatarListAdapter(Context context, List<MemberBean> beans) {
        super(context, beans);
    }

    @Override
    public int getItemType(int position) {
        return R.layout.sq_item_live_im_avatar;
    }

    @Override
    public void onBindData(BaseViewHolder holder, MemberBean bean, int position, int itemCount) {
        ImageView cardViewHead = holder.getView(R.id.sq_live_im_master_ic);
        TextView nickName = holder.getView(R.id.sq_live_im_master_nick);
        final TextView txInvestBtn = holder.getView(R.id.sq_live_im_master_invest);
        txInvestBtn.setVisibility(View.VISIBLE);
        // On its first bind the button caches its layout-defined text as a tag. A recycled row
        // whose text was changed by a click then gets its default label back.
        Object defaultInvestText = txInvestBtn.getTag(R.id.sq_live_im_master_invest);
        if (defaultInvestText == null) {
            defaultInvestText = txInvestBtn.getText();
            txInvestBtn.setTag(R.id.sq_live_im_master_invest, defaultInvestText);
        }
        txInvestBtn.setText((CharSequence) defaultInvestText);
        TextView txFocusBtn = holder.getView(R.id.sq_live_im_master_focus);
        txFocusBtn.setVisibility(View.GONE);
        if (bean != null) {
            // A placeholder entry shows the add icon and the bean's nickname, with no invite
            // button.
            if (bean.isEmpty()) {
                cardViewHead.setImageResource(R.mipmap.sq_ic_user_add);
                txInvestBtn.setVisibility(View.GONE);
                nickName.setText(bean.getNickname());
            } else {
                // 只显示前六个字符
                String name = bean.getUid();
                if (!TextUtils.isEmpty(bean.getNickname())) {
                    name = bean.getNickname();
                }
                // Long names are cut, so "abcdefgh" becomes "abcdef***". Names of six characters
                // or fewer stay as they are.
                if (!TextUtils.isEmpty(name) && name.length() > 6) {
                    name = name.substring(0, 6) + "***";
                }

                // When both nickname and uid are empty, the fallback label is numbered from one,
                // so position 2 gives "观众3".
                name = TextUtils.isEmpty(name) ? "观众" + (position + 1) : name;
                nickName.setText(name);
            }
        }

        // A click changes only this view's text and is not stored in the bean, so rebinding the
        // row brings back the default label.
        txInvestBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txInvestBtn.setText("已邀请");
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }
}
