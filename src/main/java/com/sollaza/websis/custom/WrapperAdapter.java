/*
 * RecyclerView adapter that forwards creation, binding, counts, ids, view types and lifecycle
 * calls to a wrapped adapter. A subclass can add behaviour around binding while the wrapped
 * adapter still owns the data and the view holders.
 */
package com.sollaza.websis.custom;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * Wraps an adapter and hands every call on to it. Data-change observers are registered with the
 * wrapped adapter too, so its notify calls reach the RecyclerView that shows this one.
 */
public class WrapperAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The raw adapter passed in is taken as holding plain ViewHolders; the holders it creates are
     * handed back to it unchanged.
     */
    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;

    @SuppressWarnings("unchecked")
    public WrapperAdapter(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return adapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        adapter.onBindViewHolder(holder, position);
    }

    @Override
    public int getItemCount() {
        // Counts, types and ids come straight from the wrapped adapter, so positions are the same
        // in both.
        return adapter.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        return adapter.getItemViewType(position);
    }

    @Override
    public long getItemId(int position) {
        return adapter.getItemId(position);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        adapter.onViewRecycled(holder);
    }

    @Override
    public boolean onFailedToRecycleView(RecyclerView.ViewHolder holder) {
        return adapter.onFailedToRecycleView(holder);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        adapter.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        adapter.onViewDetachedFromWindow(holder);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        adapter.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        adapter.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public void registerAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        // RecyclerView registers its observer on this adapter; adding the observer to the wrapped
        // one too means a notifyItemInserted(2) there reaches the RecyclerView directly.
        super.registerAdapterDataObserver(observer);
        adapter.registerAdapterDataObserver(observer);
    }

    @Override
    public void unregisterAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        super.unregisterAdapterDataObserver(observer);
        // The observer is removed from both, otherwise the wrapped adapter keeps a reference to it
        // after the RecyclerView lets go.
        adapter.unregisterAdapterDataObserver(observer);
    }
}
