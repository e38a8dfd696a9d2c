package com.rentatix.rentatix2.organizer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rentatix.rentatix.Aura;
import com.rentatix.rentatix.R;
import com.rentatix.rentatix.actions.AuraImageAction;
import com.rentatix.rentatix.actions.ResultListener;
import com.rentatix.rentatix.application.DataManager;

import java.util.HashSet;
import java.util.Set;

/**
 * The grid of the user's own auras on the Me screen, those of the filter it shows (public or private): each
 * aura's picture and name; a tap shows it large. In edit mode each cell also offers to delete the aura or to
 * move it to another channel.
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
        return me.shownAuras().size();
    }

    @Override
    public Aura getItem(int position) {
        return me.shownAuras().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        GridCell cell = (GridCell) (convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(R.layout.rentatix_aura_name_cell, parent, false));
        final Aura aura = getItem(position);
        ((TextView) cell.findView(R.id.rentatix_gridnameText)).setText(aura.getName());
        Bitmap thumbnail = aura.getImageSize(0, 0);
        if (thumbnail != null) {
            cell.setImage(thumbnail);
        } else {
            cell.clearImage();
            if (loading.add(aura.getId())) {
                DataManager.getInstance().execute(new AuraImageAction(aura.getImageKey(), new ThumbnailListener(this, aura)));
            }
        }
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                me.showAuraDialog(aura);
            }
        });
        View delete = cell.findView(R.id.rentatix_grid_delete_button);
        View move = cell.findView(R.id.rentatix_grid_move_button);
        delete.setVisibility(editMode ? View.VISIBLE : View.GONE);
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
     * Keeps an aura's loaded thumbnail with it and shows it.
     */
    static final class ThumbnailListener implements ResultListener<Bitmap> {

        private final MyAurasAdapter adapter;
        private final Aura aura;

        ThumbnailListener(MyAurasAdapter adapter, Aura aura) {
            this.adapter = adapter;
            this.aura = aura;
        }

        @Override
        public void handleResult(Bitmap thumbnail, Throwable error) {
            if (thumbnail != null) {
                aura.setThumbnail(thumbnail);
                adapter.notifyDataSetChanged();
            }
        }
    }
}
