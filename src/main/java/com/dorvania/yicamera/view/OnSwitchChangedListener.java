/*
 * Both methods have default bodies, so a listener that overrides neither stays silent. A call to
 * onSwitchChanged reaches onBeepSwitchChanged only when onSwitchChanged is not overridden.
 */
package com.dorvania.yicamera.view;

/**
 * Told when the user flips a zjSwitch; isChecked is the new state.
 * <p>
 * One screen implements the callback under the name onBeepSwitchChanged, so that name is joined
 * here: a listener that overrides either one is called.
 */
public interface OnSwitchChangedListener {

    default void onSwitchChanged(zjSwitch switchView, boolean isChecked) {
        onBeepSwitchChanged(switchView, isChecked);
    }

    default void onBeepSwitchChanged(zjSwitch switchView, boolean isChecked) {
    }
}
