// Stand-in for sweet-alert-dialog's SweetAlertDialog (the served sweetalert lacks setTvTitleText):
// a dialog of a type (its colour bar) with a title, a second title, a content text and a confirm
// button that calls the OnSweetClickListener, or dismisses when there is none.
package cn.pedant.SweetAlert;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SweetAlertDialog extends Dialog {
    public static final int NORMAL_TYPE = 0, ERROR_TYPE = 1, SUCCESS_TYPE = 2, WARNING_TYPE = 3;
    private static final int[] TYPE_COLORS = {Color.GRAY, 0xFFC62828, 0xFF2E7D32, 0xFFEF6C00};

    private final TextView mTypeBar, mTitle, mTvTitle, mContent;
    private final Button mConfirm;
    private OnSweetClickListener mConfirmListener;

    public interface OnSweetClickListener {
        void onClick(SweetAlertDialog sweetAlertDialog);
    }

    public SweetAlertDialog(Context context, int alertType) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        layout.setPadding(32, 0, 32, 32);
        mTypeBar = addText(layout, 4);
        mTitle = addText(layout, 20);
        mTvTitle = addText(layout, 14);
        mContent = addText(layout, 16);
        mConfirm = new Button(context);
        mConfirm.setText("OK");
        // With no confirm listener this stub calls dismiss() at once, while the library's dialog
        // dismisses with its closing animation.
        mConfirm.setOnClickListener(v -> {
            if (mConfirmListener != null) mConfirmListener.onClick(this);
            else dismiss();
        });
        layout.addView(mConfirm);
        setContentView(layout);
        changeAlertType(alertType);
    }

    private TextView addText(LinearLayout layout, float size) {
        TextView text = new TextView(getContext());
        text.setTextSize(size);
        text.setTextColor(Color.BLACK);
        layout.addView(text);
        return text;
    }

    public SweetAlertDialog setTitleText(String text) { mTitle.setText(text); return this; }
    public SweetAlertDialog setTvTitleText(String text) { mTvTitle.setText(text); return this; }
    public SweetAlertDialog setContentText(String text) { mContent.setText(text); return this; }
    public SweetAlertDialog setConfirmText(String text) { mConfirm.setText(text); return this; }

    public SweetAlertDialog setConfirmClickListener(OnSweetClickListener listener) {
        mConfirmListener = listener;
        return this;
    }

    public void changeAlertType(int alertType) {
        // Here the type only colours the bar, unlike the library, which shows an icon for each
        // type.
        mTypeBar.setBackgroundColor(TYPE_COLORS[alertType]);
    }
}
