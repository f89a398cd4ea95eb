// Stand-in for sweet-alert-dialog's OptAnimationLoader (the served sweetalert lacks setTvTitleText,
// so both of its classes are replaced): loads a view animation from res/anim.
package cn.pedant.SweetAlert;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class OptAnimationLoader {
    public static Animation loadAnimation(Context context, int id) {
        return AnimationUtils.loadAnimation(context, id);
    }
}
