/*
 * Builds a modal dialog on the flyco BaseDialog from one layout inflated in the constructor,
 * holding a title, HTML content, an edit text, a two-button radio group and a button. Callers
 * toggle parts with the show methods and wire behaviour through the getters before showing the
 * dialog. Showing it sets the texts and plays the in animation. The close button, or any other
 * call to dismissWithAnimation, plays the out animation, whose end listener hides the view and
 * only then dismisses the dialog.
 */
package com.e7.easyweather.ui;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.pedant.SweetAlert.OptAnimationLoader;

import com.e7.easyweather.R;
import com.flyco.dialog.widget.base.BaseDialog;

public class CustomBaseDialog extends BaseDialog<CustomBaseDialog> implements View.OnClickListener{
    private TextView mTvTitle;
    private TextView mTvContent;
    private String mTitle;
    private String mContent;
    private View view;
    private Button mButton;
    private EditText mEditText;
    private RadioGroup mRadioGroup;
    private RadioButton mRadioButtonF;
    private RadioButton mRadioButtonC;
    private AnimationSet mModalInAnim;
    private AnimationSet mModalOutAnim;
    private ImageButton mImageButton;

    public CustomBaseDialog(Context context, String title, String content) {
        super(context);
        mTitle = title;
        mContent = content;

        // Inflated once and reused, so every show of this dialog displays the same views with
        // whatever state the caller left in them.
        view = View.inflate(mContext, R.layout.dialog_custom_base, null);
        mTvTitle = view.findViewById(R.id.mTvTitle);
        mTvContent = view.findViewById(R.id.mTvContent);
        mEditText = view.findViewById(R.id.mEditText);
        mButton = view.findViewById(R.id.mButton);
        mRadioGroup = view.findViewById(R.id.mRadioGroup);
        mRadioButtonC = view.findViewById(R.id.radioButtonC);
        mRadioButtonF = view.findViewById(R.id.radioButtonF);

        // Both casts need the anim resources to load as AnimationSet; any other root type would
        // throw ClassCastException here.
        mModalInAnim = (AnimationSet) OptAnimationLoader.loadAnimation(getContext(),R.anim.modal_in);
        mModalOutAnim = (AnimationSet) OptAnimationLoader.loadAnimation(getContext(),R.anim.modal_out);

        mModalOutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // The view is hidden at once, and dismiss is posted so that it runs on a later
                // pass of the message queue, after this callback returns.
                view.setVisibility(View.GONE);
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                });

            }
            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        mImageButton = view.findViewById(R.id.closeButton);
        mImageButton.setOnClickListener(this);
    }

    @Override
    protected void onStart() {

        // Each time the dialog starts, it shows the view again (the out animation hid it) and
        // replays the in animation.
        view.setVisibility(View.VISIBLE);
        view.startAnimation(mModalInAnim);
    }
    @Override
    public View onCreateView() {
        // 0.85 is passed to BaseDialog's widthScale before the prebuilt view is handed back; no
        // view is created here.
        widthScale(0.85f);
        return view;
    }

    @Override
    public void setUiBeforShow() {
        mTvTitle.setText(mTitle);
        // The content is parsed as HTML, so markup such as bold tags is rendered, and plain text
        // containing < or & may not show as typed.
        mTvContent.setText(Html.fromHtml(mContent));
    }

    public Button getButton() {
        return mButton;
    }

    public RadioButton getRadioButtonC() { return mRadioButtonC; }
    public RadioButton getRadioButtonF() { return mRadioButtonF; }

    public EditText getEditText() { return mEditText; }

    /**
     * GONE rather than INVISIBLE, so a hidden part also gives up its space in the layout.
     */
    public void showEditText(boolean show) {
        if (show) {
            mEditText.setVisibility(View.VISIBLE);
        } else {
            mEditText.setVisibility(View.GONE);
        }
    }
    public void showRadioGroup(boolean show) {
        if (show) {
            mRadioGroup.setVisibility(View.VISIBLE);
        } else {
            mRadioGroup.setVisibility(View.GONE);
        }
    }
    public void showTitle(boolean show) {
        if (show) {
            mTvTitle.setVisibility(View.VISIBLE);
        } else {
            mTvTitle.setVisibility(View.GONE);
        }
    }

    public void dismissWithAnimation() {

        view.startAnimation(mModalOutAnim);
    }

    @Override
    public void onClick(View view) {
        dismissWithAnimation();
    }
}
