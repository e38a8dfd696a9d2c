/*
 * Shows one search-result row for either an aura or a channel: an icon, the name, the creator, a
 * like count and, for channels, an aura count. bindAura and bindChannel refresh the row only when
 * the id changes or no icon is showing. A refresh frees the old icon bitmap, cancels any pending
 * load, and either shows the given bitmap or starts a BitmapLoadTask that scales the fetched
 * thumbnail into the row. Clicking the row opens ChannelInfoActivity for the related channel.
 * currentId and loadTask are shared by both bind paths, so binding a channel after an aura with
 * another id cancels the aura's load.
 */
package com.rentatix.rentatix2.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentatix.rentatix.Aura;
import com.rentatix.rentatix.Channel;
import com.rentatix.rentatix.R;
import com.rentatix.rentatix.actions.AuraImageAction;
import com.rentatix.rentatix.actions.ResultListener;
import com.rentatix.rentatix.application.DataManager;
import com.rentatix.rentatix2.UiHelper;
import com.rentatix.rentatix4.organiser.ChannelInfoActivity;

public class FindResultView extends 
    LinearLayout 
{
    private ImageView iconView;
    /**
     * Side length, in pixels, of the square that each loaded thumbnail is scaled to.
     */
    private final int iconSize;
    
    private TextView nameView;
    private TextView creatorView;
    private TextView auraCountView;
    private TextView noLikesView;
    private TextView byView;
    /**
     * Id of the aura or channel bound last; each bind compares against it to skip repeated work.
     */
    private String currentId;
    /**
     * Pending icon load, cancelled before each rebind that needs a new icon.
     */
    private BitmapLoadTask loadTask;


    public FindResultView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        this.iconSize = computeIconSize();
        
        bindViews();
    }
    
    public FindResultView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        this.iconSize = computeIconSize();
        
        bindViews();
    }

    /**
     * Looks up the child views; onFinishInflate calls it again once the layout's children exist,
     * replacing any nulls found in the constructor.
     */
    private void bindViews() {
        // Draws this row in software rather than on a hardware layer.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        this.iconView = (ImageView)findViewById(R.id.rentatix_iconImageView);
        
        this.nameView = (TextView)findViewById(R.id.rentatix_findResultName);
        
        this.creatorView = (TextView)findViewById(R.id.rentatix_creatorName);
        this.auraCountView = (TextView) findViewById(R.id.rentatix_find_aura_count);
        this.noLikesView = (TextView)findViewById(R.id.rentatix_find_no_likes);
        this.byView = (TextView)findViewById(R.id.rentatix_by);
    }
    
    @Override
    protected void onFinishInflate() {
        bindViews();
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }
    
    /**
     * Does nothing before the icon view has been bound.
     */
    public final void setIcon(Bitmap bitmap) {
        if (this.iconView != null) {
            this.iconView.setImageBitmap(bitmap);
        }
    }
    
    /**
     * A null aura leaves the row untouched. The click listener is replaced on every call, even
     * when the rest of the work is skipped.
     */
    public final void bindAura(Aura aura, Bitmap iconBitmap) {
        if (aura == null) {
            return;
        }

        setOnClickListener(new AuraClickListener(this, aura));

        // Example: rebinding the same aura while its icon is still loading finds no drawable, so
        // the load starts again; the same aura with its icon showing skips everything below.
        boolean auraWasNotUpdated =
            ((aura != null) && (aura.getId().equals(this.currentId) == false) || (hasNoIcon()));

        if (auraWasNotUpdated) {
            // The shown bitmap is treated as owned by this row and recycled; detachIcon is how a
            // caller takes it out without that happening.
            if (this.iconView.getDrawable() instanceof BitmapDrawable) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable)this.iconView.getDrawable();
                Bitmap oldIcon = bitmapDrawable.getBitmap();
                if (oldIcon != null) {
                    oldIcon.recycle();
                }
            }

            this.iconView.setImageDrawable(null);

            if (this.loadTask != null) {
                this.loadTask.cancel(true);
            }

            // A bitmap supplied by the caller is shown as given, without scaling.
            if (iconBitmap == null) {
                this.loadTask =
                    new BitmapLoadTask(aura, iconSize, getContext(), this);
                this.loadTask.execute(new Void[0]);
            }
            else {
                setIcon(iconBitmap);
            }

            this.currentId = aura.getId();
            this.nameView.setText(aura.getName());

            // If no of likes are 0 then dont show them
            if (aura.getLikeCount() > 0) {
                // One like uses the singular string and more than one the plural; both are
                // formatted with the count.
                int like_str_id = (aura.getLikeCount() == 1) ? R.string.rentatix_single_like : R.string.rentatix_likes;
                noLikesView.setText(getResources().getString(like_str_id, aura.getLikeCount()));
            } else {
                noLikesView.setText("");
            }
            // An aura has no aura count.
            this.auraCountView.setVisibility(View.GONE);
            byView.setText(R.string.rentatix_in_text);
            creatorView.setText(aura.getCreatorName());
            requestLayout();
        }
    }
    
    /**
     * Same flow as bindAura, with an aura count and a different caption in byView.
     */
    public final void bindChannel(Channel channel, Bitmap icon) {
        if (channel == null) {
            return;
        }

        this.setOnClickListener(new ChannelClickListener(this, channel));

        boolean channelNotUpdated =
            ((channel != null) && (channel.getId().equals(this.currentId) == false) || (this.hasNoIcon()));

        if (channelNotUpdated) {
            if (this.iconView.getDrawable() instanceof BitmapDrawable) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable)this.iconView.getDrawable();
                Bitmap oldIcon = bitmapDrawable.getBitmap();
                if (oldIcon != null) {
                    oldIcon.recycle();
                }
            }

            this.iconView.setImageDrawable(null);

            if (this.loadTask != null) {
                this.loadTask.cancel(true);
            }

            if (icon == null) {
                this.loadTask =
                    new BitmapLoadTask(channel, this.iconSize, this.getContext(), this);
                this.loadTask.execute(new Void[0]);
            }
            else {
                setIcon(icon);
            }

            this.currentId = channel.getId();
            this.nameView.setText(channel.getName());
            byView.setText(R.string.rentatix_by);
            creatorView.setText(channel.getCreatorName());
                      
            // If no of auras are negative then dont show anything
            if (channel.getAuraCount() >= 0) {
                // A count of 1 picks rentatix_aura_text; any other count, 0 included, picks
                // rentatix_auras_text. The result is the count, a space and the text, and %2s pads
                // text shorter than two characters.
                int aura_count = channel.getAuraCount();
                String aurasString = getContext().getString((aura_count == 1) ? R.string.rentatix_aura_text : R.string.rentatix_auras_text);
                String countString = String.format("%1d %2s", aura_count, aurasString);
                this.auraCountView.setText(countString);
                this.auraCountView.setVisibility(View.VISIBLE);
            } else {
                this.auraCountView.setVisibility(View.GONE);
            }
            // If no of likes are 0 then dont show them
            if (channel.getLikeCount() > 0) {
                int like_str_id = (channel.getLikeCount() == 1) ? R.string.rentatix_single_like : R.string.rentatix_likes;
                noLikesView.setText(getResources().getString(like_str_id, channel.getLikeCount()));
            } else {
                noLikesView.setText("");
            }

            this.requestLayout();
        }
    }
    
    /**
     * Icon size from UiHelper.dpToPx for 80; computed once, in the constructor, and used for every
     * load.
     */
    private int computeIconSize() {
        return (int)UiHelper.dpToPx(getResources(), 80);
    }
    
    /**
     * Recycles and clears the icon only while its bitmap is still live; an already recycled bitmap
     * is left in place.
     */
    public final void recycleIcon() {
        if ((this.iconView != null) &&
            (this.iconView.getDrawable() instanceof BitmapDrawable)) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable)this.iconView.getDrawable();
            Bitmap oldIcon = bitmapDrawable.getBitmap();

            if ((oldIcon != null) && (oldIcon.isRecycled() == false)) {
                oldIcon.recycle();
                this.iconView.setImageDrawable(null);
            }
        }
    }
    
    /**
     * False when the icon view is missing, so this test never forces a reload for an unbound row.
     */
    private boolean hasNoIcon()
    {
        return ((this.iconView != null) && 
                (this.iconView.getDrawable() == null));
    }

    public final String getCurrentId() {
        return this.currentId;
    }

    /**
     * Clears the icon without recycling it and hands the bitmap to the caller, who then owns it;
     * returns null when no bitmap drawable is shown.
     */
    public final Bitmap detachIcon() {
        Bitmap icon = null;

        if ((this.iconView != null) && (this.iconView.getDrawable() instanceof BitmapDrawable)) {
            icon = ((BitmapDrawable)this.iconView.getDrawable()).getBitmap();
            this.iconView.setImageDrawable(null);
        }

        return icon;
    }

    /**
     * An aura's row opens the page of the aura's channel.
     */
    static final class AuraClickListener implements View.OnClickListener {
        private final FindResultView row;
        private final Aura aura;

        AuraClickListener(FindResultView row, Aura aura) {
            this.row = row;
            this.aura = aura;
        }

        @Override
        public void onClick(View view) {
            // Opens the channel that contains the aura, passed as the channelId extra.
            row.getContext().startActivity(new Intent(row.getContext(), ChannelInfoActivity.class)
                    .putExtra("channelId", aura.getChannelId()));
        }
    }

    /**
     * A channel's row opens the channel's page.
     */
    static final class ChannelClickListener implements View.OnClickListener {
        private final FindResultView row;
        private final Channel channel;

        ChannelClickListener(FindResultView row, Channel channel) {
            this.row = row;
            this.channel = channel;
        }

        @Override
        public void onClick(View view) {
            row.getContext().startActivity(new Intent(row.getContext(), ChannelInfoActivity.class)
                    .putExtra("channelId", channel.getId()));
        }
    }

    /**
     * Loads the icon of a row's aura or channel, its thumbnail at the icon's size, into the row unless
     * cancelled.
     */
    static final class BitmapLoadTask implements ResultListener<Bitmap> {
        private final String id;
        private final int size;
        private final FindResultView row;
        private AuraImageAction action;

        BitmapLoadTask(Aura aura, int size, Context context, FindResultView row) {
            // Auras are fetched by their image key, channels by their id.
            this(aura.getImageKey(), size, row);
        }

        BitmapLoadTask(Channel channel, int size, Context context, FindResultView row) {
            this(channel.getId(), size, row);
        }

        private BitmapLoadTask(String id, int size, FindResultView row) {
            this.id = id;
            this.size = size;
            this.row = row;
        }

        /**
         * Must run before cancel, which uses the action created here.
         */
        void execute(Void... none) {
            action = new AuraImageAction(id, this);
            DataManager.getInstance().execute(action);
        }

        void cancel(boolean interrupt) {
            action.cancel();
        }

        /**
         * A null thumbnail leaves the icon empty. A thumbnail is scaled to size by size, so a
         * non-square one is stretched.
         */
        @Override
        public void handleResult(Bitmap thumbnail, Throwable error) {
            if (thumbnail != null) {
                row.setIcon(Bitmap.createScaledBitmap(thumbnail, size, size, true));
            }
        }
    }
}
