/*
 * Shows a non-cancelable consent dialog with two choices, with or without partner advertising, and
 * stores the choice as a boolean under appId in private preferences. Once a choice exists for that
 * appId, later calls skip the dialog and report the stored value at once. The delegate must be set
 * before showing, since every path calls it.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Соглашение об использовании данных. Выбор пользователя хранится по appId, и при следующих
 * показах делегат узнает о нем сразу
 */
public class MRGSGDPR {

    public interface MRGSGDPRDelegate {
        void userHasAcceptedGDPR(boolean adsCompanyAccepted);

        void errorShowingAgreement();
    }

    public static class MRGSGDPRFactory {
        public static MRGSGDPR getMRGSGDPR() {
            return new MRGSGDPR();
        }
    }

    private MRGSGDPRDelegate delegate;

    public void setDelegate(MRGSGDPRDelegate delegate) {
        this.delegate = delegate;
    }

    public void showDefaultAgreementAtActivity(Activity activity, final String appId) {
        // A finishing activity is treated like a missing one, and the delegate hears
        // errorShowingAgreement instead of a choice.
        if (activity == null || activity.isFinishing()) {
            MRGSLog.error("MRGSGDPR can't show agreement: no activity");
            delegate.errorShowingAgreement();
            return;
        }
        final SharedPreferences accepted = activity.getSharedPreferences("MRGSGDPR", Context.MODE_PRIVATE);
        // contains rather than getBoolean, because a stored false still records a choice the user
        // made.
        if (accepted.contains(appId)) {
            delegate.userHasAcceptedGDPR(accepted.getBoolean(appId, false));
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(R.string.mrgs_gdpr_message)
                .setCancelable(false)
                .setPositiveButton(R.string.mrgs_gdpr_accept, (dialog, which) -> accept(accepted, appId, true))
                .setNegativeButton(R.string.mrgs_gdpr_accept_without_partner, (dialog, which) -> accept(accepted, appId, false))
                .show();
    }

    /**
     * The choice is saved before the delegate is told, so the next call finds it even if the
     * delegate shows the dialog again.
     */
    private void accept(SharedPreferences accepted, String appId, boolean adsCompanyAccepted) {
        accepted.edit().putBoolean(appId, adsCompanyAccepted).apply();
        delegate.userHasAcceptedGDPR(adsCompanyAccepted);
    }
}
