package com.rentatix.rentatix2.organizer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rentatix.rentatix.Aura;
import com.rentatix.rentatix.Channel;
import com.rentatix.rentatix.R;
import com.rentatix.rentatix.actions.AuraImageAction;
import com.rentatix.rentatix.actions.ResultListener;
import com.rentatix.rentatix.application.DataManager;

import java.util.HashSet;
import java.util.Set;

/**
 * The grid of the user's own channels and auras on the Me screen, those of the filter it shows (public or
 * private): the channels first, then the auras, each with its picture and name; a tap on an aura shows it
 * large. In edit mode each cell also offers to delete its channel or aura, an aura's to move it to another
 * channel.
 */
public final class MyAurasAdapter extends BaseAdapter {

    private final MeActivity me;
    private final Set<String> loading = new HashSet<String>();
    private boolean editMode;

    public MyAurasAdapter(MeActivity me) {
        this.me = me;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return me.shownChannels().size() + me.shownAuras().size();
    }

    /**
     * A Channel, or an Aura after the channels.
     */
    @Override
    public Object getItem(int position) {
        int channels = me.shownChannels().size();
        return position < channels ? me.shownChannels().get(position) : me.shownAuras().get(position - channels);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        GridCell cell = (GridCell) (convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(R.layout.rentatix_aura_name_cell, parent, false));
        View delete = cell.findView(R.id.rentatix_grid_delete_button);
        View move = cell.findView(R.id.rentatix_grid_move_button);
        delete.setVisibility(editMode ? View.VISIBLE : View.GONE);
        Object item = getItem(position);
        if (item instanceof Channel) {
            final Channel channel = (Channel) item;
            ((TextView) cell.findView(R.id.rentatix_gridnameText)).setText(channel.getName());
            showPicture(cell, channel.getImage(), channel, channel.getId());
            cell.setOnClickListener(null);
            move.setVisibility(View.GONE);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    me.confirmDeleteChannel(channel, position);
                }
            });
            return cell;
        }
        final Aura aura = (Aura) item;
        ((TextView) cell.findView(R.id.rentatix_gridnameText)).setText(aura.getName());
        showPicture(cell, aura.getImageSize(0, 0), aura, aura.getImageKey());
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                me.showAuraDialog(aura);
            }
        });
        move.setVisibility(editMode ? View.VISIBLE : View.GONE);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                me.confirmDeleteAura(aura, position);
            }
        });
        move.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                me.startActivity(new Intent(me, MoveAuraActivity.class).putExtra("auraBeingMoved", aura));
            }
        });
        return cell;
    }

    /**
     * Shows the channel's or aura's picture, or asks for it (once) under its image key.
     */
    private void showPicture(GridCell cell, Bitmap picture, Object item, String imageKey) {
        if (picture != null) {
            cell.setImage(picture);
        } else {
            cell.clearImage();
            if (loading.add(imageKey)) {
                DataManager.getInstance().execute(new AuraImageAction(imageKey, new ThumbnailListener(this, item)));
            }
        }
    }

    /**
     * Keeps a channel's or an aura's loaded picture with it and shows it.
     */
    static final class ThumbnailListener implements ResultListener<Bitmap> {

        private final MyAurasAdapter adapter;
        private final Object item;

        ThumbnailListener(MyAurasAdapter adapter, Object item) {
            this.adapter = adapter;
            this.item = item;
        }

        @Override
        public void handleResult(Bitmap thumbnail, Throwable error) {
            if (thumbnail != null) {
                if (item instanceof Channel) {
                    ((Channel) item).setImage(thumbnail);
                } else {
                    ((Aura) item).setThumbnail(thumbnail);
                }
                adapter.notifyDataSetChanged();
            }
        }
    }
}
