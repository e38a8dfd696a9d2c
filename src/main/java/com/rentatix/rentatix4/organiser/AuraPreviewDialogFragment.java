/*
 * Shows one aura in a full-screen dialog: the channel's name and round image, the aura's image,
 * and optionally a button to report the aura as inappropriate. newInstance stores the ids, an
 * optional placeholder bitmap and the report option in fields. onCreate obtains the query and
 * social services. onCreateView inflates the layout and starts a background thread that issues the
 * lookups. Each result handler returns early if there is an error or the fragment has no activity,
 * and touches views only on the UI thread after checking that getView is not null. Dismissing the
 * dialog tells the target fragment, or else the host activity, that it is live again.
 */
package com.rentatix.rentatix4.organiser;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rentatix.rentatix.R;
import com.rentatix.rentatix4.util.FragmentBackPressedListener;
import com.rentatix.rentatix4.util.ImageHelper;
import com.rentatix.aurasmaplugin.RentatixContextHolder;
import com.rentatix.aurasmaplugin.util.ErrorDialog;
import com.rentatix.aurasmasdk.Aura;
import com.rentatix.aurasmasdk.Channel;
import com.rentatix.aurasmasdk.QueryService;
import com.rentatix.aurasmasdk.ResultHandler;
import com.rentatix.aurasmasdk.SocialService;
import com.rentatix.aurasmasdk.errors.RentatixException;
import com.rentatix.aurasmasdk.util.ALog;

/**
 * Fragment to show an aura in a dialog box.
 */
public class AuraPreviewDialogFragment extends DialogFragment {
    /**
     * The logger.
     */
    private static final ALog LOG = new ALog(AuraPreviewDialogFragment.class.getSimpleName());

    /**
     * Instance of the Rentatix Query service.
     */
    private QueryService queryService;
    /**
     * Instance of the Rentatix Social service.
     */
    private SocialService socialService;
    /**
     * The aura id.
     */
    private String auraId;
    /**
     * The channel id.
     */
    private String channelId;
    /**
     * The thumbnail image of the aura that we can use until we get a full version.
     */
    private Bitmap thumbnail;
    /**
     * TextView for the name of the channel.
     */
    private TextView channelNameView;
    /**
     * Whether we show the report flag button.
     */
    private boolean showReportFlag;

