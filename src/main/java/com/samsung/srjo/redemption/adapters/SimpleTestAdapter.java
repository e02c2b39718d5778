package com.samsung.srjo.redemption.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.samsung.srjo.redemption.model.PlaylistItem;
import com.samsung.srjo.redemption.utilities.SamLogger;

import java.util.Collections;
import java.util.List;

public class SimpleTestAdapter extends RecyclerView.Adapter<SimpleTestAdapter.ViewHolder> {
    /**
     * Starts as an empty list. The constructor then stores the caller's list reference without
     * copying it, and a null list makes getItemCount throw.
     */
    private List<PlaylistItem> mData = Collections.emptyList();
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;

    // data is passed into the constructor
    public SimpleTestAdapter(Context context, List<PlaylistItem> data) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;

    }

    // inflates the row layout from xml when needed
    @Override
    public SimpleTestAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    // binds the data to the TextView in each row
    // Called by RecyclerView to display the data at the specified position. This
    // method should update the contents of the ViewHolder.itemView to reflect
    // the item at the given position.
    @Override
    public void onBindViewHolder(SimpleTestAdapter.ViewHolder holder, int position) {
        // Logs every bind at warning level.
        SamLogger.warning("SimpleTestAdapter", "position : " + position);
        String animal = mData.get(position).getItemName();
        holder.myTextView.setText(animal);
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return mData.size();
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        public TextView myTextView;

        public ViewHolder(View itemView) {
            super(itemView);
            myTextView = (TextView) itemView.findViewById(android.R.id.text1);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Clicks before a listener is set are ignored. The position can be
            // RecyclerView.NO_POSITION (-1) while the item is being removed.
            if (mClickListener != null) {
                mClickListener.onItemClick(view, getAdapterPosition());
            }
        }
    }

    // convenience method for getting data at click position
    public PlaylistItem getItem(int id) {
        // id is a list index; values outside the list throw IndexOutOfBoundsException.
        return mData.get(id);
    }

    // allows clicks events to be caught
    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // parent activity will implement this method to respond to click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
