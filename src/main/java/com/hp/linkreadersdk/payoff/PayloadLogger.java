/*
 * Records how a payoff resolution went on the ScanInfo row with the highest id, taken as the
 * newest scan. startedResolving starts a timer and must come before updateResolveStatus, because
 * the timer field is null until then. updateResolveStatus stops the timer and stores the status,
 * payload and elapsed nanoseconds. updatePayoff and updatePresentation each set one more status
 * field on the same latest row, or on a new row when the table is empty.
 */
package com.hp.linkreadersdk.payoff;

import com.activeandroid.query.Select;
import com.google.common.base.Optional;
import com.hp.linkreadersdk.coins.payoff.resolving.ResolveResult;
import com.hp.linkreadersdk.presenter.ErrorPresenter;
import com.hp.linkreadersdk.scan.ScanInfo;
import com.hp.linkreadersdk.widget.Timer;

import java.io.Serializable;

public class PayloadLogger implements Serializable {
    private Timer timer;
    /**
     * When true, updateResolveStatus saves nothing, so a resolve started from history leaves the
     * latest scan row untouched.
     */
    private boolean startedFromHistory;

    public void startedResolving(boolean startedFromHistory) {
        this.startedFromHistory = startedFromHistory;
        timer = new Timer();
        timer.start();
    }

    private Optional<ScanInfo> getLastScanInfo() {
        Optional<ScanInfo> optInfo;
        if (startedFromHistory) {
            optInfo = Optional.absent();
        } else {
            // executeSingle gives null on an empty table, and that null becomes absent here.
            ScanInfo info = new Select().from(ScanInfo.class).orderBy("id DESC").executeSingle();
            optInfo = info == null ? Optional.<ScanInfo>absent() : Optional.of(info);
        }
        return optInfo;
    }

    public void updateResolveStatus(ResolveResult resolveResult) {
        timer.stop();
        Optional<ScanInfo> optScanInfo = getLastScanInfo();
        if (optScanInfo.isPresent()) {
            ScanInfo scanInfo = optScanInfo.get();
            // Joins the enum name and the numeric code; for example, a status named X with code
            // 404 is stored as "X / 404".
            scanInfo.setResolvingStatus(resolveResult.getStatus().name() + " / " + String.valueOf(resolveResult.getCode()));
            scanInfo.setPayoffData(resolveResult.getData());
            scanInfo.setLinkingTime(timer.getIntervalInNano());
            scanInfo.save();
        }
    }


    public void updatePayoff(PayoffStatus.StatusCode payoffStatus) {
            // Unlike updateResolveStatus, this ignores startedFromHistory and always saves,
            // creating a row if none exists.
            ScanInfo scanInfo = new Select().from(ScanInfo.class).orderBy("id DESC").executeSingle();
            if (scanInfo == null) {
                scanInfo = new ScanInfo();
            }
            scanInfo.setPayoffStatus(String.valueOf(payoffStatus));
            scanInfo.save();
    }

    public void updatePresentation(ErrorPresenter.PresentationStatus presentationStatus) {
        // Uses the same latest-row lookup and fallback to a new row as updatePayoff.
        ScanInfo scanInfo = new Select().from(ScanInfo.class).orderBy("id DESC").executeSingle();
        if (scanInfo == null) {
            scanInfo = new ScanInfo();
        }
        scanInfo.setPresentationStatus(String.valueOf(presentationStatus));
        scanInfo.save();
    }
}
