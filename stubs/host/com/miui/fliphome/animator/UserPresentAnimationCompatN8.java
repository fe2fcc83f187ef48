// Stand-in for the flip launcher's unlock animation (com.miui.fliphome.animator.
// UserPresentAnimationCompatN8): when the user unlocks, each desktop icon starts faded and shrunk and
// grows back into place. Only the members the module reflects on.
package com.miui.fliphome.animator;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class UserPresentAnimationCompatN8 {
    static final float START_ALPHA = 0f;
    static final float START_SCALE = 0.8f;
    private final List<View> views = new ArrayList<>();

    /** Forgets the icons of the previous unlock. */
    public void prepareAnimation() {
        views.clear();
    }

    /** Puts one icon at the start of the unlock animation. */
    public void prepareUserPresentAnimation(View view) {
        views.add(view);
        view.setAlpha(START_ALPHA);
        view.setScaleX(START_SCALE);
        view.setScaleY(START_SCALE);
    }
}
