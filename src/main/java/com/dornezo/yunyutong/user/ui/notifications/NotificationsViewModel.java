/*
 * Holds no state or logic; only the base ViewModel behavior is inherited.
 */
package com.dornezo.yunyutong.user.ui.notifications;

import androidx.lifecycle.ViewModel;

class NotificationsViewModel extends ViewModel {

    public NotificationsViewModel() {
    }
}
