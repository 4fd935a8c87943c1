package fragments;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dornezo.yunyutong.user.R;
import com.dornezo.yunyutong.user.ui.guardservice.fragment.RenewCountFragment;

/**
 * RenewActivity 的套餐页切换：在 layoutService 中显示目标页并隐藏当前页
 */
public class FragmentSwitcher {

    /**
     * Hides from (may be null) and shows to, adding it on first use under the tag RenewActivity
     * looks up after recreation.
     */
    public static void switchFragment(Fragment from, Fragment to, FragmentManager manager) {
        if (from == to) {
            return;
        }
        FragmentTransaction transaction = manager.beginTransaction();
        if (from != null) {
            transaction.hide(from);
        }
        if (to.isAdded()) {
            transaction.show(to);
        } else {
            transaction.add(R.id.layoutService, to, to instanceof RenewCountFragment ? "upgradleRenewCount" : "upgradleRenew");
        }
        transaction.commitAllowingStateLoss();
    }
}
