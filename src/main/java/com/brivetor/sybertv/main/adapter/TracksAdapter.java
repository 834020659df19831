/*
 * Inflates item_tracks for each row and shows the entry's full name in txt_track_name. The click
 * listener reads the row's position only when the click happens, so EventBus subscribers receive
 * the index that the row holds at that moment.
 */
package com.brivetor.sybertv.main.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brivetor.sybertv.R;
import com.brivetor.sybertv.main.event.SelectTracksEvent;
import com.brivetor.sybertv.main.model.TracksItem;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

/**
 * The subtitle track list of the player screens. Choosing entry i (a click, which the D-pad
 * centre gives on a TV) posts SelectTracksEvent(i) for the screen in front.
 */
public class TracksAdapter extends RecyclerView.Adapter<TracksAdapter.ViewHolder> {

    /**
     * The adapter keeps the caller's list itself rather than a copy, so getItemCount and binding
     * always read that list's current contents.
     */
    private final List<TracksItem> tracksItems;

    public TracksAdapter(List<TracksItem> tracksItems) {
        this.tracksItems = tracksItems;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tracks, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Only the full name is bound, so two entries with the same full name look identical even
        // if their codes differ.
        holder.txt_track_name.setText(tracksItems.get(position).getSubNameFull());
        // A new listener is set on every bind and replaces the one left from the row's earlier
        // entry.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition is read at click time rather than taking the bind-time
                // position, so the index stays right after rows move; RecyclerView gives -1 for a
                // row that is no longer bound.
                EventBus.getDefault().post(new SelectTracksEvent(holder.getAdapterPosition()));
            }
        });
    }

    @Override
    public int getItemCount() {
        return tracksItems.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView txt_track_name;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            // The TextView is looked up once per holder, not on every bind.
            txt_track_name = itemView.findViewById(R.id.txt_track_name);
        }
    }
}