    /**
     * Create a new instance of the aura preview dialog fragment.
     * @param auraId     the aura id.
     * @param channelId  the channel id (or null).
     * @param thumbnail  a thumbnail bitmap to show when the full image is loading.
     * @param enableReportFlag if true then check the flag state and show the report flag button.
     * @return a new instance of the Fragment.
     */
    static AuraPreviewDialogFragment newInstance(final String auraId, final String channelId, final Bitmap thumbnail, final boolean enableReportFlag) {
        // Copies the values straight into fields. Only getAura later replaces channelId, with the
        // channel id of the fetched aura.
        final AuraPreviewDialogFragment auraPreviewDialogFragment = new AuraPreviewDialogFragment();
        auraPreviewDialogFragment.auraId = auraId;
        auraPreviewDialogFragment.channelId = channelId;
        auraPreviewDialogFragment.thumbnail = thumbnail;
        auraPreviewDialogFragment.showReportFlag = enableReportFlag;
        return auraPreviewDialogFragment;
    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Both services come from the same context. If the first call throws, the second is
            // skipped, so either failure leaves at least one service null, and onCreateView then
            // stops before any lookup.
            queryService = QueryService.getService(RentatixContextHolder.getRentatixContext(getContext()));
            socialService = SocialService.getService(RentatixContextHolder.getRentatixContext(getContext()));
        } catch (final RentatixException e) {
            // failed to get the service
            ErrorDialog.showErrorDialog(getActivity(), R.string.rentatix_aura_show_failed, e);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The layout is inflated with attachToRoot false. The view is returned to the
        // DialogFragment, which places it in the dialog.
        final View view = inflater.inflate(R.layout.rentatix_aura_preview, container, false);
        view.findViewById(R.id.rentatix_aura_preview_close_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                dismiss();
            }
        });

        // The thumbnail fills the same ImageView that getAuraImage later overwrites with the full
        // preview, so it is only shown until that result arrives.
        if (thumbnail != null) {
            final ImageView imageLoading = (ImageView) view.findViewById(R.id.rentatix_aura_preview_aura_image);
            imageLoading.setImageBitmap(thumbnail);
        }

        channelNameView = (TextView) view.findViewById(R.id.rentatix_aura_preview_channel_name);
        // This clears the name and installs the click listener early. The listener reads the
        // channelId field only when it is clicked, so it uses an id that getAura sets later.
        setName(null);

        // With no aura id there is nothing to load. Returning null gives the dialog no content
        // view and starts no thread.
        if (auraId == null) {
            ErrorDialog.showErrorDialog(getActivity(), R.string.rentatix_error_dialog, null);
            return null;
        }

        // Without the services nothing can load; onCreate has already shown the error.
        if (queryService == null || socialService == null) {
            return null;
        }

        // INVISIBLE keeps the button's layout space. The button is shown only by
        // getInappropriateness, so it stays hidden when showReportFlag is false or the flag lookup
        // fails.
        view.findViewById(R.id.rentatix_report_button).setVisibility(View.INVISIBLE);
        // The service calls are issued off the UI thread in this order: channel, channel image,
        // aura image, flag state. When no channel id was given, getAura first fetches the aura and
        // makes both channel calls from its handler.
        new Thread(new Runnable() {
            public void run() {
                if (channelId != null) {
                    getChannel(channelId);
                    getChannelImage(channelId);
                } else {
                    getAura(auraId);
                }
                getAuraImage(auraId);
                if (showReportFlag) {
                    getInappropriateness(auraId);
                }
            }
        }).start();

        return view;
    }

    /**
     * The empty RelativeLayout is only a starting content view. The DialogFragment later replaces
     * it with the view from onCreateView when that view is not null.
     */
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // With no activity there is no context to build a dialog.
        if (getActivity() == null) {
            return null;
        }

        final RelativeLayout root = new RelativeLayout(getActivity());

        root.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        final Dialog Dialog = new Dialog(getActivity());

        // Window features must be requested before content is added, so this has to come before
        // setContentView.
        Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Dialog.setContentView(root);
        // Touching outside the dialog cancels it, and that dismissal also runs onDismiss.
        Dialog.setCanceledOnTouchOutside(true);
        Dialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.rentatix_light_grey_box));
        // The window size is set after the content so that the dialog fills the screen both ways.
        Dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        return Dialog;
    }

    /**
     * Get the aura.
     * @param id    the aura id.
     */
    private void getAura(final String id) {
        try {
            queryService.getAura(id, null, new ResultHandler<Aura>() {
                @Override
                public void handleResult(final Aura result, final Throwable error) {
                    // On failure, no channel lookups are made, so the name stays blank and the
                    // channel image is never loaded.
                    if (error != null || getActivity() == null) {
                        LOG.error("getAura failed:", error);
                        ErrorDialog.showErrorDialog(getActivity(), R.string.rentatix_aura_show_failed, error);
                        return;
                    }
                    // Storing the id lets the channel-name listener open the right channel.
                    channelId = result.getChannelId();
                    getChannel(channelId);
                    getChannelImage(channelId);
                }
            });
        } catch (final RentatixException e) {
            ErrorDialog.showErrorDialog(getActivity(), R.string.rentatix_aura_show_failed, e);
        }
    }

    /**
     * Get the channel object.
     * @param id    the channel id.
     */
    private void getChannel(final String id) {
        try {
            queryService.getChannel(id, null, new ResultHandler<Channel>() {
                @Override
                public void handleResult(final Channel result, final Throwable error) {
                    // A failed channel lookup is only logged, with no dialog, leaving the empty
                    // name from onCreateView.
                    if (error != null || getActivity() == null) {
                        LOG.error("getChannel failed:", error);
                        return;
                    }
                    setName(result.getName());
                }
            });
        } catch (final RentatixException e) {
            ErrorDialog.showErrorDialog(getActivity(), R.string.rentatix_aura_show_failed, e);
        }
    }

    /**
     * Set the name of the channel.
     * @param name  the channel name.
     */
    private void setName(final String name) {
        // setName is called from service result handlers, so the text change is posted to the UI
        // thread. It is skipped if the view or the TextView is gone.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getView() == null || channelNameView == null) {
                    return;
                }
                channelNameView.setText(name);
                channelNameView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        launchChannelInfo(channelId);
                    }
                });
            }
        });
    }

    /**
     * Get/display the aura image.
     * @param id    the aura id.
     */
    private void getAuraImage(final String id) {
        try {
            // The image preview is fetched for the aura id. On success it replaces the thumbnail
            // shown by onCreateView.
            queryService.getImagePreview(id, null, new ResultHandler<Bitmap>() {
                @Override
                public void handleResult(final Bitmap result, final Throwable error) {
                    if (error != null || getActivity() == null) {
                        LOG.error("getImage failed:", error);
                        ErrorDialog.showErrorDialog(getActivity(), R.string.rentatix_aura_show_failed, error);
                        return;
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getView() == null) {
                                return;
                            }
                            ((ImageView) getView().findViewById(R.id.rentatix_aura_preview_aura_image)).setImageBitmap(result);
                        }
                    });
                }
            });
        } catch (final RentatixException e) {
            ErrorDialog.showErrorDialog(getActivity(), R.string.rentatix_aura_show_failed, e);
        }
    }

    /**
     * Get/display the channel image.
     * @param id    the channel id.
     */
    private void getChannelImage(final String id) {
        try {
            // The thumbnail is fetched for the channel id, not the aura id. The channel ImageView
            // becomes visible only after a bitmap arrives.
            queryService.getThumbnail(id, null, new ResultHandler<Bitmap>() {
                @Override
                public void handleResult(final Bitmap result, final Throwable error) {
                    if (error != null || getActivity() == null) {
                        LOG.error("getImage channelId failed:", error);
                        ErrorDialog.showErrorDialog(getActivity(), R.string.rentatix_aura_show_failed, error);
                        return;
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getView() == null) {
                                return;
                            }
                            // The bitmap is cropped to a circle before it is shown.
                            final RoundedBitmapDrawable roundedBitmap = ImageHelper.createCircularBitmapDrawable(getActivity(), result, true);
                            final ImageView channelImageView = (ImageView) getView().findViewById(R.id.rentatix_aura_preview_channel_image);
                            channelImageView.setImageDrawable(roundedBitmap);
                            channelImageView.setVisibility(View.VISIBLE);
                        }
                    });
                }
            });
        } catch (final RentatixException e) {
            ErrorDialog.showErrorDialog(getActivity(), R.string.rentatix_aura_show_failed, e);
        }
    }

    /**
     * Check if the aura has already been flagged.
     * @param id    the aura id.
     */
    private void getInappropriateness(final String id) {
        try {
            // The Boolean result drives the button state. For example, true gives a visible,
            // disabled button with no listener, while false gives an enabled button that calls
            // reportAura.
            socialService.isAuraFlaggedAsInappropriate(id, new ResultHandler<Boolean>() {
                @Override
                public void handleResult(final Boolean result, final Throwable error) {
                    if (error != null || getActivity() == null) {
                        LOG.error("isAuraFlaggedAsInappropriate failed:", error);
                        return;
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getView() == null) {
                                return;
                            }
                            final ImageView reportButton = (ImageView) getView().findViewById(R.id.rentatix_report_button);
                            // Enabled state is the inverse of the flag, so an aura that is already
                            // flagged cannot be reported again from here.
                            reportButton.setEnabled(!result);
                            reportButton.setVisibility(View.VISIBLE);
                            if (result == false) {
                                reportButton.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(final View v) {
                                        reportAura();
                                    }
                                });
                            }
                        }
                    });
                }
            });
        } catch (final RentatixException e) {
            ErrorDialog.showErrorDialog(getActivity(), R.string.rentatix_aura_show_failed, e);
        }
    }

    /**
     * Report the aura as inappropriate.
     */
    private void reportAura() {
        try {
            // This reports the aura in the auraId field. Success disables the button so the same
            // dialog cannot send a second report. On failure the button stays enabled and the
            // report-failed message is shown.
            socialService.flagAuraAsInappropriate(auraId, new ResultHandler<Void>() {
                @Override
                public void handleResult(final Void result, final Throwable error) {
                    if (error != null || getActivity() == null) {
                        LOG.error("flagAuraAsInappropriate failed:", error);
                        ErrorDialog.showErrorDialog(getActivity(), R.string.rentatix_aura_report_failed, error);
                        return;
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getView() == null) {
                                return;
                            }
                            final ImageView reportButton = (ImageView) getView().findViewById(R.id.rentatix_report_button);
                            reportButton.setEnabled(false);
                        }
                    });
                }
            });
        } catch (final RentatixException e) {
            ErrorDialog.showErrorDialog(getActivity(), R.string.rentatix_aura_report_failed, e);
        }
    }

    /**
     * Channel info is opened only when the host is an OrganiserFragmentActivity. In every case the
     * dialog is then dismissed.
     */
    private void launchChannelInfo(final String channelId) {

        if (getActivity() != null && getActivity() instanceof OrganiserFragmentActivity) {
            final OrganiserFragmentActivity activity = (OrganiserFragmentActivity) getActivity();
            activity.launchChannelInfo(channelId);
        }
        dismiss();
    }

    /**
     * A target fragment that implements FragmentBackPressedListener takes priority over the
     * activity. At most one of them gets fragmentBecameLive, before the superclass finishes the
     * dismissal.
     */
    @Override
    public void onDismiss(final DialogInterface dialog) {
        final Fragment targetFragment = getTargetFragment();
        final Activity targetActivity = getActivity();
        if (targetFragment != null && targetFragment instanceof FragmentBackPressedListener) {
            ((FragmentBackPressedListener) targetFragment).fragmentBecameLive();
        } else if (targetActivity != null && targetActivity instanceof FragmentBackPressedListener) {
            ((FragmentBackPressedListener) targetActivity).fragmentBecameLive();
        }
        super.onDismiss(dialog);
    }
}
