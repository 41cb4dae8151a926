/*
 * Base adapter for the RecyclerView lists in this package. It keeps an item list and a set of
 * selected positions. Subclasses call super.onBindViewHolder first; that call paints the selection
 * background and wires row taps and long presses to the shared OnItemClickListener, and the
 * subclass then binds its own views. Selection is changed from outside through toggleSelection and
 * clearSelections, and subclasses read isSelected and getSelectedItemCount while binding to switch
 * rows between normal and selection appearance.
 */
package br.com.daldania.ponto.adapter;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import br.com.daldania.ponto.R;
import br.com.daldania.ponto.listener.OnItemClickListener;
import br.com.daldania.ponto.model.PreviewCheckpoint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public abstract class RecyclerViewArrayAdapter<T, VH extends RecyclerView.ViewHolder>
    extends RecyclerView.Adapter<VH> {
    private final Context context;
    private OnItemClickListener itemClickListener;
    /**
     * Holds the caller's list itself, so addAll and clear change that same list.
     */
    private final List<T> items;
    /**
     * Keys are the selected adapter positions. Deselecting deletes the key, so size() equals the
     * selection count.
     */
    private final SparseBooleanArray selectedItems;

    public RecyclerViewArrayAdapter(Context context, List<T> items) {
        this.context = context;
        this.items = items;
        this.selectedItems = new SparseBooleanArray();
    }

    private List<Integer> getSelectedPositions() {
        // SparseBooleanArray keeps its keys in ascending order, so the positions come out sorted.
        List<Integer> positions = new ArrayList<>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++) {
            positions.add(selectedItems.keyAt(i));
        }
        return positions;
    }

    private void notifyItemClick(RecyclerView.ViewHolder viewHolder, View view) {
        int position = viewHolder.getAdapterPosition();
        if (itemClickListener != null && (position != RecyclerView.NO_POSITION))
            itemClickListener.onItemClick(view, position);
    }

    private boolean notifyItemLongClick(RecyclerView.ViewHolder viewHolder, View view) {
        int position = viewHolder.getAdapterPosition();
        if (itemClickListener != null && (position != RecyclerView.NO_POSITION)) {
            itemClickListener.onItemLongClick(view, position);
            return true;
        }
        return false;
    }

    public void addAll(Collection<T> items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void addAll(T[] items) {
        Collections.addAll(this.items, items);
        notifyDataSetChanged();
    }

    public void clear() {
        // The size is read before clearing because getItemCount returns zero afterwards. For
        // example, with three items, positions 0 to 2 are reported as removed.
        final int size = getItemCount();
        this.items.clear();
        notifyItemRangeRemoved(0, size);
    }

    public void clearSelections() {
        selectedItems.clear();
        notifyDataSetChanged();
    }

    public Context getContext() {
        return context;
    }

    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public OnItemClickListener getOnItemClickListener() {
        return itemClickListener;
    }

    public int getSelectedItemCount() {
        return selectedItems.size();
    }

    public List<T> getSelectedItems() {
        // Results come in ascending position order, with each item looked up in the current list
        // by its stored position.
        List<T> selectedItems = new ArrayList<T>(this.selectedItems.size());
        for (int i = 0; i < this.selectedItems.size(); i++)
            selectedItems.add(items.get(this.selectedItems.keyAt(i)));
        return selectedItems;
    }

    public boolean isSelected(int position) {
        // Builds the key list and scans it again on every call.
        return getSelectedPositions().contains(position);
    }

    @Override
    public void onBindViewHolder(VH viewHolder, int position) {
        // Resource 0 removes the background, so a recycled row that was selected loses its
        // highlight.
        viewHolder.itemView.setBackgroundResource(isSelected(position) ? R.color.item_selected : 0);

        viewHolder.itemView.setOnClickListener(v -> notifyItemClick(viewHolder, v));

        viewHolder.itemView.setOnLongClickListener(v -> notifyItemLongClick(viewHolder, v));
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void toggleSelection(int position) {
        T currentItem = getItem(position);
        // PreviewCheckpoint items can never be selected, so the call returns without changing
        // anything.
        if (currentItem instanceof PreviewCheckpoint) return;

        // Entering or leaving selection mode requires rebinding every item
        boolean selectionModeChanged;
        // Example: with nothing selected, selecting position 3 sees a count of zero before the
        // put, so every row rebinds and hides its menu button. Selecting 5 next rebinds only row
        // 5. Deselecting 5 and then 3 rebinds row 5 first, then all rows once the count drops to
        // zero.
        if (selectedItems.get(position, false)) {
            selectedItems.delete(position);
            selectionModeChanged = getSelectedItemCount() == 0;
        } else {
            selectionModeChanged = getSelectedItemCount() == 0;
            selectedItems.put(position, true);
        }

        if (selectionModeChanged) notifyDataSetChanged();
        else notifyItemChanged(position);
    }
}
