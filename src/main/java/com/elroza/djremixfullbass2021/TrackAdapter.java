/*
 * Gives a RecyclerView one TextView per track, showing the track's title. setTracks swaps in a
 * whole new list and redraws every row. Each bind gives its row a click handler that passes that
 * row's AudioItem to the listener fixed at construction.
 */
package com.elroza.djremixfullbass2021;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

/**
 * Shows the titles of a playlist's tracks in a player screen's grid. A tap hands the track to the
 * listener.
 */
final class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.TrackHolder> {
    /**
     * Told which track was tapped.
     */
    interface OnTrackClickListener {
        void onTrackClick(AudioItem item);
    }

    private final OnTrackClickListener listener;
    /**
     * Starts empty, so getItemCount is 0 and nothing is bound until setTracks is called.
     */
    private List<AudioItem> tracks = Collections.emptyList();

    TrackAdapter(OnTrackClickListener listener) {
        this.listener = listener;
    }

    /**
     * The list is kept as given, not copied. notifyDataSetChanged makes every visible row bind
     * again.
     */
    void setTracks(List<AudioItem> tracks) {
        this.tracks = tracks;
        notifyDataSetChanged();
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The track_item layout's root must be a TextView, or this cast throws.
        return new TrackHolder((TextView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.track_item, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        final AudioItem item = tracks.get(position);
        holder.title.setText(item.title);
        // The lambda captures this bind's item, so a recycled row gets a new handler for its new
        // track.
        holder.title.setOnClickListener(view -> listener.onTrackClick(item));
    }

    @Override
    public int getItemCount() {
        return tracks.size();
    }

    static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;

        TrackHolder(TextView title) {
            super(title);
            this.title = title;
        }
    }
}
