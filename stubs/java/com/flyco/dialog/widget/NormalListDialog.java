// Stand-in for FlycoDialog's NormalListDialog (FlycoDialog is not served here): a title bar over a
// list of the given strings; a tap on an item goes to the OnOperItemClickL.
package com.flyco.dialog.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.flyco.dialog.listener.OnOperItemClickL;
import com.flyco.dialog.widget.base.BaseDialog;

public class NormalListDialog extends BaseDialog<NormalListDialog> {
    private final String[] mItems;
    private String mTitle = "";
    private int mTitleBgColor = Color.DKGRAY, mItemPressColor = Color.LTGRAY;
    private float mItemTextSize = 15;
    private OnOperItemClickL mListener;

    public NormalListDialog(Context context, String[] items) {
        super(context);
        mItems = items;
    }

    public NormalListDialog title(String title) { mTitle = title; return this; }
    public NormalListDialog titleBgColor(int color) { mTitleBgColor = color; return this; }
    public NormalListDialog itemPressColor(int color) { mItemPressColor = color; return this; }
    public NormalListDialog itemTextSize(float size) { mItemTextSize = size; return this; }

    public void setOnOperItemClickL(OnOperItemClickL listener) { mListener = listener; }

    @Override
    public View onCreateView() {
        widthScale(0.8f);
        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        TextView title = new TextView(mContext);
        title.setText(mTitle);
        title.setTextColor(Color.WHITE);
        title.setTextSize(18);
        title.setPadding(32, 24, 32, 24);
        title.setBackgroundColor(mTitleBgColor);
        layout.addView(title);
        ListView list = new ListView(mContext);
        list.setSelector(new ColorDrawable(mItemPressColor));
        list.setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, mItems) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView item = (TextView) super.getView(position, convertView, parent);
                item.setTextColor(Color.BLACK);
                item.setTextSize(mItemTextSize);
                return item;
            }
        });
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (mListener != null) mListener.onOperItemClick(parent, view, position, id);
        });
        layout.addView(list);
        return layout;
    }

    @Override
    public void setUiBeforShow() {
    }
}
